package com.almetix.commonrequestauthority;

import android.util.Base64;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (ECB, PKCS#5 padding) as iOS clients use it: the key's UTF-8 bytes zero-padded to 16.
 */
public class IOSAES {

    /**
     * Decrypts Base64 text; flags are android.util.Base64's. Returns null when the text isn't
     * Base64 or doesn't decrypt under the key.
     */
    public static String decrypt(String text, String key, int flags) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key.getBytes("UTF-8"), 16), "AES"));
            return new String(cipher.doFinal(Base64.decode(text, flags)), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
