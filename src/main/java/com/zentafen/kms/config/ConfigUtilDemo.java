package com.zentafen.kms.config;

public class ConfigUtilDemo
{
    /**
     * 文件加密: java -classpath . com.zentafen.kms.config.ConfigUtilDemo encrypt filePath encryptedFileName
     * 文件解密: java -classpath . com.zentafen.kms.config.ConfigUtilDemo decrypt filePath decryptedFileName
     * @param args 参数
     * @throws Exception {@link Exception}
     */
    public static void main(String[] args) throws Exception
    {
        String action = args[0];
        String filePath = args[1];
        String newName = args[2];
        if("encrypt".equals(action)){
            ConfigUtil.encryptFile(filePath, newName);
        }else if("decrypt".equals(action)){
            ConfigUtil.decryptFile(filePath, newName);
        }
    }

    public static void fileEncryptTest() throws Exception{
        ConfigUtil.encryptFile("D:/kms_client.yml", "kms_client_密文.yml");
    }

    public static void fileDecryptTest() throws Exception{
        ConfigUtil.decryptFile("D:/kms_client_密文.yml", "kms_client_解密.yml");
    }
}
