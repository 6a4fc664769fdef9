/*
 * Stand-in for the Samsung accessory SDK's authentication token (obfuscated name d_2; device SDK, not
 * served). Nothing in this stand-in authenticates, so it carries nothing.
 */
package com.samsung.android.sdk.accessory;

public class d_2 {
}
