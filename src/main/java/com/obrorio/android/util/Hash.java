/*
 * Turns text into its SHA-1 digest written as lowercase hex, reading the text as UTF-8.
 */
package com.obrorio.android.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Hash {

	/**
	 * The SHA-1 of the text, as 40 hex digits.
	 */
	public static String hash(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
				// Each byte gives two digits; a negative byte such as -1 prints as "ff".
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
