/*
 * Exercises each KmsClient operation through ClientBuilder's pooled socket client, against a stub
 * KMS started once with pool validation on borrow. Where possible, results are checked
 * independently of the server. Signatures go through a local Bouncy Castle verifier, generated key
 * pairs through a local sign and verify, and data key encryption through a reference SM4. The
 * tests share one client and one configuration, so a test that changes the configuration restores
 * it.
 */
package com.zentafen.kms.sdk.ed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ghca.kms.thrift.api.Algorithm;
import com.ghca.kms.thrift.api.DigestType;
import com.ghca.kms.thrift.api.KeySpec;
import com.ghca.kms.thrift.api.KeyUsage;
import com.ghca.kms.thrift.api.KmsApi;
import com.ghca.kms.thrift.api.KmsException;
import com.ghca.kms.thrift.api.Mode;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.bouncycastle.jcajce.spec.SM2ParameterSpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.KmsServer;

/**
 * Every KmsClient call through ClientBuilder's pooled socket client over plain framed TCP.
 */
public class SocketClientTest {
    /**
     * UTF-8 bytes of a short ASCII message, used for signing and for data key encryption.
     */
    private static final byte[] MESSAGE = "message".getBytes(StandardCharsets.UTF_8);
    private static KmsServer server;
    private static KmsClient client;

