package com.zentafen.kms.sdk.ed;

import org.apache.thrift.TException;

/**
 * 工具方法
 */
public class KmsUtil
{
    private KmsUtil()
    {
    }

    /**
     * 向 KMS 获取随机数
     *
     * @param length 随机数长度
     * @return 随机数
     * @throws KmsSdkException 获取失败
     */
    static byte[] generateRandom(int length) throws KmsSdkException
    {
        try
        {
            return ClientBuilder.getInstance().generateRandom(length).getPlainKey();
        } catch (TException e)
        {
            throw new KmsSdkException("generate random failure.", e);
        }
    }
}
