/*
 * Encrypts and decrypts whole files with KmsCfb, writing the result beside the source file under a
 * new name. The encrypted format is a 16-byte random IV followed by the ciphertext. The ciphertext
 * is produced by reading the source in chunks of up to 4 MiB and passing each chunk to KmsCfb with
 * that IV. decryptFile reads the IV header back and runs the same chunked loop with
 * KmsCfb.decrypt.
 */
package com.zentafen.kms.sdk.ed;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * 国密文件加解密，SM4/CFB
 */
public class KmsFile {
    private static final String READ = "r";
    /**
     * Mode "rws" makes every write of content or metadata reach storage before it returns.
     */
    private static final String WRITE = "rws";
    /**
     * 4 << 20 is 4,194,304 bytes, the most read into one chunk.
     */
    private static final int READ_BUFFER_SIZE = 4 << 20;

    static void encryptFile(String source, String target) throws IOException, KmsSdkException {
        File file = new File(source);
        if (!file.exists() || !file.canRead())
            throw new RuntimeException("[" + file.getName() + "] not exist or can't read.");
        else if (null == target || target.trim().length() == 0 || file.getName().equals(target))
            throw new RuntimeException("Illegal encrypted file name.");
        else {
            String parent = file.getAbsoluteFile().getParentFile().getAbsolutePath();
            File newFile = new File(parent + File.separator + target);
            // Any existing target is deleted first, so a previous output is lost even if
            // encryption later fails.
            prepareNewFile(newFile);
            try (RandomAccessFile reader = new RandomAccessFile(file, READ); FileChannel srcChannel = reader.getChannel();
                 RandomAccessFile writer = new RandomAccessFile(newFile, WRITE); FileChannel dstChannel = writer.getChannel();) {
                // A fresh 16-byte IV is written first for each file and reused for every chunk of
                // that file.
                byte[] iv = KmsUtil.generateRandom(0x10);
                dstChannel.write(ByteBuffer.wrap(iv));
                ByteBuffer byteBuffer = ByteBuffer.allocateDirect(READ_BUFFER_SIZE);
                int len = 0;
                while ((len = srcChannel.read(byteBuffer)) != -1) {
                    if (len > 0) {
                        byte[] array = new byte[len];
                        // rewind is enough here instead of flip because exactly len bytes are
                        // copied starting from position zero.
                        byteBuffer.rewind();
                        byteBuffer.get(array);
                        // Each chunk goes to KmsCfb separately with the same IV, so decryption has
                        // to see the same chunk boundaries.
                        dstChannel.write(ByteBuffer.wrap(KmsCfb.encrypt(array, iv)));
                        byteBuffer.clear();
                    }
                }
            }
        }
    }

    /**
     * Recreates the output as an empty file, throwing a RuntimeException if the old file cannot be
     * deleted or the new one cannot be created.
     */
    private static void prepareNewFile(File file) throws IOException {
        if (file.exists()) {
            if (!file.delete())
                throw new RuntimeException("[" + file.getName() + "] already exist, but delete fail.");
        }
        if (!file.createNewFile())
            throw new RuntimeException("create [" + file.getName() + "] failure.");
    }

    static void decryptFile(String source, String target) throws IOException, KmsSdkException {
        File file = new File(source);
        if (!file.exists() || !file.canRead())
            throw new RuntimeException("[" + file.getName() + "] not exist or can't read.");
        else if (null == target || target.trim().length() == 0 || file.getName().equals(target))
            throw new RuntimeException("Illegal decrypted file name.");
        else {
            String parent = file.getAbsoluteFile().getParentFile().getAbsolutePath();
            File newFile = new File(parent + File.separator + target);
            prepareNewFile(newFile);
            try (RandomAccessFile reader = new RandomAccessFile(file, READ); FileChannel srcChannel = reader.getChannel();
                 RandomAccessFile writer = new RandomAccessFile(newFile, WRITE); FileChannel dstChannel = writer.getChannel();) {
                byte[] iv = new byte[0x10];
                ByteBuffer ivBuffer = ByteBuffer.allocateDirect(0x10);
                // Reading the header first means the chunk reads below start at the first
                // ciphertext byte and line up with the spans the encryptor read.
                srcChannel.read(ivBuffer);
                ivBuffer.rewind();
                ivBuffer.get(iv);
                ByteBuffer byteBuffer = ByteBuffer.allocateDirect(READ_BUFFER_SIZE);
                int len = 0;
                while ((len = srcChannel.read(byteBuffer)) != -1) {
                    if (len > 0) {
                        byte[] array = new byte[len];
                        byteBuffer.rewind();
                        byteBuffer.get(array);
                        dstChannel.write(ByteBuffer.wrap(KmsCfb.decrypt(array, iv)));
                        byteBuffer.clear();
                    }
                }
            }
        }
    }
}
