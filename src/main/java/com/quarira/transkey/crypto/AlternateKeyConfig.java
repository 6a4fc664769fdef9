/*
 * Pbkdf2KeyConfig variant that reports its own algorithm name and supplies a different MAC
 * algorithm. Key derivation and initialization are inherited unchanged.
 */
package com.quarira.transkey.crypto;

import com.quarira.transkey.KeyedHashUtils;
import com.quarira.transkey.Utils;

public class AlternateKeyConfig extends Pbkdf2KeyConfig {

    @Override
    public BaseKeyConfig newInstance() {
        return new AlternateKeyConfig();
    }

    @Override
    public String getAlgorithmName() {
        return Utils.decodeString("");
    }

    @Override
    protected String getMacAlgorithm() {
        return KeyedHashUtils.decodeString("");
    }

}
