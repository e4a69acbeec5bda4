package com.zentafen.kms.sdk.ed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import stub.KmsServer;

/**
 * Starts the KMS stand-in on free loopback ports and sets the SDK's config, before its first use, to one of them.
 */
final class StubKms {
    static final int PLAIN = 0, TLS = 1, HTTP = 2, HTTPS = 3;
    static final String KEY_STORE = "stubs/kms.p12";

    private StubKms() {
    }

    /**
     * The Initializer gets the key store's bytes as trust store and key store for HTTPS alone.
     */
    static KmsServer start(int transport, String... settings) throws Exception {
        KmsServer server = new KmsServer("testAccessKey", "testSecretKey");
        server.start(0, KEY_STORE, "changeit");
        StringBuilder yml = new StringBuilder("address: 127.0.0.1:" + server.ports[transport]
                + "\naccessKey: testAccessKey\nsecretKey: testSecretKey\n");
        for (String setting : settings) {
            yml.append(setting).append('\n');
        }
        byte[] store = transport == HTTPS ? Files.readAllBytes(Paths.get(KEY_STORE)) : null;
        KmsClientConfigInitializer.init(yml.toString().getBytes(StandardCharsets.UTF_8), store, store);
        return server;
    }

    /**
     * A data key made by the KMS opens again through the same transport.
     */
    static void assertCallsWork(int transport, String... settings) throws Exception {
        KmsServer server = start(transport, settings);
        try {
            KmsClient client = ClientBuilder.getInstance();
            DataKey dataKey = client.generateDataKey(24);
            assertEquals(24, dataKey.getPlainKey().length);
            assertArrayEquals(dataKey.getPlainKey(), client.getDataKey(dataKey.getCiphertext()).getPlainKey());
        } finally {
            server.stop();
        }
    }

    /**
     * SM4 encryption by BouncyCastle itself, to check the SDK against
     */
    static byte[] sm4(String transformation, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation, new BouncyCastleProvider());
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "SM4"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }
}
