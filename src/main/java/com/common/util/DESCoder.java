/*
 * Encrypts and decrypts byte arrays with DES. Each public method calls doFinal, which builds a new
 * key and cipher on every call, so no cipher state is shared between calls or threads.
 */
package com.common.util;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES, as the service's XML carries its fields (then Base64-encoded by the callers).
 */
public class DESCoder {
    private static final String ALGORITHM = "DES";

    public static byte[] encrypt(byte[] data, byte[] key) throws Exception {
        return doFinal(Cipher.ENCRYPT_MODE, data, key);
    }

    public static byte[] decrypt(byte[] data, byte[] key) throws Exception {
        return doFinal(Cipher.DECRYPT_MODE, data, key);
    }

    private static byte[] doFinal(int mode, byte[] data, byte[] key) throws Exception {
        // DESKeySpec uses the first 8 bytes of key and throws if key holds fewer, so callers must
        // pass at least 8 bytes.
        SecretKey secretKey = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(new DESKeySpec(key));
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(mode, secretKey);
        return cipher.doFinal(data);
    }
}
