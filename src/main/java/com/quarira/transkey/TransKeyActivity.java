package com.quarira.transkey;

/** Keypad settings shared by the controllers and the keypad views (key height factors, custom dummy keys). */
public class TransKeyActivity {
    static float qwertyHeight;
    static float numberHeight;
    static boolean useCustomDummy;
}
