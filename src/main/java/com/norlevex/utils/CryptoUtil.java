/*
 * Encrypts and decrypts byte arrays with AES in CBC mode and hashes passwords with PBKDF2, each
 * output starting with the random bytes drawn for it: the 16-byte IV for ciphertext, the 16-byte
 * salt for a hash. decrypt and matchPassword read that prefix back, so they accept only the layout
 * that encrypt and hashPassword write. Library failures come back as IllegalStateException, so
 * callers handle no checked exceptions.
 */
package com.norlevex.utils;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the heartbeat profile with the band's 16-byte biotemplate key (AES, the random IV
 * leading the output) and hashes recovery passwords (PBKDF2, the random salt leading the hash).
 */
public class CryptoUtil {

	protected static final String CIPHER = "AES/CBC/PKCS5Padding";
	protected static final int IV_LENGTH = 16;
	protected static final String PASSWORD_HASH = "PBKDF2WithHmacSHA1";
	protected static final int SALT_LENGTH = 16;
	protected static final int HASH_ITERATIONS = 10000;
	/**
	 * 256 bits make a 32-byte hash, so a stored hash is 16 salt bytes plus 32 hash bytes, 48 in
	 * all.
	 */
	protected static final int HASH_BITS = 256;

	/**
	 * One generator serves every IV and salt drawn by this class.
	 */
	protected static final SecureRandom random = new SecureRandom();

	public static byte[] encrypt(byte[] data, byte[] key) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(data);
			// copyOf keeps the IV at the front and grows the array for the ciphertext; for
			// example, 20 data bytes pad to 32 and the result is 48 bytes.
			byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
			System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
			return result;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Unable to encrypt", e);
		}
	}

	public static byte[] decrypt(byte[] data, byte[] key) {
		try {
			Cipher cipher = Cipher.getInstance(CIPHER);
			// The IV is taken from the first 16 bytes, so data must hold at least those; a wrong
			// key usually fails the padding check and surfaces as IllegalStateException.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, IV_LENGTH));
			return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Unable to decrypt", e);
		}
	}

	public static byte[] hashPassword(String password) {
		byte[] salt = new byte[SALT_LENGTH];
		random.nextBytes(salt);
		byte[] hash = hash(password, salt);
		byte[] result = Arrays.copyOf(salt, SALT_LENGTH + hash.length);
		System.arraycopy(hash, 0, result, SALT_LENGTH, hash.length);
		return result;
	}

	public static boolean matchPassword(String password, byte[] storedHash) {
		// A missing hash, or one with no bytes after the salt, fails without running the slow
		// hash.
		if (storedHash == null || storedHash.length <= SALT_LENGTH) {
			return false;
		}
		// Rehashes with the stored salt, so the same password gives the same bytes as when it was
		// stored.
		byte[] hash = hash(password, Arrays.copyOf(storedHash, SALT_LENGTH));
		// isEqual returns false when the lengths differ as well as when any byte differs.
		return MessageDigest.isEqual(hash, Arrays.copyOfRange(storedHash, SALT_LENGTH, storedHash.length));
	}

	protected static byte[] hash(String password, byte[] salt) {
		try {
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, HASH_ITERATIONS, HASH_BITS);
			return SecretKeyFactory.getInstance(PASSWORD_HASH).generateSecret(spec).getEncoded();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Unable to hash the password", e);
		}
	}
}
