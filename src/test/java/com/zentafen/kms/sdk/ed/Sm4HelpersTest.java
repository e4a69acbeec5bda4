/*
 * Compares the SDK's SM4 helpers with a reference SM4 run by StubKms.sm4 on the same key. The key
 * is the CTR data key that KmsCache fetches from a stub KMS started once for the class. The tests
 * cover whole and offset CTR decryption, the counter's carry, CFB and its conversion from CTR, the
 * file layout written by KmsFile, and the cached sign key.
 */
package com.zentafen.kms.sdk.ed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stub.KmsServer;

/**
 * KmsCtr (local mode), KmsCfb, KmsFile and KmsCache's sign key, with the CTR data key from the KMS.
 */
public class Sm4HelpersTest {
    /**
     * Sixteen zero bytes, the IV that KmsCtr.encrypt(byte[]) is expected to match.
     */
    private static final byte[] ZERO_IV = new byte[16];
    /**
     * 40 bytes: two full blocks and an 8-byte tail, so a partial last block is covered.
     */
    private static final byte[] PLAIN = "three blocks of plain text, forty bytes.".getBytes();
    private static KmsServer server;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubKms.start(StubKms.PLAIN);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static byte[] ctrKey() {
        // The plain CTR key from KmsCache; the reference cipher uses it directly.
        return KmsCache.CACHE.getCtrKey().getPlainKey();
    }

    @Test
    public void ctrBytesMatchSm4Ctr() throws Exception {
        // KmsCtr.encrypt without an IV must equal SM4/CTR started from a zero counter.
        byte[] expected = StubKms.sm4("SM4/CTR/NoPadding", ctrKey(), ZERO_IV, PLAIN);
        assertArrayEquals(expected, KmsCtr.encrypt(PLAIN));
        assertArrayEquals(PLAIN, KmsCtr.decrypt(expected));
        // The second argument is a block offset. Bytes 16 to 40 are the blocks from index 1, so
        // decrypting them from block 1 must give the same plain bytes.
        assertArrayEquals(Arrays.copyOfRange(PLAIN, 16, 40), KmsCtr.decrypt(Arrays.copyOfRange(expected, 16, 40), 1));

        // 16 ASCII characters, giving the 16 bytes an SM4 IV needs.
        byte[] iv = "sixteen byte iv.".getBytes();
        byte[] encrypted = KmsCtr.encrypt(PLAIN, iv);
        assertArrayEquals(StubKms.sm4("SM4/CTR/NoPadding", ctrKey(), iv, PLAIN), encrypted);
        assertArrayEquals(PLAIN, KmsCtr.decrypt(encrypted, iv));
    }

    @Test
    public void ctrTextRoundTripsFromAnOffset() {
        // Mixed Chinese and ASCII text, longer than one block.
        String text = "国密 SM4/CTR text, longer than one block";
        String encrypted = KmsCtr.encrypt(text);
        assertNotEquals(text, encrypted);
        assertEquals(text, KmsCtr.decrypt(encrypted));
        // For this text, dropping the first 16 characters of the encrypted string and starting at
        // block 1 gives back the text from character 16 on.
        assertEquals(text.substring(16), KmsCtr.decrypt(encrypted.substring(16), 1));
        // Empty text encrypts to an empty string.
        assertEquals("", KmsCtr.encrypt(""));
    }

    @Test
    public void counterCarries() {
        byte[] counter = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, (byte) 0xFF, (byte) 0xFE};
        // Adding 2 to the last bytes 01 FF FE gives 02 00 00. FE + 2 overflows to 00 with a carry,
        // FF + 1 overflows with another carry, and 01 becomes 02.
        KmsCtr.calculate(counter, 2);
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0}, counter);
        // A negative step is refused.
        assertThrows(IllegalArgumentException.class, () -> KmsCtr.calculate(counter, -1));
    }

    @Test
    public void cfbMatchesSm4CfbAndConvertsCtr() throws Exception {
        byte[] iv = "another 16 bytes".getBytes();
        // CFB is checked against the reference using the same CTR key.
        byte[] expected = StubKms.sm4("SM4/CFB/NoPadding", ctrKey(), iv, PLAIN);
        assertArrayEquals(expected, KmsCfb.encrypt(PLAIN, iv));
        assertArrayEquals(PLAIN, KmsCfb.decrypt(expected, iv));
        // Ciphertext made by KmsCtr with its zero counter converts into the CFB ciphertext for iv.
        assertArrayEquals(expected, KmsCfb.convertCtrCipher2Cfb(KmsCtr.encrypt(PLAIN), iv));
        // A null IV on encrypt pairs with the one-argument decrypt.
        assertArrayEquals(PLAIN, KmsCfb.decrypt(KmsCfb.encrypt(PLAIN, null)));
    }

    @Test
    public void fileEncryptsUnderARandomIvAndDecryptsBack() throws Exception {
        File source = folder.newFile("plain.bin");
        Files.write(source.toPath(), PLAIN);
        KmsFile.encryptFile(source.getPath(), "encrypted.bin");
        byte[] encrypted = Files.readAllBytes(new File(folder.getRoot(), "encrypted.bin").toPath());
        // The encrypted file starts with its 16-byte IV.
        byte[] iv = Arrays.copyOf(encrypted, 16);
        // The IV must differ from the zero IV.
        assertNotEquals(Arrays.toString(ZERO_IV), Arrays.toString(iv));
        // The rest of the file is KmsCfb ciphertext under that IV.
        assertArrayEquals(KmsCfb.encrypt(PLAIN, iv), Arrays.copyOfRange(encrypted, 16, encrypted.length));

        KmsFile.decryptFile(new File(folder.getRoot(), "encrypted.bin").getPath(), "decrypted.bin");
        assertArrayEquals(PLAIN, Files.readAllBytes(new File(folder.getRoot(), "decrypted.bin").toPath()));

        String missing = new File(folder.getRoot(), "missing.bin").getPath();
        assertEquals("[missing.bin] not exist or can't read.",
                assertThrows(RuntimeException.class, () -> KmsFile.encryptFile(missing, "x.bin")).getMessage());
        assertEquals("Illegal encrypted file name.",
                assertThrows(RuntimeException.class, () -> KmsFile.encryptFile(source.getPath(), "plain.bin")).getMessage());
    }

    @Test
    public void signKeyIsAnSm2PairKeptWhileValid() {
        SignatureVerificationKey sign = KmsCache.CACHE.getSign();
        ECPublicKey publicKey = (ECPublicKey) sign.getPublicKey();
        // The public key's named curve is sm2p256v1.
        assertEquals("sm2p256v1", ((ECNamedCurveParameterSpec) publicKey.getParameters()).getName());
        // A second call returns the same object, so the key is cached.
        assertSame(sign, KmsCache.CACHE.getSign());
    }
}