    @BeforeClass
    public static void startServer() throws Exception {
        // The extra config lines turn on testOnBorrow under pooling, which the last test relies
        // on.
        server = StubKms.start(StubKms.PLAIN, "pooling:", "  testOnBorrow: true");
        client = ClientBuilder.getInstance();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void dataKeysOpenAgain() throws Exception {
        DataKey crtKey = client.generateCrtKey();
        assertEquals(16, crtKey.getPlainKey().length);
        // The CRT key id is "alias", the configured access key and 2.
        assertEquals("aliastestAccessKey2", crtKey.getCmkId());
        assertNotNull(crtKey.getDataKeyId());
        // Opening the Base64 ciphertext must return the same plain key.
        assertArrayEquals(crtKey.getPlainKey(), client.getDataKey(crtKey.getCiphertext()).getPlainKey());

        DataKey dataKey = client.generateDataKey(32);
        // Plain data keys use the CBC key id, which ends in 1.
        assertEquals("aliastestAccessKey1", dataKey.getCmkId());
        // decryptOldDataKey takes the raw cipher key bytes, unlike getDataKey, which takes Base64
        // text.
        DataKey opened = client.decryptOldDataKey(dataKey.getCipherKey(), dataKey.getCiphertext(), dataKey.getCmkId());
        assertArrayEquals(dataKey.getPlainKey(), opened.getPlainKey());

        assertEquals(7, client.generateRandom(7).getPlainKey().length);
        // The server accepts lengths 16 and 32 but refuses 20.
        assertThrows(KmsException.class, () -> client.generateDataKey(20));
    }

    @Test
    public void sm2KeysSignAndVerify() throws Exception {
        String keyId = client.createKeyForSignVerify();
        PublicKey publicKey = client.getSm2PublicKey(keyId);
        assertEquals(Hex.toHexString(publicKey.getEncoded()), client.getPublicKey(keyId, "hex"));
        // Any mode other than "hex" gives Base64.
        assertEquals(Base64.getEncoder().encodeToString(publicKey.getEncoded()), client.getPublicKey(keyId, "base64"));

        String signature = client.signWithPlain(keyId, "user@kms", MESSAGE, Algorithm.SM2);
        assertTrue(client.verifyWithPlain(keyId, "user@kms", MESSAGE, Algorithm.SM2, signature));
        // The same signature over other bytes must not verify.
        assertFalse(client.verifyWithPlain(keyId, "user@kms", "other".getBytes(), Algorithm.SM2, signature));
        Signature verifier = Signature.getInstance("SM3withSM2", new BouncyCastleProvider());
        // A local SM3withSM2 verifier, given the user ID as its SM2 ID, must accept the server's
        // Base64 signature, so the server binds that ID the same way.
        verifier.setParameter(new SM2ParameterSpec("user@kms".getBytes(StandardCharsets.UTF_8)));
        verifier.initVerify(publicKey);
        verifier.update(MESSAGE);
        assertTrue(verifier.verify(Base64.getDecoder().decode(signature)));

        // A 32-byte value passed as an SM3 digest.
        byte[] digest = Hex.decode("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0");
        String digestSignature = client.signWithDigest(keyId, digest, DigestType.SM3);
        assertTrue(client.verifyWithDigest(keyId, digest, DigestType.SM3, digestSignature));
        // The 7-byte message used in place of the digest must not verify.
        assertFalse(client.verifyWithDigest(keyId, MESSAGE, DigestType.SM3, digestSignature));

        client.destroyKey(keyId);
        // After destroyKey the server no longer knows the key id.
        assertThrows(KmsException.class, () -> client.getSm2PublicKey(keyId));
    }

    @Test
    public void encryptAndDecrypt() throws Exception {
        String ciphertext = client.encrypt("明文 text");
        assertEquals("明文 text", new String(client.decrypt(ciphertext, false), StandardCharsets.UTF_8));

        String keyId = client.generateSm2Keypair(KeyUsage.ENCRYPTION);
        String sm2Ciphertext = client.asymmetricEncrypt("明文 text", keyId);
        // With an SM2 encryption key, asymmetricEncrypt and asymmetricDecrypt round trip under its
        // id.
        assertEquals("明文 text", client.asymmetricDecrypt(sm2Ciphertext, keyId));
        assertEquals("明文 text", new String(client.decrypt(sm2Ciphertext, keyId, true), StandardCharsets.UTF_8));
        // With isAsym false, the default CBC key and SM4 are used, so the SM2 ciphertext fails.
        assertThrows(KmsException.class, () -> client.decrypt(sm2Ciphertext, false));

        DataKeyPair pair = client.generateKeyPair(KeySpec.SM2);
        KeyFactory keyFactory = KeyFactory.getInstance("EC", new BouncyCastleProvider());
        Signature signer = Signature.getInstance("SM3withSM2", new BouncyCastleProvider());
        // The private key arrives as Base64 PKCS#8 and the public key as Base64 X.509, both usable
        // by a local EC key factory.
        signer.initSign(keyFactory.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pair.getPlainPrivateKey()))));
        signer.update(MESSAGE);
        byte[] signature = signer.sign();
        signer.initVerify(keyFactory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pair.getPublicKey()))));
        signer.update(MESSAGE);
        assertTrue(signer.verify(signature));
    }

    @Test
    public void symmetricByDataKeyRunsSm4WithTheDataKey() throws Exception {
        DataKey dataKey = client.generateDataKey();
        // A 16-byte random IV from the server.
        byte[] iv = client.generateRandom(16).getPlainKey();
        String ivBase64 = Base64.getEncoder().encodeToString(iv);
        // The plaintext and IV go as Base64 text, and the data key as its Base64 ciphertext.
        String encrypted = client.symmetricEncryptByDataKey(Base64.getEncoder().encodeToString(MESSAGE),
                dataKey.getCiphertext(), ivBase64, Mode.CTR, "NoPadding");
        // The result must equal SM4/CTR with the plain data key and that IV.
        assertArrayEquals(StubKms.sm4("SM4/CTR/NoPadding", dataKey.getPlainKey(), iv, MESSAGE),
                Base64.getDecoder().decode(encrypted));
        String decrypted = client.symmetricDecryptByDataKey(encrypted, dataKey.getCiphertext(), Mode.CTR, ivBase64);
        assertArrayEquals(MESSAGE, Base64.getDecoder().decode(decrypted));
    }

    @Test
    public void tokenNeedsTheSecretKey() throws Exception {
        assertNotNull(client.getToken());
        KmsClientConfig config = KmsClientConfig.getInstance();
        // The client reads the secret key from this same config object, so the HMAC answer no
        // longer matches and getToken fails.
        config.setSecretKey("wrongSecretKey");
        try {
            assertThrows(KmsException.class, client::getToken);
        } finally {
            // Restoring the secret key keeps the shared configuration valid for later tests.
            config.setSecretKey("testSecretKey");
        }
    }

    /**
     * testOnBorrow: a broken client handed back to the pool fails getChallenge and is replaced
     */
    @Test
    public void poolValidationReplacesABrokenClient() throws Exception {
        KmsApi.Client apiClient = client.getApiClient();
        // Closing the transport leaves this client unable to send requests.
        apiClient.getInputProtocol().getTransport().close();
        client.closeKmsClient(apiClient);
        // The call succeeds only if the pool replaced the closed client.
        assertEquals(4, client.generateRandom(4).getPlainKey().length);
    }
}
