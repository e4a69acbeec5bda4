/*
 * Turns each KmsClient operation into one remote KmsApi request, run through call() so that
 * borrowing, locking and handing back the client stay in one place. Overloads without a key id
 * take it from the shared KmsClientConfig: the CBC key id for symmetric encryption and plain data
 * keys, the CRT key id for generateCrtKey, and the asymmetric key id for SM2 defaults. Remote
 * results become SDK types: ByteBuffers become byte arrays, DataKeyResponse and KeyPairResponse
 * become DataKey and DataKeyPair, and text is converted to and from UTF-8. Two steps run locally,
 * parsing SM2 public keys and computing the HMAC-SM3 answer for getToken, and both use the Bouncy
 * Castle provider registered in the static block.
 */
package com.zentafen.kms.sdk.ed;

import com.ghca.kms.thrift.api.Algorithm;
import com.ghca.kms.thrift.api.ChallengeRequest;
import com.ghca.kms.thrift.api.DataKeyResponse;
import com.ghca.kms.thrift.api.DigestType;
import com.ghca.kms.thrift.api.KeyPairResponse;
import com.ghca.kms.thrift.api.KeySpec;
import com.ghca.kms.thrift.api.KeyUsage;
import com.ghca.kms.thrift.api.KmsApi;
import com.ghca.kms.thrift.api.Mode;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;

/**
 * KmsClient 的公共实现：每次调用从子类取一个 {@link KmsApi.Client}，加锁调用，最后归还。
 *
 * @see KmsClientSocketImpl
 * @see KmsClientHttpImpl
 */
public abstract class AbstractKmsClient implements KmsClient {

