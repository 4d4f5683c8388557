package com.symetor.jfcommon;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Password encoding of the transfer header: the file server computes the same digest.
 */
public class PwdJCe {

	/**
	 * Returns the MD5 digest of the password's UTF-8 bytes as 32 lowercase hex characters, so it
	 * always fills the 32-byte password field of the header.
	 */
	public static String encPassWord(String passwd) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					passwd.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
