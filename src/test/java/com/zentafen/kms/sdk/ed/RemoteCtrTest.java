package com.zentafen.kms.sdk.ed;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import org.junit.Test;

import stub.KmsServer;

public class RemoteCtrTest {

    /**
     * local: false runs SM4/CTR in the KMS by the CTR key's ciphertext, with the same bytes as local mode
     */
    @Test
    public void remoteCtrGivesTheLocalBytes() throws Exception {
        KmsServer server = StubKms.start(StubKms.PLAIN, "local: false");
        try {
            byte[] plain = "remote SM4/CTR, more than a block".getBytes();
            byte[] local = StubKms.sm4("SM4/CTR/NoPadding", KmsCache.CACHE.getCtrKey().getPlainKey(), new byte[16], plain);
            assertArrayEquals(local, KmsCtr.encrypt(plain));
            assertArrayEquals(plain, KmsCtr.decrypt(local));
            assertArrayEquals(Arrays.copyOfRange(plain, 16, plain.length),
                    KmsCtr.decrypt(Arrays.copyOfRange(local, 16, local.length), 1));
        } finally {
            server.stop();
        }
    }
}
