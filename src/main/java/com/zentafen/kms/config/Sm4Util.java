/*
 * Applies SM4 in CTR mode with no padding through the Bouncy Castle provider, using one fixed key
 * and IV, and carries the ciphertext as Base64 bytes.
 */
package com.zentafen.kms.config;

import java.security.Key;
import java.security.Security;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class Sm4Util
{
    static {
       // Registers Bouncy Castle so that the "BC" lookups below resolve. Without it, getInstance
       // throws NoSuchProviderException.
       Security.addProvider(new BouncyCastleProvider());
    }
    private static final byte[] IV = new byte[]{00,00,00,00,00,00,00,00,00,00,00,00,00,00,00,00};
    // 占位密钥，需替换为实际密钥
    private static final byte[] PLAIN_KEY = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * CTR keeps the length, so n input bytes become n cipher bytes and then 4 * ceil(n / 3) Base64
     * bytes. A new Cipher is created on every call, so the counter restarts for each input.
     */
    public static byte[] encrypt(byte[] data)throws Exception {
        Cipher cipher = Cipher.getInstance("SM4/CTR/NoPadding", "BC");
        Key sm4Key = new SecretKeySpec(PLAIN_KEY, "SM4");
        cipher.init(Cipher.ENCRYPT_MODE, sm4Key, new IvParameterSpec(IV));
        byte[] encodedData =  cipher.doFinal(data);
        return Base64.getEncoder().encode(encodedData);
    }

    /**
     * Expects the Base64 output of encrypt for one whole input. The counter restarts at the IV, so
     * pieces split differently from how they were encrypted decrypt to different bytes.
     */
    public static byte[] decrypt(byte[] decodeData)throws Exception {
        Cipher cipher = Cipher.getInstance("SM4/CTR/NoPadding", "BC");
        Key sm4Key = new SecretKeySpec(PLAIN_KEY, "SM4");
        cipher.init(Cipher.DECRYPT_MODE, sm4Key, new IvParameterSpec(IV));
        return cipher.doFinal(Base64.getDecoder().decode(decodeData));
    }


}
