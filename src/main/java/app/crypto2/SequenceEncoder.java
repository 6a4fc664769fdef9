package app.crypto2;

import java.util.Vector;

/**
 * 시퀀스 형식 TLV를 위한 Class이다.
 */
public class SequenceEncoder extends TlvEncoder {


    /** TLV 타입값 */
    public static final int TYPE = 0x30; //48이다.

    /**
     * Sequence형식 TLV를 만든다.
     * 시퀀스에 포함될 컨텐츠 리스트를 입력받아서 DER(Sequence)형식으로 인코딩해서 리턴한다.
     * @param seqList TLV 컨텐츠 리스트 (곧 SEQ컨텐츠[]임)
     * @return DER-Sequence형식 TLV값
     */
    public static byte[] encodeSequence(Vector<byte[]> seqList) {
        //1. 각각의 바이트 덩어리로 하나의 버퍼로 만든다.
        int len = 0;
        for (int i = 0; i < seqList.size(); i++) { //전체 길이 계산
            len += seqList.get(i).length;
        }
        byte[] buf = new byte[len];
        len = 0;
        for (int i = 0; i < seqList.size(); i++) {
            byte[] b = seqList.get(i);
            System.arraycopy(b, 0, buf, len, b.length);
            len += b.length;
        }
        //2. 시퀀스 TLV로 감싼다.
        byte[] out = wrapSequence(buf);
        return out;
    }

    /**
     * 버퍼를 DER 포맷 시퀀스로 감싼다.
     */
    public static byte[] wrapSequence(byte[] buf) {
        return TlvEncoder.encodeTlv((byte)TYPE, buf);
    }


    /**
     * 시퀀스를 디코딩한다.
     * @param buf DER 인코딩 바이너리 원본
     * @return 개별값들이 리스트로 리턴된다.
     */
    public static Vector<byte[]> decodeSequence(byte[] buf) {
        Vector<byte[]> result = new Vector<byte[]>();
        int next = SequenceEncoder.getLengthSize(buf) + 1;

        while (next < buf.length) {
            int len = SequenceEncoder.getTlvSize(buf, next);
            byte[] b = new byte[len];
            System.arraycopy(buf, next, b, 0, len);
            result.add(b);
            next += len;
        }
        return result;
    }
}
