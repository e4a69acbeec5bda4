package com.zentafen.kms.sdk.ed;

import com.ghca.kms.thrift.api.Algorithm;
import com.ghca.kms.thrift.api.DigestType;
import com.ghca.kms.thrift.api.KeySpec;
import com.ghca.kms.thrift.api.KeyUsage;
import com.ghca.kms.thrift.api.KmsApi;
import com.ghca.kms.thrift.api.Mode;

import java.security.PublicKey;

import org.apache.thrift.TException;

/**
 * kms client for java-sdk lib
 */
public interface KmsClient {

    /**
     * 生成CTR密钥
     *
     * @return 返回CTR密钥
     * @throws TException 接口调用异常统一封装
     */
    DataKey generateCrtKey() throws TException;

    /**
     * 解密数据密钥
     *
     * @param cipherKey 加密数据共钥
     * @return 返回解密后的数据密钥
     * @throws TException 接口调用异常统一封装
     */
    DataKey decryptOldDataKey(byte[] cipherKey, String cryptoText, String keyId) throws TException;

    /**
     * 生成SM4密钥
     *
     * @return 返回SM4密钥（明文+密文）
     * @throws TException 接口调用异常统一封装
     */
    DataKey generateDataKey() throws TException;

    /**
     * 生成随机数
     *
     * @param entropyLength 随机数长度
     * @return 返回SM4密钥（明文+密文）
     * @throws TException 接口调用异常统一封装
     */
    DataKey generateRandom(int entropyLength) throws TException;

    /**
     * 生成数据密钥
     *
     * @param keyLength   len：16， 24， 32
     * @return 返回SM4密钥（明文+密文）
     * @throws TException 接口调用异常统一封装
     */
    DataKey generateDataKey(int keyLength) throws TException;

    /**
     * @param keyId 主密钥
     * @return 返回解密后的数据密钥
     * @throws TException 接口调用异常统一封装
     */
    DataKey generateDataKey(String keyId, int keyLength) throws TException;

    /**
     * 解密获取数据密钥
     *
     * @param cipherKey 加密的共钥
     * @return 返回解密后的数据共钥
     * @throws TException 接口调用异常统一封装
     */
    DataKey getDataKey(String cipherKey) throws TException;

    /**
     * 生成sm2密钥对
     *
     * @param usage 用途 ENCRYPTION, SIGNATURE, BOTH
     * @return
     * @throws TException
     */
    String generateSm2Keypair(KeyUsage usage) throws TException;

    /**
     * 获取SM2公钥
     *
     * @param keyId 密钥id
     * @return
     * @throws TException
     */
    PublicKey getSm2PublicKey(String keyId) throws TException;

    /**
     * 销毁密钥
     *
     * @param keyId 密钥id
     * @throws TException
     */
    void destroyKey(String keyId) throws TException;

    /**
     * 明文签名
     *
     * @param keyId 密钥id
     * @param userId
     * @param message
     * @param algorithm 签名算法
     * @return 签名
     * @throws TException
     */
    String signWithPlain(String keyId, String userId, byte[] message, Algorithm algorithm) throws TException;

    /**
     * 明文验签
     *
     * @param keyId
     * @param userId
     * @param message
     * @param algorithm 签名算法
     * @param signature 待验签的签名
     * @return
     * @throws TException
     */
    boolean verifyWithPlain(String keyId, String userId, byte[] message, Algorithm algorithm, String signature) throws TException;

    /**
     * 摘要签名
     *
     * @param keyId
     * @param digest
     * @param digestType hash算法
     * @return
     * @throws TException
     */
    String signWithDigest(String keyId, byte[] digest, DigestType digestType) throws TException;

    /**
     * 摘要验签
     *
     * @param keyId
     * @param digest
     * @param digestType hash算法
     * @param signature
     * @return
     * @throws TException
     */
    boolean verifyWithDigest(String keyId, byte[] digest, DigestType digestType, String signature) throws TException;

    /**
     * 加密
     *
     * @param plaintext
     * @param keyId
     * @return
     * @throws TException
     */
    String encrypt(String plaintext, String keyId) throws TException;

    /**
     * 解密
     *
     * @param ciphertext
     * @param keyId
     * @param isAsym
     * @return
     * @throws TException
     */
    byte[] decrypt(String ciphertext, String keyId, boolean isAsym) throws TException;

    /**
     * 加密
     *
     * @param plaintext
     * @return
     * @throws TException
     */
    String encrypt(String plaintext) throws TException;

    /**
     * 解密
     *
     * @param ciphertext
     * @param isAsym
     * @return
     * @throws TException
     */
    byte[] decrypt(String ciphertext, boolean isAsym) throws TException;

    /**
     * 创建密钥对
     *
     * @param spec
     * @return
     * @throws TException
     */
    DataKeyPair generateKeyPair(KeySpec spec) throws TException;

    /**
     * sm2非对称加密
     *
     * @param plaintext
     * @return
     * @throws TException
     */
    String asymmetricEncrypt(String plaintext) throws TException;

    String asymmetricEncrypt(String plaintext, String keyId) throws TException;

    String asymmetricEncrypt(String plaintext, String algorithm, String keyId) throws TException;

    /**
     * sm2非对称解密
     *
     * @param plaintext
     * @return
     * @throws TException
     */
    String asymmetricDecrypt(String plaintext) throws TException;

    /**
     * 使用数据密钥对称加密
     *
     * @param plaintext
     * @param cipherKey
     * @param ivBase64
     * @param mode
     * @param padding
     * @return
     * @throws TException
     */
    String symmetricEncryptByDataKey(String plaintext, String cipherKey, String ivBase64, Mode mode, String padding) throws TException;

    /**
     * @param cipherText
     * @param cipherKey
     * @param mode
     * @param iv
     * @return
     * @throws TException
     */
    String symmetricDecryptByDataKey(String cipherText, String cipherKey, Mode mode, String iv) throws TException;

    /**
     * sm2 解密
     *
     * @param plaintext
     * @param keyId     密钥id
     * @return
     * @throws TException
     */
    String asymmetricDecrypt(String plaintext, String keyId) throws TException;

    String asymmetricDecrypt(String plaintext, String algorithm, String keyId) throws TException;

    /**
     * 创建验签密钥对
     *
     * @return
     * @throws TException
     */
    String createKeyForSignVerify() throws TException;

    /**
     * 获取公钥
     *
     * @param keyId
     * @param mode
     * @return
     * @throws TException
     */
    String getPublicKey(String keyId, String mode) throws TException;

    /**
     * 获取token
     *
     * @return
     * @throws TException
     */
    String getToken() throws TException;

    /**
     * 获取client
     *
     * @return
     * @throws TException
     */
    KmsApi.Client getApiClient() throws TException;

    /**
     * 关闭client
     *
     * @param client
     * @throws TException
     */
    void closeKmsClient(KmsApi.Client client) throws TException;
}
