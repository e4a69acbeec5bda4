/*
 * Keeps a public and private key together with the millisecond time the object was built, so
 * isInvalid can report when it is older than a day.
 */
package com.zentafen.kms.sdk.ed;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * 签名验签密钥对，一天后失效
 */
public final class SignatureVerificationKey
{

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 milliseconds.
     */
    private static final long ONE_DAY = 1000L * 60 * 60 * 24;
    private final PublicKey publicKey;
    private final PrivateKey privateKey;
    private final long createTime;

    public SignatureVerificationKey(PublicKey publicKey, PrivateKey privateKey)
    {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
        this.createTime = System.currentTimeMillis();
    }

    public PublicKey getPublicKey()
    {
        return publicKey;
    }

    boolean isInvalid()
    {
        long current = System.currentTimeMillis();
        // The test is strictly greater, so a key exactly one day old still counts as valid;
        // changes to the wall clock shift the result.
        return current - this.createTime > ONE_DAY;
    }
}
