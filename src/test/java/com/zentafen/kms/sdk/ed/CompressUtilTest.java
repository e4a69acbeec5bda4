/*
 * Checks how CompressUtil packs a 36-character key id together with a 16-byte IV, how it unpacks
 * them, and which lengths it refuses.
 */
package com.zentafen.kms.sdk.ed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class CompressUtilTest {
    /**
     * 36 ASCII bytes in the hex-and-hyphen id form.
     */
    private static final byte[] CMK_ID = "6cbc757f-c269-4509-a64b-0d9b5b29b4f9".getBytes();
    private static final byte[] IV = Hex.decode("000102030405060708090a0b0c0d0e0f");

    @Test
    public void cmkIdAndIvCompressInto36BytesAndBack() throws Exception {
        byte[] compressed = CompressUtil.compressCmkIdAndIv(CMK_ID, IV);
        // The expected bytes show the 32 hex digits packed two per byte, with each of the four
        // hyphens kept as byte 2b. That makes 16 + 4 = 20 bytes, followed by the 16 IV bytes, 36
        // in all.
        assertEquals("6cbc757f2bc2692b45092ba64b2b0d9b5b29b4f9000102030405060708090a0b0c0d0e0f", Hex.toHexString(compressed));
        CompressUtil.CmkIdAndIv uncompressed = CompressUtil.uncompressCmkIdAndIv(compressed);
        assertArrayEquals(CMK_ID, uncompressed.getCmkId());
        assertArrayEquals(IV, uncompressed.getIv());

        byte[] plusInData = "2bbc757f-c269-4509-a64b-0d9b5b29b4f9".getBytes();
        // An id whose first two digits are 2b, the byte that stands for a hyphen, must still
        // unpack to the same text.
        assertArrayEquals(plusInData, CompressUtil.uncompressCmkIdAndIv(CompressUtil.compressCmkIdAndIv(plusInData, IV)).getCmkId());
    }

    @Test
    public void wrongLengthsAreRefusedAndAnUncompressedIdKeepsNoIv() throws Exception {
        assertThrows(KmsSdkException.class, () -> CompressUtil.compressCmkIdAndIv(new byte[35], IV));
        assertThrows(KmsSdkException.class, () -> CompressUtil.compressCmkIdAndIv(CMK_ID, new byte[8]));
        // A 20-byte input, the size of the packed id without its IV, is refused.
        assertThrows(KmsSdkException.class, () -> CompressUtil.uncompressCmkIdAndIv(new byte[20]));
        // Passing the plain 36-character id returns it unchanged with an empty IV.
        CompressUtil.CmkIdAndIv plain = CompressUtil.uncompressCmkIdAndIv(CMK_ID);
        assertArrayEquals(CMK_ID, plain.getCmkId());
        assertEquals(0, plain.getIv().length);
    }
}
