/*
 * Checks ConfigUtil and ConfigUtilDemo against files in a temporary folder. It covers a demo
 * encrypt-then-decrypt round trip, and a file larger than the read buffer decrypted both to a file
 * and from a stream. It also checks the error messages for a missing source and for refused output
 * names.
 */
package com.zentafen.kms.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void demoEncryptsThenDecryptsAConfigFile() throws Exception {
        // The value is non-ASCII, so the round trip also covers multi-byte UTF-8 content.
        byte[] yml = "address: 127.0.0.1:9090\naccessKey: 密钥\n".getBytes("UTF-8");
        File plain = folder.newFile("kms_client.yml");
        Files.write(plain.toPath(), yml);

        // The output name is resolved beside the input file, which is why the result is read from
        // the folder root.
        ConfigUtilDemo.main(new String[]{"encrypt", plain.getPath(), "kms_client_enc.yml"});
        File encrypted = new File(folder.getRoot(), "kms_client_enc.yml");
        byte[] encryptedBytes = Files.readAllBytes(encrypted.toPath());
        assertFalse(Arrays.equals(yml, encryptedBytes));
        // For this small file the output equals Sm4Util.encrypt of the whole content and differs
        // from the plain bytes.
        assertArrayEquals(Sm4Util.encrypt(yml), encryptedBytes);

        ConfigUtilDemo.main(new String[]{"decrypt", encrypted.getPath(), "kms_client_dec.yml"});
        assertArrayEquals(yml, Files.readAllBytes(new File(folder.getRoot(), "kms_client_dec.yml").toPath()));
    }

    /**
     * more than one 4 MB read buffer: encrypted in several Base64 chunks, decrypted by the same chunks
     */
    @Test
    public void aFileLargerThanTheReadBufferDecryptsBack() throws Exception {
        // 2 × 4 MiB + 1000 = 8,389,608 bytes, so reading spans three buffers; seed 7 makes the
        // content repeatable.
        byte[] big = new byte[(4 << 20) * 2 + 1000];
        new Random(7).nextBytes(big);
        File plain = folder.newFile("big.bin");
        Files.write(plain.toPath(), big);

        ConfigUtil.encryptFile(plain.getPath(), "big_enc.bin");
        File encrypted = new File(folder.getRoot(), "big_enc.bin");
        ConfigUtil.decryptFile(encrypted.getPath(), "big_dec.bin");
        assertArrayEquals(big, Files.readAllBytes(new File(folder.getRoot(), "big_dec.bin").toPath()));
        // Decrypting from a stream must give the same bytes as decryptFile.
        try (InputStream in = new FileInputStream(encrypted)) {
            assertArrayEquals(big, ConfigUtil.decryptInputStream(in));
        }
    }

    @Test
    public void missingFileAndIllegalNamesAreRefused() throws Exception {
        String missing = new File(folder.getRoot(), "missing.yml").getPath();
        // The message names only the file, not its folder.
        assertEquals("[missing.yml] not exist or can't read.",
                assertThrows(RuntimeException.class, () -> ConfigUtil.encryptFile(missing, "x.yml")).getMessage());
        assertEquals("[missing.yml] not exist or can't read.",
                assertThrows(RuntimeException.class, () -> ConfigUtil.decryptFile(missing, "x.yml")).getMessage());
        String plain = folder.newFile("kms_client.yml").getPath();
        assertEquals("Illegal encrypted file name.",
                assertThrows(RuntimeException.class, () -> ConfigUtil.encryptFile(plain, " ")).getMessage());
        assertEquals("Illegal decrypted file name.",
                assertThrows(RuntimeException.class, () -> ConfigUtil.decryptFile(plain, "kms_client.yml")).getMessage());
    }
}
