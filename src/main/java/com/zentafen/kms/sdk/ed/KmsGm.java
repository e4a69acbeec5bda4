/*
 * Gives package code two Bouncy Castle primitives: SM4 encryption of raw blocks with no chaining
 * or padding, and SM2 key pair generation. Both turn any checked failure into a RuntimeException,
 * so callers handle no checked exceptions. The static block registers the provider before either
 * primitive is used.
 */
package com.zentafen.kms.sdk.ed;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 国密算法：SM4 单块加密，SM2 密钥对
 */
public class KmsGm
{
    /**
     * 默认 IV
     */
    static final byte[] IV = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * 无 IV
     */
    static final byte[] IV_NONE = new byte[0];

    static
    {
        if (Security.getProvider("BC") == null)
        {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private KmsGm()
    {
    }

    /**
     * SM4/ECB 加密一个分组，CTR 的密钥流
     *
     * @param key   SM4 密钥
     * @param block 16 字节分组
     * @return 密文分组
     */
    static byte[] sm4Encrypt(byte[] key, byte[] block)
    {
        try
        {
            // ECB with NoPadding encrypts each 16-byte block on its own, so the input length must
            // be a multiple of 16 and the key must be 16 bytes; otherwise the failure surfaces as
            // a RuntimeException.
            Cipher cipher = Cipher.getInstance("SM4/ECB/NoPadding", "BC");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "SM4"));
            return cipher.doFinal(block);
        } catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * 生成 SM2 密钥对，曲线 sm2p256v1
     *
     * @return {@link KeyPair}
     */
    static KeyPair generateSm2KeyPair()
    {
        try
        {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "BC");
            // SM2 keys are EC keys on the named curve sm2p256v1.
            generator.initialize(new ECGenParameterSpec("sm2p256v1"));
            return generator.generateKeyPair();
        } catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
}
