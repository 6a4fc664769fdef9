package com.zenvotro.mtsplus;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Broker codes of the builds that share this code base. This build is broker "009" (MS_009,
 * secuno=009); a code path for one of the brokers below runs only when its code is "009".
 */
public final class BankCodes {

    public enum Bank {
        BK("002"),
        CHK("003"),
        BNK("004"),
        CAPE("005");

        public final String code;

        Bank(String code) {
            this.code = code;
        }
    }

    /** Brokers this build serves; "009" also takes master_stkopt.zip with the master data. */
    public static final List<String> supportedCodes = Collections.unmodifiableList(Arrays.asList("009"));

    private BankCodes() {
    }
}
