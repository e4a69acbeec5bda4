/*
 * Provides SM4 counter-mode encryption keyed by the CTR data key from KmsCache. The work is done
 * either by the KMS service or locally through Bouncy Castle, depending on the local flag in
 * KmsClientConfig. Byte data goes through a standard SM4/CTR/NoPadding cipher, while strings go
 * through textNoPadding, which XORs characters with keystream blocks it generates itself. Both
 * paths start from the fixed IV unless given another. Offset variants advance the counter so
 * decryption can begin part-way through a stream.
 */
package com.zentafen.kms.sdk.ed;

import com.ghca.kms.thrift.api.Mode;

import java.security.Key;
import java.security.Security;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * SM4/CTR/NoPadding
 */
public class KmsCtr {

    static {
        // Registration is needed because every local Cipher lookup asks for the "BC" provider by
        // name.
        if (Security.getProvider("BC") == null)
            Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * SM4/CTR/NoPadding 全局 IV.
     */
    private static final byte[] IV = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * 计数器单字节最大值 255
     * maximum value of one counter byte, 255
     */
    private static final int MAX_COUNTER = 255;

    static String encrypt(String plainText) {
        // String encryption and decryption are the same XOR operation, so both directions call
        // textNoPadding.
        return textNoPadding(plainText, IV);
    }

    static String decrypt(String cipherText) {
        return textNoPadding(cipherText, IV);
    }

    static String decrypt(String cipherText, int offset) {
        // 根据偏移量计算对应的 IV
        byte[] cloneIv = IV.clone();
        // The offset counts keystream blocks, so the result matches the slice of a full decryption
        // that starts at that block.
        calculate(cloneIv, offset);
        return textNoPadding(cipherText, cloneIv);
    }

    public static byte[] encrypt(byte[] plainText) {
        // 获取 CTR 数据密钥
        DataKey ctrKey = KmsCache.CACHE.getCtrKey();
        try {
            // When not local, the service receives the Base64 plaintext, the encrypted form of the
            // data key and the IV, and its Base64 reply is decoded; when local, the plain key is
            // used with Bouncy Castle.
            if (!KmsClientConfig.getInstance().getLocal()) {
                KmsClient instance = ClientBuilder.getInstance();
                String encrypt = instance.symmetricEncryptByDataKey(Base64.getEncoder().encodeToString(plainText),
                        Base64.getEncoder().encodeToString(ctrKey.getCipherKey()),
                        Base64.getEncoder().encodeToString(IV),
                        Mode.CTR, "NoPadding");
                return Base64.getDecoder().decode(encrypt);
            } else {
                // 无填充
                Cipher cipher = Cipher.getInstance("SM4/CTR/NoPadding", "BC");
                Key ckey = new SecretKeySpec(ctrKey.getPlainKey(), "SM4");
                cipher.init(Cipher.ENCRYPT_MODE, ckey, new IvParameterSpec(IV));
                return cipher.doFinal(plainText);
            }
        } catch (Exception e) {
            // Every checked failure, remote or local, surfaces as an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }

    static byte[] decrypt(byte[] cipherText) {
        return decrypt(cipherText, IV);
    }

    static byte[] decrypt(byte[] cipherText, int offset) {
        byte[] cloneIv = IV.clone();
        // With SM4's 16-byte blocks, an offset of 2 decrypts ciphertext that began at byte 32 of
        // the original stream.
        calculate(cloneIv, offset);
        return decrypt(cipherText, cloneIv);
    }

    public static byte[] encrypt(byte[] plainText, byte[] iv) {
        // A null IV falls back to the shared IV, and the array goes straight to the cipher, so it
        // must be 16 bytes.
        byte[] ivArray = iv == null ? IV : iv;
        try {
            // 无填充
            Cipher cipher = Cipher.getInstance("SM4/CTR/NoPadding", "BC");
            // Unlike encrypt(byte[]), this overload always ciphers locally and ignores the local
            // flag.
            Key ckey = new SecretKeySpec(KmsCache.CACHE.getCtrKey().getPlainKey(), "SM4");
            cipher.init(Cipher.ENCRYPT_MODE, ckey, new IvParameterSpec(ivArray));
            return cipher.doFinal(plainText);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static byte[] decrypt(byte[] cipherText, byte[] iv) {
        byte[] ivArray = iv == null ? IV : iv;
        try {
            // 获取 CTR 数据密钥
            DataKey ctrKey = KmsCache.CACHE.getCtrKey();
            if (!KmsClientConfig.getInstance().getLocal()) {
                KmsClient instance = ClientBuilder.getInstance();
                // The remote decrypt call takes the mode before the IV, the reverse of the encrypt
                // call's argument order.
                String decrypt = instance.symmetricDecryptByDataKey(
                        Base64.getEncoder().encodeToString(cipherText),
                        Base64.getEncoder().encodeToString(ctrKey.getCipherKey()),
                        Mode.CTR,
                        Base64.getEncoder().encodeToString(ivArray));
                return Base64.getDecoder().decode(decrypt);
            } else {
                // 无填充
                Cipher cipher = Cipher.getInstance("SM4/CTR/NoPadding", "BC");
                Key ckey = new SecretKeySpec(ctrKey.getPlainKey(), "SM4");
                cipher.init(Cipher.DECRYPT_MODE, ckey, new IvParameterSpec(ivArray));
                return cipher.doFinal(cipherText);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String textNoPadding(String input, byte[] iv) {
        // The method works on a copy, so advancing the counter never changes the caller's IV,
        // including the shared one.
        final byte[] varIv = new byte[iv.length];
        System.arraycopy(iv, 0, varIv, 0, iv.length);
        int i = 0;
        char[] chars = input.toCharArray();
        int length = chars.length;
        StringBuilder sb = new StringBuilder(chars.length);
        if (length == 0)
            return sb.toString();
        exit:
        while (true) {
            // 用计数器生成密钥流，与字符逐个异或
            byte[] key = KmsGm.sm4Encrypt(KmsCache.CACHE.getCtrKey().getPlainKey(), varIv);
            // Each keystream byte is sign-extended when XORed with a char, so a negative byte also
            // flips the char's upper eight bits; since XOR is its own inverse, applying it again
            // restores the input.
            for (byte b : key) {
                char in = chars[i];
                char out = (char) (in ^ b);
                sb.append(out);
                i++;
                // Stopping when the input runs out mid-block keeps the output exactly as long as
                // the input, with no padding.
                if (i == length)
                    break exit;
            }
            // Advancing the counter by one after each block gives the next block a new counter
            // value.
            calculate(varIv, 1);
            if (i >= length)
                break exit;
        }
        return sb.toString();
    }

    /**
     * Increments vector[index] with carry toward index 0: a vector ending 0x01, 0xFF, called with
     * the last index, becomes 0x02, 0x00. When the carry reaches index 0 holding 255, the whole
     * vector is cleared and its last byte set to 1.
     */
    static void carryBit(byte[] vector, int index) {
        int unsignedByte = vector[index] & 0xFF;
        if (index == 0x0 && unsignedByte == MAX_COUNTER) {
            Arrays.fill(vector, (byte) 0x0);
            vector[vector.length - 1] += 0x1;
        } else if (unsignedByte == MAX_COUNTER) {
            vector[index] = 0x0;
            carryBit(vector, index - 1);
        } else
            vector[index] += 0x1;
    }

    /**
     * Adds offset to the vector as a big-endian counter, one increment at a time, so the cost
     * grows with offset. Zero leaves it unchanged, and a negative offset is rejected. For example,
     * a last byte of 0xFE plus 2 gives 0xFF and then 0x00 with a carry into the byte before.
     */
    static void calculate(byte[] input, int offset) {
        if (offset < 0)
            throw new IllegalArgumentException("offset must larger than or equal 0.");
        else if (offset > 0) {
            for (int i = 0; i < offset; i++) {
                final int last = input.length - 0x1;
                final int unsignedByte = input[last] & 0xFF;
                if (unsignedByte < MAX_COUNTER)
                    input[last] = (byte) (unsignedByte + 0x1);
                else
                    carryBit(input, last);
            }
        }
    }
}
