/*
 * Checks that KmsClientConfig loads an encrypted kms_client.yml from the working folder and
 * derives the two key ids from the access key. It also checks that the pooling setters refuse
 * values that are too small.
 */
package com.zentafen.kms.sdk.ed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.zentafen.kms.config.ConfigUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KmsClientConfigTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * kms_client.yml in the working folder, encrypted by ConfigUtil, as users load it
     */
    @Test
    public void loadsAnEncryptedYmlFromTheWorkingFolder() throws Exception {
        File plain = folder.newFile("plain.yml");
        Files.write(plain.toPath(), ("address: 127.0.0.1:9090\naccessKey: ak\nsecretKey: sk\nlocal: false\n"
                + "pooling:\n  maxTotal: 4\n").getBytes("UTF-8"));
        // ConfigUtil writes the encrypted file beside plain.yml, under the name the loader looks
        // for.
        ConfigUtil.encryptFile(plain.getPath(), "kms_client.yml");
        // Points the working folder at the temporary folder for the rest of this JVM, not only for
        // this test.
        System.setProperty("user.dir", folder.getRoot().getPath());

        KmsClientConfig config = KmsClientConfig.getInstance();
        assertEquals("127.0.0.1:9090", config.getAddress());
        assertEquals("sk", config.getSecretKey());
        assertFalse(config.getLocal());
        assertEquals(4, config.getPooling().getMaxTotal());
        // Both ids are "alias", then the access key, then 1 for CBC or 2 for CRT.
        assertEquals("aliasak1", config.getCbcKeyId());
        assertEquals("aliasak2", config.getCrtKeyId());
    }

    @Test
    public void poolingSettersRefuseTooSmallValues() {
        KmsClientConfig.Pooling pooling = new KmsClientConfig.Pooling();
        // Each setter refuses the value 1 with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> pooling.setMaxTotal(1));
        assertThrows(IllegalArgumentException.class, () -> pooling.setMinIdle(1));
        assertThrows(IllegalArgumentException.class, () -> pooling.setValidatePeriod(1));
    }
}
