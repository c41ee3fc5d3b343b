/*
 * Wraps TimeEditEncrypter with a Triple DES key that callers keep as a string. generateKey
 * serializes a fresh key with Java object serialization and Base64-encodes it; encrypt and decrypt
 * turn that string back into a key and pass it on. Every method turns any exception into a null
 * result.
 */
package se.jaldenex.preferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import se.jaldenex.general.Base64;
import se.jaldenex.general.TimeEditEncrypter;

public class Encrypter {
	
	private static String ALGORITHM = "DESede";
	
	public static String generateKey() {
		// Try
		try {
			// Generate key
			KeyGenerator keyGenerator = KeyGenerator.getInstance(ALGORITHM);
			SecretKey key = keyGenerator.generateKey();
			
			// Write key to data
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(key);
			byte[] data = baos.toByteArray();
			return Base64.encode(data);
		}
		
		// Failed
		catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Reverses generateKey: Base64 decode, then read back the key object; any failure gives null.
	 */
	private static SecretKey getKey(String key) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(key));
			ObjectInputStream ois = new ObjectInputStream(bais);
			return (SecretKey) ois.readObject();
		}
		
		// Failed
		catch (Exception e) {
			return null;
		}
	}
	
	public static String encrypt(String key, String userName) {
		try {
			// The key string is decoded again on every call, and a null from getKey is handed to
			// TimeEditEncrypter as it is.
			TimeEditEncrypter encrypter = new TimeEditEncrypter(ALGORITHM, getKey(key));
			return encrypter.encrypt(userName);
		}
		
		// Failed
		catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Any exception becomes null, so callers see the same null for a bad key string and for a
	 * failed decrypt.
	 */
	public static String decrypt(String key, String userName) {
		try {
			TimeEditEncrypter encrypter = new TimeEditEncrypter(ALGORITHM, getKey(key));
			return encrypter.decrypt(userName);
		}
		
		// Failed
		catch (Exception e) {
			return null;
		}
	}

}
