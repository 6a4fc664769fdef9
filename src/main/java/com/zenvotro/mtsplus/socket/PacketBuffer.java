/*
 * Wraps a byte array and a write position for building and patching packet frames. It copies byte
 * ranges in, writes integers as fixed-width zero-padded ASCII digits, and parses such digits back.
 * The sized constructors allocate the array. setBuffer borrows the caller's array, so later writes
 * change it directly, and the charset-only constructor leaves the array null until setBuffer is
 * called. Every read and write moves position to the end of the range touched.
 */
package com.zenvotro.mtsplus.socket;

/**
 * 소켓 패킷 버퍼 구현
 */
public class PacketBuffer {

    private byte[] buffer = null;
    private int position = 0;

    /**
     * charset 은 사용하지 않음
     */
    public void setCharset(String charset) {

    }

    public PacketBuffer(int bufferSize) {
        buffer = new byte[bufferSize];
    }

    public PacketBuffer(int bufferSize, String charset) {
        this(bufferSize);
        setCharset(charset);
    }

    public PacketBuffer(String charset) {
        setCharset(charset);
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getPosition() {
        return position;
    }

    public void writeBytes(int len, byte[] s, int begin) {
        writeBytesAt(position, len, s, begin);
    }

    /**
     * Position becomes the end of this write, not the furthest point written, so writing at 0
     * restarts any earlier content.
     */
    public void writeBytesAt(int pos, int len, byte[] s, int begin) {

        System.arraycopy(s, begin, this.buffer, pos, len);
        position = pos + len;

    }

    /**
     * 숫자를 len 자리 문자열로 기록 (앞자리는 '0' 으로 채움)
     */
    public void writeIntPadded(int pos, int len, int valu) {
        // 734 with len 6 gives '000734'. Negative values put the sign before the zeros: -42 has
        // fillLen 6 - 3 + 1 = 4, so positions 1 to 3 get '0', then '4' and '2' are copied from j =
        // 1, giving '-00042'.
        String src = String.valueOf(valu);
        if (src.length() > len)
            throw new IllegalArgumentException("value " + valu + " does not fit in " + len + " digits");
        int fillLen = len - src.length();
        int i = 0, j = 0;

        if (valu < 0) {
            buffer[pos] = (byte) '-';
            i = 1;
            j = 1;
            fillLen++;
        }
        for (; i < fillLen; ++i)
            buffer[pos + i] = (byte) '0';
        for (; i < len; ++i, ++j)
            buffer[pos + i] = (byte) src.charAt(j);

        position = pos + len;
    }

    /**
     * pos 부터 len 자리 숫자 문자열을 읽음, 실패시 0
     */
    public int readInt(int pos, int len) {
        // Position advances even when parsing fails, and any text Integer.parseInt rejects, such
        // as spaces, yields 0.
        int retint = 0;

        position = pos + len;

        try {
            retint = Integer.parseInt(new String(buffer, pos, len));
        } catch (Exception e) {
            retint = 0;
        }
        return retint;
    }

    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }

}
