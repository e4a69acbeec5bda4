/*
 * Walks through the main client calls against the KMS set up in kms_client.yml. It makes a data
 * key and opens its ciphertext again, then encrypts and decrypts the text with the default
 * symmetric key, then creates an SM2 key to sign the text and verify the signature. Each step
 * prints its result, so the two plain keys and the decrypted text can be compared by eye.
 */
import com.ghca.kms.thrift.api.Algorithm;
import com.zentafen.kms.sdk.ed.ClientBuilder;
import com.zentafen.kms.sdk.ed.DataKey;
import com.zentafen.kms.sdk.ed.KmsClient;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The SDK's example: loads kms_client.yml (class path, else the working folder) and makes a few calls.
 * Run from this folder: java -cp "../target/classes:../target/lib/*" KmsExample.java [text]
 */
public class KmsExample
{
    public static void main(String[] args) throws Exception
    {
        // The first argument, if given, is the text; otherwise a fixed greeting is used.
        String text = args.length > 0 ? args[0] : "hello, KMS";
        byte[] message = text.getBytes(StandardCharsets.UTF_8);
        KmsClient client = ClientBuilder.getInstance();

        DataKey dataKey = client.generateDataKey();
        // Sending back the new key's ciphertext must give the same plain key, which the next print
        // shows side by side.
        DataKey opened = client.getDataKey(dataKey.getCiphertext());
        System.out.println("data key:  " + dataKey.getCiphertext());
        System.out.println("plain key: " + Base64.getEncoder().encodeToString(dataKey.getPlainKey())
                + ", opened: " + Base64.getEncoder().encodeToString(opened.getPlainKey()));

        String ciphertext = client.encrypt(text);
        System.out.println("encrypt:   " + ciphertext);
        // false selects SM4 with the configured CBC key, the key encrypt(text) used.
        System.out.println("decrypt:   " + new String(client.decrypt(ciphertext, false), StandardCharsets.UTF_8));

        String keyId = client.createKeyForSignVerify();
        // verifyWithPlain must get the same user ID string, because SM2 signing binds the ID into
        // the signature.
        String signature = client.signWithPlain(keyId, "1234567812345678", message, Algorithm.SM2);
        System.out.println("sign:      " + signature);
        System.out.println("verify:    " + client.verifyWithPlain(keyId, "1234567812345678", message, Algorithm.SM2, signature));
    }
}