    static {
        // Registers Bouncy Castle only when no provider named BC is present, so an existing
        // registration is left in place. Without it, the "BC" lookups in getSm2PublicKey and
        // hmacSm3 would fail and surface as TException.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * Taken once when the client is built. Key ids, the access key and the secret key are read
     * from it on every call, so setters on this object take effect on the next call.
     */
    private final KmsClientConfig config = KmsClientConfig.getInstance();

    /**
     * 获取一个 KmsApi.Client
     */
    protected abstract KmsApi.Client getKmsApiClient() throws TException;

    /**
     * 归还 KmsApi.Client
     */
    protected abstract void returnKmsApiClient(KmsApi.Client kmsApiClient) throws TException;

    /**
     * Lets each remote step be written as a lambda that throws TException, which the
     * java.util.function types do not allow.
     */
    private interface ApiCall<T> {
        T call(KmsApi.Client client) throws TException;
    }

    /**
     * If getKmsApiClient throws, nothing was borrowed and nothing is handed back; otherwise the
     * client goes back whether the call returns or throws. The lock keeps two threads from
     * interleaving requests when the subclass hands one client to both. An exception from
     * returnKmsApiClient in finally replaces the call's own result or exception.
     */
    private <T> T call(ApiCall<T> apiCall) throws TException {
        KmsApi.Client client = getKmsApiClient();
        try {
            synchronized (client) {
                return apiCall.call(client);
            }
        } finally {
            returnKmsApiClient(client);
        }
    }

    /**
     * The three-argument constructor takes cipher key, plain key and key id; the data key id has
     * no constructor slot and is set afterwards.
     */
    private static DataKey toDataKey(DataKeyResponse response) {
        DataKey dataKey = new DataKey(response.getCipherKey(), response.getPlainKey(), response.getKeyId());
        dataKey.setDataKeyId(response.getDataKeyId());
        return dataKey;
    }

    /**
     * Encodes the text as UTF-8 and wraps the bytes, the form the remote encrypt takes for
     * plaintext.
     */
    private static ByteBuffer utf8(String text) {
        return ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public DataKey generateCrtKey() throws TException {
        // CRT data keys are always 16 bytes under the configured CRT key id.
        return generateDataKey(config.getCrtKeyId(), 16);
    }

    @Override
    public DataKey decryptOldDataKey(byte[] cipherKey, String cryptoText, String keyId) throws TException {
        // The server only decrypts the key. The caller's cipher key, ciphertext text and key id
        // are kept as given, and only the plain key comes from the response.
        DataKeyResponse response = call(client -> client.decryptDataKey(ByteBuffer.wrap(cipherKey)));
        return new DataKey(cipherKey, cryptoText, response.getPlainKey(), keyId);
    }

    @Override
    public DataKey generateDataKey() throws TException {
        return generateDataKey(config.getCbcKeyId(), 16);
    }

    @Override
    public DataKey generateRandom(int entropyLength) throws TException {
        ByteBuffer random = call(client -> client.generateRandom(entropyLength));
        // The random bytes travel in the plain-key slot of a DataKey with no cipher key or key id,
        // which is where KmsUtil.generateRandom reads them.
        return new DataKey(null, TBaseHelper.byteBufferToByteArray(random), null);
    }

    @Override
    public DataKey generateDataKey(int keyLength) throws TException {
        return generateDataKey(config.getCbcKeyId(), keyLength);
    }

    @Override
    public DataKey generateDataKey(String keyId, int keyLength) throws TException {
        // Nothing here checks keyLength; the socket tests expect lengths 16 and 32 to pass and 20
        // to fail with KmsException.
        return toDataKey(call(client -> client.generateDataKey(keyId, keyLength)));
    }

    @Override
    public DataKey getDataKey(String cipherKey) throws TException {
        // Takes the Base64 text from DataKey.getCiphertext. Malformed Base64 makes the decoder
        // throw IllegalArgumentException inside call, after a client was borrowed, and the client
        // is still handed back.
        return toDataKey(call(client -> client.decryptDataKey(ByteBuffer.wrap(Base64.getDecoder().decode(cipherKey)))));
    }

    @Override
    public String generateSm2Keypair(KeyUsage usage) throws TException {
        return call(client -> client.createKey(usage));
    }

    @Override
    public PublicKey getSm2PublicKey(String keyId) throws TException {
        // The server returns the key as X.509 SubjectPublicKeyInfo bytes, which Bouncy Castle
        // parses as an EC key; a parse failure becomes a TException naming the key id.
        byte[] encoded = TBaseHelper.byteBufferToByteArray(call(client -> client.getPublicKey(keyId)));
        try {
            return KeyFactory.getInstance("EC", "BC").generatePublic(new X509EncodedKeySpec(encoded));
        } catch (GeneralSecurityException e) {
            throw new TException("illegal public key of " + keyId, e);
        }
    }

    @Override
    public void destroyKey(String keyId) throws TException {
        // The remote call returns nothing, so the lambda returns null to fit ApiCall.
        call(client -> {
            client.destroyKey(keyId);
            return null;
        });
    }

    @Override
    public String signWithPlain(String keyId, String userId, byte[] message, Algorithm algorithm) throws TException {
        return call(client -> client.signWithPlain(keyId, userId, ByteBuffer.wrap(message), algorithm));
    }

    @Override
    public boolean verifyWithPlain(String keyId, String userId, byte[] message, Algorithm algorithm, String signature) throws TException {
        return call(client -> client.verifyWithPlain(keyId, userId, ByteBuffer.wrap(message), algorithm, signature));
    }

    @Override
    public String signWithDigest(String keyId, byte[] digest, DigestType digestType) throws TException {
        return call(client -> client.signWithDigest(keyId, ByteBuffer.wrap(digest), digestType));
    }

    @Override
    public boolean verifyWithDigest(String keyId, byte[] digest, DigestType digestType, String signature) throws TException {
        return call(client -> client.verifyWithDigest(keyId, ByteBuffer.wrap(digest), digestType, signature));
    }

    @Override
    public String encrypt(String plaintext, String keyId) throws TException {
        // Symmetric encryption is always SM4 here; only the key id selects the key.
        return call(client -> client.encrypt(keyId, Algorithm.SM4, utf8(plaintext)));
    }

    @Override
    public byte[] decrypt(String ciphertext, String keyId, boolean isAsym) throws TException {
        // isAsym chooses SM2 or SM4, and the key id must suit that choice: an SM2 ciphertext sent
        // with isAsym false and the CBC key fails on the server.
        Algorithm algorithm = isAsym ? Algorithm.SM2 : Algorithm.SM4;
        return TBaseHelper.byteBufferToByteArray(call(client -> client.decrypt(keyId, algorithm, ciphertext)));
    }

    @Override
    public String encrypt(String plaintext) throws TException {
        return encrypt(plaintext, config.getCbcKeyId());
    }

    @Override
    public byte[] decrypt(String ciphertext, boolean isAsym) throws TException {
        // The default key follows isAsym: true uses the asymmetric key id, false uses the CBC key
        // id that encrypt(String) uses.
        return decrypt(ciphertext, isAsym ? config.getAsymmetricKeyId() : config.getCbcKeyId(), isAsym);
    }

    @Override
    public DataKeyPair generateKeyPair(KeySpec spec) throws TException {
        KeyPairResponse response = call(client -> client.generateKeyPair(spec));
        return new DataKeyPair(response.getPublicKey(), response.getPrivateKey());
    }

    @Override
    public String asymmetricEncrypt(String plaintext) throws TException {
        return asymmetricEncrypt(plaintext, config.getAsymmetricKeyId());
    }

    @Override
    public String asymmetricEncrypt(String plaintext, String keyId) throws TException {
        // Both asymmetric overload chains end in the string-algorithm form, passing SM2's enum
        // name.
        return asymmetricEncrypt(plaintext, Algorithm.SM2.name(), keyId);
    }

    @Override
    public String asymmetricEncrypt(String plaintext, String algorithm, String keyId) throws TException {
        // Algorithm.valueOf runs inside the lambda, so an unknown name throws
        // IllegalArgumentException after a client was borrowed, and finally still hands the client
        // back.
        return call(client -> client.encrypt(keyId, Algorithm.valueOf(algorithm), utf8(plaintext)));
    }

    @Override
    public String asymmetricDecrypt(String plaintext) throws TException {
        return asymmetricDecrypt(plaintext, config.getAsymmetricKeyId());
    }

    @Override
    public String symmetricEncryptByDataKey(String plaintext, String cipherKey, String ivBase64, Mode mode, String padding) throws TException {
        return call(client -> client.symmetricEncryptByDataKey(plaintext, cipherKey, ivBase64, mode, padding));
    }

    @Override
    public String symmetricDecryptByDataKey(String cipherText, String cipherKey, Mode mode, String iv) throws TException {
        return call(client -> client.symmetricDecryptByDataKey(cipherText, cipherKey, mode, iv));
    }

    @Override
    public String asymmetricDecrypt(String plaintext, String keyId) throws TException {
        return asymmetricDecrypt(plaintext, Algorithm.SM2.name(), keyId);
    }

    @Override
    public String asymmetricDecrypt(String plaintext, String algorithm, String keyId) throws TException {
        ByteBuffer decrypted = call(client -> client.decrypt(keyId, Algorithm.valueOf(algorithm), plaintext));
        // The decrypted bytes are read as UTF-8, matching the encoding asymmetricEncrypt applies.
        return new String(TBaseHelper.byteBufferToByteArray(decrypted), StandardCharsets.UTF_8);
    }

    @Override
    public String createKeyForSignVerify() throws TException {
        // A signing key is an SM2 key created with SIGNATURE usage; its key id is returned.
        return generateSm2Keypair(KeyUsage.SIGNATURE);
    }

    @Override
    public String getPublicKey(String keyId, String mode) throws TException {
        byte[] encoded = getSm2PublicKey(keyId).getEncoded();
        // Only the exact lowercase "hex" gives hex. Any other mode, null included, gives Base64 of
        // the same DER bytes.
        return "hex".equals(mode) ? Hex.toHexString(encoded) : Base64.getEncoder().encodeToString(encoded);
    }

    /**
     * 以 secretKey 对 KMS 的 challenge 做 HMAC-SM3 应答，换取 token
     */
    @Override
    public String getToken() throws TException {
        // The challenge and the token request go through one borrowed client under one lock, so no
        // other call runs on that client between them.
        return call(client -> {
            ChallengeRequest request = new ChallengeRequest();
            request.setAccessKey(config.getAccessKey());
            String challenge = client.getChallenge(request);
            return client.getToken(config.getAccessKey(), challenge, hmacSm3(config.getSecretKey(), challenge));
        });
    }

    /**
     * Keys HMAC-SM3 with the UTF-8 bytes of the secret key and returns the 32-byte MAC as 64
     * lowercase hex characters; provider errors become TException.
     */
    private static String hmacSm3(String key, String data) throws TException {
        try {
            Mac mac = Mac.getInstance("HMACSM3", "BC");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HMACSM3"));
            return Hex.toHexString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new TException(e);
        }
    }
}
