package com.selvetra.ks;

/** Library-wide helpers: the translator of dates and policies into display text. */
public class KSUtil {
    public static class Translator {
        public String TranslateDate(int year, int month, int day, int hour, int minute, int second) {
            return String.format("%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minute, second);
        }

        /** A policy OID's content octets in dotted form ("" when there is none). */
        public String TranslatePolicy(byte[] policy) {
            return policy == null ? "" : new KSX509Util().decodeOid(policy);
        }
    }

    private static final Translator translator = new Translator();

    public static Translator getTranslator() {
        return translator;
    }
}
