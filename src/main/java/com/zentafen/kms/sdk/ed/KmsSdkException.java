/*
 * Checked exception for failures the SDK reports itself, optionally keeping the cause.
 */
package com.zentafen.kms.sdk.ed;

/**
 * SDK 本地处理异常
 */
public class KmsSdkException extends Exception
{
    public KmsSdkException(String message)
    {
        super(message);
    }

    public KmsSdkException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
