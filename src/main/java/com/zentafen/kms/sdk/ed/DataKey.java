/*
 * Holds one data key: its encrypted form as bytes and as Base64 text, its plaintext bytes, the
 * owning cmkId and an optional id. The creation time is taken in the constructor, and isInvalid
 * reports the key as stale after one day.
 */
package com.zentafen.kms.sdk.ed;

import java.util.Base64;

public final class DataKey
{

    /**
     * One day is 86,400,000 ms.
     */
    private static final long ONE_DAY = 1000L * 60 * 60 * 24;
    private final byte[] cipherKey;

    // 数据密钥id
    private String dataKeyId;

    private final String ciphertext;

    private final byte[] plainKey;
    private final String cmkId;
    private final long createTime;

    public DataKey(byte[] cipherKey, byte[] plainKey, String cmkId)
    {
        this.cipherKey = cipherKey;
        this.plainKey = plainKey;
        if (null != cipherKey)
        {
            // Derives the text form from cipherKey. A null cipherKey leaves both fields null.
            this.ciphertext = Base64.getEncoder().encodeToString(cipherKey);
        } else
        {
            this.ciphertext = null;
        }
        this.cmkId = cmkId;
        this.createTime = System.currentTimeMillis();
    }

    /**
     * Takes ciphertext as given, with no check that it matches cipherKey.
     */
    public DataKey(byte[] cipherKey, String ciphertext, byte[] plainKey, String cmkId)
    {
        this.cipherKey = cipherKey;
        this.plainKey = plainKey;
        this.ciphertext = ciphertext;
        this.cmkId = cmkId;
        this.createTime = System.currentTimeMillis();
    }

    public byte[] getCipherKey()
    {
        return cipherKey;
    }

    public String getDataKeyId()
    {
        return dataKeyId;
    }

    public void setDataKeyId(String dataKeyId)
    {
        this.dataKeyId = dataKeyId;
    }

    public String getCiphertext()
    {
        return ciphertext;
    }

    public byte[] getPlainKey()
    {
        return plainKey;
    }

    public String getCmkId()
    {
        return cmkId;
    }

    /**
     * Returns true once more than ONE_DAY ms have passed since construction. At exactly 86,400,000
     * ms the key still counts as valid.
     */
    boolean isInvalid()
    {
        long current = System.currentTimeMillis();
        return current - this.createTime > ONE_DAY;
    }


}
