/*
 * Null-aware equality: two nulls are equal, null and non-null are not.
 */
package com.mellatia.khoirumam;

/**
 * Null-safe equality.
 */
public final class EqualsHelper {

	private EqualsHelper() {
	}

	public static boolean areEqual(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
