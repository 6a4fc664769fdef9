package app.crypto2;

public class IntegerEncoder extends TlvEncoder {
    /** TLV 타입값 */
    public static final int TYPE = 2;

    /**
     * Integer형식 TLV를 만든다.
     * @param intVal Content
     * @return DER-Int형식 TLV
     */
    public static byte[] encodeInteger(byte[] intVal) {
        return TlvEncoder.encodeTlv((byte)TYPE, intVal);
    }
}
