/*
 * Encrypts and decrypts whole files, and decrypts an in-memory stream, by cutting the data into
 * chunks and passing each chunk through Sm4Util, which turns plaintext into Base64 ciphertext and
 * back. Encryption reads 4 MiB plaintext chunks, so each full chunk comes out as exactly
 * ENCODED_BUFFER_SIZE bytes of Base64. Both decryption paths cut their input at that same length,
 * so the chunk boundaries must line up for the data to decode. Output files are written next to
 * the source file, and any existing file with the output name is deleted first.
 */
package com.zentafen.kms.config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

public class ConfigUtil
{
    
    
    
    private static final String READ = "r";
    
    /**
     * Mode "rws" makes every write to the output file, both content and metadata, reach the
     * storage device synchronously.
     */
    private static final String WRITE = "rws";

    /**
     * Plaintext chunk size for encryption is 4 MiB. Its Base64 length is (4194304 + 2) / 3 * 4 =
     * 1398102 * 4 = 5592408 bytes, which is the chunk size used for decryption.
     */
    private static final int READ_BUFFER_SIZE = 4194304;

    /**
     * 一个读缓冲加密后的 Base64 长度，解密按此分块
     */
    private static final int ENCODED_BUFFER_SIZE = (READ_BUFFER_SIZE + 2) / 3 * 4;
    
    private ConfigUtil(){
        
    }

    
    /**
     * 加密文件
     * @param path    明文文件路径
     * @param newName  加密后文件名
     * @throws Exception {@link Exception}
     */
    public static void encryptFile(String path, String newName) throws Exception{
        File file = new File(path);
        if(!file.exists() ||  !file.canRead()){
            throw new RuntimeException("["+file.getName()+"] not exist or can't read.");
        }
        // Rejects a null or blank name and the source's own name. The output is created in the
        // same folder, so with the same name prepareNewFile would delete the source before it is
        // read.
        if(null == newName || newName.trim().length() == 0 || file.getName().equals(newName)){
            throw new RuntimeException("Illegal encrypted file name.");
        }
        // getAbsoluteFile is needed so that a bare relative path such as "a.yml" still has a
        // parent folder instead of null.
        String folder = file.getAbsoluteFile().getParentFile().getAbsolutePath();
        File newFile = new File(folder+ File.separator+newName);
        prepareNewFile(newFile);
        try (RandomAccessFile reader = new RandomAccessFile(file,READ);
             FileChannel fc = reader.getChannel();
             RandomAccessFile writer = new RandomAccessFile(newFile, WRITE);
             FileChannel fcw = writer.getChannel()){
            // Direct buffer for one plaintext chunk. Each read fills it from position 0 because
            // the buffer is cleared after every chunk.
            ByteBuffer inputBuffer = ByteBuffer.allocateDirect(READ_BUFFER_SIZE);
            int len = 0;
            while((len = fc.read(inputBuffer))!=-1){
                if(len > 0){
                    byte[] inputBytes = new byte[len];
                    // rewind moves back to position 0, so get copies exactly the len bytes just
                    // read. Each chunk is encrypted on its own, so a 10 MiB file read in full
                    // chunks becomes three Base64 blocks for 4, 4 and 2 MiB of plaintext.
                    inputBuffer.rewind();
                    inputBuffer.get(inputBytes);
                    byte[] bytes = Sm4Util.encrypt(inputBytes);
                    fcw.write(ByteBuffer.wrap(bytes));
                    inputBuffer.clear();
                }
            }
        }

    
    }
    
    /**
     * Leaves an empty file at the given path, deleting any existing file first. A failed delete or
     * create throws before anything is written.
     */
    private static void prepareNewFile(File newFile) throws IOException
    {
        if(newFile.exists()){
            if (!newFile.delete())
            {
                throw new RuntimeException("["+newFile.getName()+"] already exist, but delete fail.");
            }
        }
        if(!newFile.createNewFile()){
            throw new RuntimeException("create ["+newFile.getName()+"] failure.");
        }
    }


    /**
     * 解密文件
     * @param path    加密文件路径
     * @param newName  解密后文件名
     * @throws Exception {@link Exception}
     */
    public static void decryptFile(String path, String newName) throws Exception{
        File file = new File(path);
        if(!file.exists() ||  !file.canRead()){
            throw new RuntimeException("["+file.getName()+"] not exist or can't read.");
        }
        if(null == newName || newName.trim().length() == 0 || file.getName().equals(newName)){
            throw new RuntimeException("Illegal decrypted file name.");
        }
        String folder = file.getAbsoluteFile().getParentFile().getAbsolutePath();
        File newFile = new File(folder+ File.separator+newName);
        prepareNewFile(newFile);
        try (RandomAccessFile reader = new RandomAccessFile(file,READ);
             FileChannel fc = reader.getChannel();
             RandomAccessFile writer = new RandomAccessFile(newFile, WRITE);
             FileChannel fcw = writer.getChannel()){
            // Reads the Base64 in ENCODED_BUFFER_SIZE pieces so that each piece matches one
            // encrypted chunk. A shorter last piece is the encoding of the final, partial
            // plaintext chunk.
            ByteBuffer inputBuffer = ByteBuffer.allocateDirect(ENCODED_BUFFER_SIZE);
            int len = 0;
            while((len = fc.read(inputBuffer))!=-1){
                if(len > 0){
                    byte[] inputBytes = new byte[len];
                    inputBuffer.rewind();
                    inputBuffer.get(inputBytes);
                    byte[] bytes = Sm4Util.decrypt(inputBytes);
                    fcw.write(ByteBuffer.wrap(bytes));
                    inputBuffer.clear();
                }
            }
        }

    
    }


    /**
     * 解密输入流
     * @param inputStream {@link InputStream}
     * @return 明文 byte
     * @throws Exception {@link Exception}
     */
    public static byte[] decryptInputStream(InputStream inputStream) throws Exception{
        // The whole stream is loaded into memory before decrypting, so memory use grows with the
        // encrypted size. An empty stream yields an empty array because the loop never runs.
        byte[] buffer = toByteArray(inputStream);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (int i = 0; i < buffer.length; i += ENCODED_BUFFER_SIZE) {
            output.write(Sm4Util.decrypt(Arrays.copyOfRange(buffer, i, Math.min(buffer.length, i + ENCODED_BUFFER_SIZE))));
        }
        return output.toByteArray();

    }
    
    /**
     * Copies the stream into a byte array using 4096-byte reads until read returns -1. The stream
     * is not closed here.
     */
    private static byte[] toByteArray(InputStream input) throws IOException{
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
        }
        return output.toByteArray();
    }
    
    
}
