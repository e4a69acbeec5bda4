/*
 * Keeps process-wide cached key material for the SDK in one enum constant: the current data key,
 * the current CTR key, a locally generated SM2 signing key, and maps of data keys by ciphertext
 * and of signing keys by encoded public key. Each getter returns the cached value while it is
 * non-null and not invalid. Otherwise it refreshes the value under a lock on CACHE and checks
 * again inside the lock, so concurrent callers trigger one refresh. Client failures come back as
 * RuntimeException with the cause attached.
 */
package com.zentafen.kms.sdk.ed;

import com.ghca.kms.thrift.api.KmsException;

import java.security.KeyPair;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 〈缓存〉
 */
public enum KmsCache {
    CACHE;
    /**
     * Decrypted data keys keyed by their ciphertext string; getEncrypt and decryptKey fill it, and
     * getDecrypt reads it.
     */
    private final Map<String, DataKey> decrypts = new ConcurrentHashMap<>();
    private final Map<String, SignatureVerificationKey> verifySign = new ConcurrentHashMap<>();

    /**
     * These three are volatile so that a key assigned inside the synchronized block is visible to
     * threads reading it on the unlocked fast path.
     */
    private volatile DataKey encrypt;
    private volatile DataKey ctrEncrypt;
    private volatile SignatureVerificationKey sign;

    DataKey getCtrKey() {
        if (null == ctrEncrypt || ctrEncrypt.isInvalid()) {
            synchronized (CACHE) {
                if (null == ctrEncrypt || ctrEncrypt.isInvalid()) {
                    ctrEncrypt = getNewCtrKey();
                }
            }
        }
        return ctrEncrypt;
    }

    DataKey getEncrypt() {
        if (null == encrypt || encrypt.isInvalid()) {
            synchronized (CACHE) {
                if (null == encrypt || encrypt.isInvalid()) {
                    encrypt = getNewDataKey();
                    // Storing the fresh key under its own ciphertext lets a later getDecrypt with
                    // the same Base64 text return it without a server call.
                    decrypts.put(encrypt.getCiphertext(), encrypt);
                }
            }
        }
        return encrypt;
    }

    DataKey getDecrypt(byte[] cipherKey, String cmkId) {
        // The map lookup uses the Base64 text of the raw ciphertext bytes, so a cached entry is
        // found only when it was stored under that exact string.
        String text = Base64.getEncoder().encodeToString(cipherKey);
        if (!decrypts.containsKey(text)) {
            synchronized (CACHE) {
                if (!decrypts.containsKey(text)) {
                    // Returning from inside the lock hands the decrypted key straight to this
                    // caller; decryptKey has already stored it under the ciphertext the key
                    // reports.
                    return decryptKey(cipherKey, text, cmkId);
                }
            }
        }
        return decrypts.get(text);
    }

    private DataKey decryptKey(byte[] cipherKey, String cipherTxt, String cmkId) {
        try {
            KmsClient client = ClientBuilder.getInstance();
            DataKey dataKey = client.decryptOldDataKey(cipherKey, cipherTxt, cmkId);
            decrypts.put(dataKey.getCiphertext(), dataKey);
            return dataKey;
        } catch (KmsException e) {
            throw new RuntimeException("解密数据密钥失败，请稍后再试。cause:" + e.getErr(), e);
        } catch (Exception e) {
            throw new RuntimeException("解密数据密钥失败，请稍后再试。cause:" + e.getMessage(), e);
        }
    }

    SignatureVerificationKey getSign() {
        if (null == sign || sign.isInvalid()) {
            synchronized (CACHE) {
                if (null == sign || sign.isInvalid()) {
                    sign = getNewSignatureVerificationKey();
                    verifySign.put(Base64.getEncoder().encodeToString(sign.getPublicKey().getEncoded()), sign);
                }
            }
        }
        return sign;
    }

    private DataKey getNewDataKey() {
        try {
            KmsClient client = ClientBuilder.getInstance();
            return client.generateDataKey();
        } catch (KmsException e) {
            throw new RuntimeException("创建数据密钥失败，请稍后再试。cause:" + e.getErr(), e);
        } catch (Exception e) {
            throw new RuntimeException("创建数据密钥失败，请稍后再试。cause:" + e.getMessage(), e);
        }
    }

    private DataKey getNewCtrKey() {
        try {
            KmsClient client = ClientBuilder.getInstance();
            return client.generateCrtKey();
        } catch (KmsException e) {
            throw new RuntimeException("创建CTR密钥失败，请稍后再试。cause:" + e.getErr(), e);
        } catch (Exception e) {
            throw new RuntimeException("创建CTR密钥失败，请稍后再试。cause:" + e.getMessage(), e);
        }
    }

    private SignatureVerificationKey getNewSignatureVerificationKey() {
        // Unlike the data and CTR keys, the signing pair is generated locally instead of being
        // requested from the KMS client.
        KeyPair keyPair = KmsGm.generateSm2KeyPair();
        return new SignatureVerificationKey(keyPair.getPublic(), keyPair.getPrivate());
    }

}
