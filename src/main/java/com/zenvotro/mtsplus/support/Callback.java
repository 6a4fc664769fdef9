/*
 * Callback taking any number of untyped arguments in an agreed order.
 */
package com.zenvotro.mtsplus.support;

public interface Callback
{
	void invoke(Object... args);
}
