package com.zenvotro.mtsplus.security.deviceid;

public class HexEncoder {

    private static String encodeHex(byte[] data, int radix, int delimiter) {
        int dataLen = data.length;
        int lastBlock = dataLen / 16;
        StringBuilder formatResult = new StringBuilder(256);

        for (int block = 0; block <= lastBlock; block++) {
            StringBuffer bb = new StringBuffer(83);
            int begin = block * 16;
            int len = Math.min(16, dataLen - begin);

            for (int i = 0; i < len; i++) {
                int idx = begin + i;

                char hi = digitChar(data[idx] >> 4 & 15, 16);
                char lo = digitChar(data[idx] & 15, 16);
                if (radix == 0) {
                    bb.append(Character.toLowerCase(hi)).append(Character.toLowerCase(lo));
                } else {
                    bb.append(Character.toUpperCase(hi)).append(Character.toUpperCase(lo));
                }
                if (delimiter == 1 && (block != lastBlock || i != len - 1)) {
                    bb.append(" ");
                }
            }
            formatResult.append(bb.toString());
        }
        return formatResult.toString();
    }

    static String toHexString(byte[] data) {
        String result = encodeHex(data, 1, 0);
        return result;
    }

    private static char digitChar(int digit, int r) {
        return digit >= r || digit < 0 || r < 2 || r > 36 ? '\u0000' : (char) (digit < 10 ? 48 + digit : 87 + digit);
    }
}
