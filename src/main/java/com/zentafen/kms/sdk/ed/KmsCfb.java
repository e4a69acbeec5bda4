/*
 * Performs SM4 encryption and decryption in CFB mode without padding through the Bouncy Castle
 * provider, keyed with the plain bytes of the CTR key cached in KmsCache. Every call fetches that
 * key again, so a key refreshed in the cache is picked up, and a null IV falls back to the class
 * default. convertCtrCipher2Cfb decrypts CTR ciphertext with KmsCtr and re-encrypts the result
 * here under the given IV.
 */
package com.zentafen.kms.sdk.ed;

import java.security.Key;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class KmsCfb {
    private static final byte[] IV = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    static {
        // Registers Bouncy Castle at most once per JVM, because every Cipher.getInstance call here
        // names the "BC" provider.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * sm4加密-CFB方式
     *
     * @param plain
     * @param iv
     * @return
     */
    public static byte[] encrypt(byte[] plain, byte[] iv) {
        iv = iv == null ? IV : iv;
        try {
            // CFB runs SM4 as a stream mode, so output length equals input length and NoPadding
            // accepts any size. The IV must be 16 bytes, or init fails and the error is rethrown
            // wrapped.
            Cipher cipher = Cipher.getInstance("SM4/CFB/NoPadding", "BC");
            Key key = new SecretKeySpec(KmsCache.CACHE.getCtrKey().getPlainKey(), "SM4");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            return cipher.doFinal(plain);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * sm4解密-CFB方式
     *
     * @param cipher
     * @return
     */
    static byte[] decrypt(byte[] cipher) {
        return decrypt(cipher, IV);
    }

    static byte[] decrypt(byte[] cipher, byte[] iv) {
        iv = iv == null ? IV : iv;
        try {
            Cipher ci = Cipher.getInstance("SM4/CFB/NoPadding", "BC");
            Key key = new SecretKeySpec(KmsCache.CACHE.getCtrKey().getPlainKey(), "SM4");
            ci.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            return ci.doFinal(cipher);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static byte[] convertCtrCipher2Cfb(byte[] cipher, byte[] iv) {
        return encrypt(KmsCtr.decrypt(cipher), iv);
    }
}
