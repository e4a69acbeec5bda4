/*
 * Packs a 36-character hyphenated cmkId and a 16-byte IV into one 36-byte array, and unpacks it
 * again. Packing turns each pair of hex digits into one byte and each hyphen into '+' (43), giving
 * 20 bytes, and places the IV at offset 20. Unpacking recognises the packed form by a '+' at index
 * 13. Otherwise it treats the input as a plain cmkId paired with KmsGm.IV_NONE.
 */
package com.zentafen.kms.sdk.ed;

import org.bouncycastle.util.encoders.Hex;

public class CompressUtil
{
    static byte[] compressCmkIdAndIv(byte[] cmkId, byte[] iv) throws KmsSdkException
    {
        if (cmkId.length != 36)
        {
            throw new KmsSdkException("cmkId长度应为36，当前长度："+cmkId.length);
        }
        if (iv.length != 16) {
            throw new KmsSdkException("iv长度应为16，当前长度：" + iv.length);
        }

        byte[] result = new byte[36];
        int j = 0;
        for (int i = 0; i < cmkId.length; i++)
        {
            // Precondition: between hyphens the text holds hex digits in pairs, as in a UUID. For
            // "6cbc757f-…" this writes 0x6c, 0xbc, 0x75 and 0x7f, then 43.
            if (cmkId[i] == 45)
            {
                result[j] = 43;
                j++;
            } else
            {
                byte[] bytes = new byte[]{cmkId[i], cmkId[i + 1]};
                byte[] unhex = Hex.decode(new String(bytes));
                result[j] = unhex[0];
                j++;
                // Skips the second digit of the pair just consumed.
                i++;
            }
        }
        // The four hyphens and 32 hex digits fill indices 0 to 19, so the IV takes exactly the
        // remaining 16.
        System.arraycopy(iv, 0, result, 20, 16);
        return result;
    }

    static CmkIdAndIv uncompressCmkIdAndIv(byte[] bytes) throws KmsSdkException{
        if(bytes.length != 36){
            throw new KmsSdkException("cmkId和Iv压缩长度应为36，当前长度："+bytes.length);
        }
        byte[] cmkId = new byte[20];
        byte[] iv = new byte[16];
        System.arraycopy(bytes,0,cmkId,0,cmkId.length);
        System.arraycopy(bytes,cmkId.length,iv,0,iv.length);
        // In the packed form, the hex groups of 4, 2, 2 and 2 bytes put the fourth '+' at index
        // 13. A plain cmkId has '-' (45) at that index.
        boolean isCompress = bytes[13] == 43;
        if(!isCompress){
            // Not packed, so the whole 36 bytes are returned as the cmkId.
            return new CmkIdAndIv(bytes, KmsGm.IV_NONE);
        }else{
            byte[] uncompressed = new byte[36];
            int j = 0;
            for(byte b : cmkId){
                // 连字符只在 36 位 cmkId 的 8、13、18、23 位，其余 43 是数据字节
                if(b == 43 && (j == 8 || j == 13 || j == 18 || j == 23)){
                    uncompressed[j] = 45;
                    j++;
                }else{
                    // Each data byte becomes two hex characters, restoring the 32 digits of the
                    // cmkId.
                    byte[] result = Hex.encode(new byte[]{b});
                    uncompressed[j] = result[0];
                    j++;
                    uncompressed[j] = result[1];
                    j++;
                }
            }
            return new CmkIdAndIv(uncompressed, iv);
        }
    }

    /**
     * Mutable holder for the unpacked cmkId text and the IV. The arrays are stored as given.
     */
    static class CmkIdAndIv{
        private byte[] cmkId;

        private byte[] iv;

        public CmkIdAndIv(byte[] cmkId, byte[] iv) {
            this.cmkId = cmkId;
            this.iv = iv;
        }

        public byte[] getCmkId() {
            return cmkId;
        }

        public void setCmkId(byte[] cmkId) {
            this.cmkId = cmkId;
        }

        public byte[] getIv() {
            return iv;
        }

        public void setIv(byte[] iv) {
            this.iv = iv;
        }
    }

    /**
     * Round-trips a sample cmkId through pack and unpack, then prints the 36-byte packed length
     * and the restored values.
     */
    public static void main(String[] args) throws KmsSdkException{
        String id = "6cbc757f-c269-4509-a64b-0d9b5b29b4f9";
        byte[] compress = compressCmkIdAndIv(id.getBytes(), KmsGm.IV);
        System.out.println(compress.length);
        System.out.println(Hex.toHexString(compress));
        CmkIdAndIv cmkIdAndIv = uncompressCmkIdAndIv(compress);
        System.out.println(new String(cmkIdAndIv.getCmkId()));
        System.out.println(Hex.toHexString(cmkIdAndIv.getIv()));
    }
}
