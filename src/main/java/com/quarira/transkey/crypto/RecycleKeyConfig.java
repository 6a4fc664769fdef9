/*
 * PasswordKeyConfig variant with its own algorithm name and a different getEncAlgorithm. Every
 * inherited initializer uses that value for the Mac instance and the MAC key.
 */
package com.quarira.transkey.crypto;

import com.quarira.transkey.KeyedHashUtils;
import com.quarira.transkey.RecycleUtils;

public class RecycleKeyConfig extends PasswordKeyConfig {
    @Override
    public BaseKeyConfig newInstance() {
        return new RecycleKeyConfig();
    }

    @Override
    public String getAlgorithmName() {
        return RecycleUtils.decodeString("");
    }

    @Override
    protected String getEncAlgorithm() {
        return KeyedHashUtils.decodeString("");
    }
}
