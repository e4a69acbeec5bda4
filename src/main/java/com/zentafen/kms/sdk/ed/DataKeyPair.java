/*
 * Immutable pair of a public key and the matching plaintext private key, both kept as strings and
 * returned as given.
 */
package com.zentafen.kms.sdk.ed;

public final class DataKeyPair
{
    private final String publicKey;
    private final String plainPrivateKey;

    public DataKeyPair(String publicKey, String plainPrivateKey)
    {
        this.publicKey = publicKey;
        this.plainPrivateKey = plainPrivateKey;
    }

    public String getPublicKey()
    {
        return publicKey;
    }

    public String getPlainPrivateKey()
    {
        return plainPrivateKey;
    }

    /**
     * Renders both fields in full, the private key included.
     */
    @Override
    public String toString()
    {
        return "DataKeyPair{" +
                "publicKey='" + publicKey + '\'' +
                ", plainPrivateKey='" + plainPrivateKey + '\'' +
                '}';
    }
}
