package app.crypto2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

/**
 * TLV(TLV) Encoder 클래스이다.
 * DER 인코딩에 필요한 기능들을 지원한다.
 */
public class TlvEncoder {

    /**
     * Length값을 DER 포맷에 맞게 적용한다.
     * @param length Length값
     * @return DER Length형식에 맞게 만든 Length값(length가 128 이상인 경우 길이 바이트 수 정보를 앞에 추가한다).
     */
    public static byte[] encodeLength(int length) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try {
            if (length < 128) { //128 미만이면 그냥 1바이트로 나타낸다.
                bo.write((byte) length);
            } else { //128이상자리...BigInteger로 담자.
                BigInteger bi = BigInteger.valueOf(length);
                byte[] bb = bi.toByteArray();
                int skip = (bb[0] == 0) ? 1 : 0; //부호 바이트(0x00)는 길이에 넣지 않는다.
                bo.write(bb.length - skip + 128); //128을 더한것이 길이값이 더 있다는 정보이다.
                bo.write(java.util.Arrays.copyOfRange(bb, skip, bb.length));
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return bo.toByteArray();
    }

    /**
     * TLV 형식으로 만든다.
     * 별도의 TYPE값 입력을 받고, 입력받은 길이와 컨텐츠를 TLV에 맞게 인코딩한다.
     * @param encT TYPE값
     * @param encL 길이값
     * @param encV 컨텐츠
     * @return DER형식으로 만든 TLV
     */
    public static byte[] encodeTlvWithLength(byte encT, int encL, byte[] encV) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try {
            bo.write(encT);
            if (encT == (byte) BitStringEncoder.TYPE) {
                bo.write(encodeLength(encL+1));
                bo.write(BitStringEncoder.INITIAL_UNUSEDBITSSIZE);
            } else {
                bo.write(encodeLength(encL));
            }
            bo.write(encV);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return bo.toByteArray();
    }

    /**
     * TLV 형식으로 만든다.
     * 별도의 TYPE값 입력을 받고, 입력받은 컨텐츠의 길이가 자동으로 계산되서 DER에 맞게 TLV로 인코딩된다.
     * @param encT TYPE 값
     * @param encV 컨텐츠
     * @return DER형식으로 만든 TLV
     */
    public static byte[] encodeTlv(byte encT, byte[] encV) {
        return encodeTlvWithLength(encT, encV.length, encV);
    }

    public static int getLengthSize(byte[] buf) {
        return readLengthSize(buf, 0);
    }

    /**
     * offset 위치 TLV의 길이 필드가 차지하는 바이트 수를 리턴한다.
     */
    public static int readLengthSize(byte[] buf, int offset) {
        if ((buf[offset+1] & 0xFF) > 0x7F) {
            return (buf[offset+1] & 0xFF) - 0x80 + 1;
        } else {
            return 1;
        }
    }

    /**
     * offset 위치 TLV의 전체 크기(T, L, V)를 리턴한다.
     */
    public static int getTlvSize(byte[] buf, int offset) {
        return readLengthSize(buf, offset) + 1 + readLength(buf, offset);
    }

    public static byte[] getContent(byte[] buf) {
        return getContentAt(buf, 0);
    }

    public static byte[] getContentAt(byte[] buf, int offset) {
        int lengSize = readLengthSize(buf, offset);
        int contentSize = readLength(buf, offset);
        byte[] content = new byte[contentSize];
        System.arraycopy(buf, offset + lengSize + 1, content, 0, contentSize);
        return content;
    }

    /**
     * offset 위치 TLV의 컨텐츠 길이를 리턴한다.
     */
    public static int readLength(byte[] buf, int offset) {
        if ((buf[offset+1] & 0xFF) > 0x7F) {
            int lengthSize = (buf[offset+1] & 0xFF) - 0x80;
            int buffer = 0;
            for (int i = 0; i < lengthSize; i++) {
                buffer = (buffer << 8) + (buf[offset+1+1+i] & 0xFF);
            }
            return buffer;
        } else {
            return buf[offset+1];
        }
    }
}
