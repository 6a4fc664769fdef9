package com.quarira.transkey;

import java.io.Serializable;

/** A TransKeyCipher's state: its session key and the algorithm label; a receiver restores the cipher from it. */
public class KeyState implements Serializable {
    byte[] secureKey;
    String label;
}
