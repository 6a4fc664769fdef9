/*
 * Stand-in for the Samsung accessory SDK's entry point (obfuscated name a; device SDK, not served).
 * c(Context) starts the SDK for an app; here the framework is this stand-in, which is always present.
 */
package com.samsung.android.sdk.accessory;

import android.content.Context;

public class a {
    public void c(Context context) throws d.a.b.a.a {
    }
}
