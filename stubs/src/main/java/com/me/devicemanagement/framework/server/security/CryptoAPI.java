/* Stand-in of the server's CryptoAPI: AES-GCM with fixed server keys (one per key type, derived with SHA-256 from system property blm.crypto.secret or a built-in secret); text form Base64(iv || ciphertext). */
package com.me.devicemanagement.framework.server.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoAPI {
    private static final Logger LOGGER = Logger.getLogger(CryptoAPI.class.getName());
    private static final SecureRandom RANDOM = new SecureRandom();

    private static SecretKeySpec key(int type) throws Exception {
        String secret = System.getProperty("blm.crypto.secret", "blm-stand-in-server-secret");
        byte[] k = MessageDigest.getInstance("SHA-256").digest((secret + ":" + type).getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(k, "AES");
    }

    /** Encrypts text with the key of the given type (8 = stored keys, 9 = agent posts). */
    public String encrypt(String plain, int type) {
        try {
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key(type), new GCMParameterSpec(128, iv));
            byte[] ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + ct.length).put(iv).put(ct).array());
        } catch (Exception e) {
            throw new IllegalStateException("encryption failed", e);
        }
    }

    /** Decrypted text, or "" when the text cannot be decrypted with the key of that type. */
    public String decrypt(String encrypted, int type) {
        try {
            byte[] all = Base64.getDecoder().decode(encrypted.trim());
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, key(type), new GCMParameterSpec(128, all, 0, 12));
            return new String(c.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "decryption failed (type " + type + "): " + e);
            return "";
        }
    }
}
