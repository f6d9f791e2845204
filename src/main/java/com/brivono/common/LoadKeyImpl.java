/*
 * Stores raw key bytes under an alias in a BKS keystore file named cfg inside the app's files
 * directory, and reads them back. importKey loads the existing store, or starts an empty one, adds
 * the entry under the entry password, and then rewrites the whole file. getKey reopens the file
 * and returns the entry's encoded bytes. test round-trips one hex key under alias "0" and compares
 * the hex strings, but Log discards its messages.
 */
package com.brivono.common;

import com.symetor.szeasybankone.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class LoadKeyImpl {
	private static final String TAG = "LoadKeyImpl";
	private static final String KEYSTORE_PASSWORD = "qwerty"; // keystore密码
	private static final String KEYSTORE_PROTECTION_PASSWORD = "asdfgh"; // 密钥保护密码
    /**
     * Evaluated when the class is first loaded, so App's context must already be available by
     * then.
     */
    private static final String STORE_PATH = App.getContext().getFilesDir() + "/cfg";

	public static void test() {
		String keyHex = "97fd8f7945e93132df5186f8d6164040";
		Log.i(TAG, "keyHex: " + keyHex);
		LoadKeyImpl myPinpad = new LoadKeyImpl();
		boolean result = myPinpad.importKey("0", Utils.toByteArray(keyHex));
		if(result) {
			byte[] key = myPinpad.getKey("0");
			String getKeyHex = Utils.toHexString(key);
			Log.i(TAG, "getKeyHex: " + getKeyHex);
			if(keyHex.equals(getKeyHex)) Log.i(TAG, "importKey success.");

		} else {
			Log.i(TAG, "importKey fail.");
		}
	}

	public static void main(String[] args) {
		test();
	}


	// 导入key
	private boolean importKey(String alias, byte[] key) {
		// Any failure, such as a wrong store password or a file that cannot be written, makes this
		// return false instead of throwing.
		try {
			KeyStore keyStore = KeyStore.getInstance("bks");
			File file = new File(STORE_PATH);
			if (file.exists()) { // 有密钥库，装入
				try (FileInputStream fis = new FileInputStream(file)) {
					keyStore.load(fis, KEYSTORE_PASSWORD.toCharArray());
				}
			} else { // 无密钥库，新建
				keyStore.load(null, null);
			}
			SecretKey mySecretKey = new SecretKeySpec(key, "BKS");
			KeyStore.SecretKeyEntry skEntry = new KeyStore.SecretKeyEntry(mySecretKey);
			keyStore.setEntry(alias, skEntry, new KeyStore.PasswordProtection(KEYSTORE_PROTECTION_PASSWORD.toCharArray()));
			// The write replaces the file, so earlier entries survive only because the store was
			// loaded from it first.
			try (FileOutputStream fos = new FileOutputStream(STORE_PATH)) {
				keyStore.store(fos, KEYSTORE_PASSWORD.toCharArray());
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// 获取key
	private byte[] getKey(String alias) {
		// Returns null on any error. This includes a missing file, and an unknown alias, where
		// getKey yields null and getEncoded then throws inside the try.
		try {
			KeyStore keyStore = KeyStore.getInstance("bks");
			try (FileInputStream fis = new FileInputStream(STORE_PATH)) {
				keyStore.load(fis, KEYSTORE_PASSWORD.toCharArray());
			}
			Key key = keyStore.getKey(alias, KEYSTORE_PROTECTION_PASSWORD.toCharArray());
			return key.getEncoded();

		} catch (Exception e) {
			return null;
		}
	}
}
