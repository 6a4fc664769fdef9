package app.crypto2;

/**
 * BitString형식 TLV를 위한 Class이다.
 */
public class BitStringEncoder extends TlvEncoder {
    /** TLV 타입값 */
    public static final int TYPE = 3;
    public static final byte INITIAL_UNUSEDBITSSIZE = 0;

    /**
     * BitString형식 TLV를 만든다.
     * unusedBitsSize는 0으로 기록된다.
     * @param bitString Content
     * @return DER-BitString형식 TLV
     */
    public static byte[] encodeBitString(byte[] bitString) {
        return TlvEncoder.encodeTlv((byte)TYPE, bitString);
    }

}
