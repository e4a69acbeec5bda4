package stub;

import com.ghca.kms.thrift.api.Algorithm;
import com.ghca.kms.thrift.api.ChallengeRequest;
import com.ghca.kms.thrift.api.DataKeyResponse;
import com.ghca.kms.thrift.api.DigestType;
import com.ghca.kms.thrift.api.KeyPairResponse;
import com.ghca.kms.thrift.api.KeySpec;
import com.ghca.kms.thrift.api.KeyUsage;
import com.ghca.kms.thrift.api.KmsApi;
import com.ghca.kms.thrift.api.KmsException;
import com.ghca.kms.thrift.api.Mode;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TIOStreamTransport;
import org.apache.thrift.transport.TSSLTransportFactory;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.layered.TFramedTransport;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jcajce.spec.SM2ParameterSpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;

/**
 * STAND-IN for the KMS server, which can't be had here: {@link KmsApi.Iface} with BouncyCastle, keys in memory.
 * It knows the one access key and secret key that it is started with, and makes that key's two default SM4
 * master keys (alias&lt;accessKey&gt;1, alias&lt;accessKey&gt;2) at start. A data key's ciphertext names its master key.
 * On 127.0.0.1 it serves, from the port given: plain framed TCP, TLS framed TCP, HTTP and HTTPS (POST on /kms/api).
 * <pre>
 * java -cp "target/classes:target/test-classes:target/lib/*" stub.KmsServer accessKey secretKey port keyStore password
 * </pre>
 */
public class KmsServer implements KmsApi.Iface
{
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String SEAL = "SM4/CBC/PKCS7Padding";

    static
    {
        if (Security.getProvider("BC") == null)
        {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private final String accessKey;
    private final String secretKey;
    /** SM4 master keys (byte[]) and SM2 key pairs (KeyPair) by id */
    private final Map<String, Object> keys = new ConcurrentHashMap<>();
    private final Set<String> challenges = ConcurrentHashMap.newKeySet();
    /** the ports in use: plain TCP, TLS TCP, HTTP, HTTPS */
    public final int[] ports = new int[4];
    private TServer[] servers;
    private HttpServer[] httpServers;

    public KmsServer(String accessKey, String secretKey)
    {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        keys.put("alias" + accessKey + "1", random(16));
        keys.put("alias" + accessKey + "2", random(16));
    }

    public static void main(String[] args) throws Exception
    {
        KmsServer server = new KmsServer(args[0], args[1]);
        server.start(Integer.parseInt(args[2]), args[3], args[4]);
        System.out.println("KMS stand-in on 127.0.0.1, plain/TLS/HTTP/HTTPS ports: " + Arrays.toString(server.ports));
    }

    /**
     * Serves the four transports on port, port + 1, port + 2 and port + 3, or on free ports where port is 0.
     */
    public void start(int port, String keyStore, String password) throws Exception
    {
        InetAddress host = InetAddress.getLoopbackAddress();
        TProcessor processor = new KmsApi.Processor<>(this);
        TSSLTransportFactory.TSSLTransportParameters params = new TSSLTransportFactory.TSSLTransportParameters();
        params.setKeyStore(keyStore, password);
        TServerSocket plain = new TServerSocket(new InetSocketAddress(host, port == 0 ? 0 : port));
        TServerSocket tls = TSSLTransportFactory.getServerSocket(port == 0 ? 0 : port + 1, 0, host, params);
        servers = new TServer[]{thriftServer(plain, processor), thriftServer(tls, processor)};
        ports[0] = plain.getServerSocket().getLocalPort();
        ports[1] = tls.getServerSocket().getLocalPort();

        HttpServer http = HttpServer.create(new InetSocketAddress(host, port == 0 ? 0 : port + 2), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(host, port == 0 ? 0 : port + 3), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keyStore, password)));
        httpServers = new HttpServer[]{http, https};
        for (HttpServer server : httpServers)
        {
            server.createContext("/kms/api", httpHandler(processor));
            server.start();
        }
        ports[2] = http.getAddress().getPort();
        ports[3] = https.getAddress().getPort();
        for (TServer server : servers)
        {
            Thread thread = new Thread(server::serve, "kms-stub");
            thread.setDaemon(true);
            thread.start();
        }
    }

    public void stop()
    {
        for (TServer server : servers)
        {
            server.stop();
        }
        for (HttpServer server : httpServers)
        {
            server.stop(0);
        }
    }

    private static TServer thriftServer(TServerTransport transport, TProcessor processor)
    {
        return new TThreadPoolServer(new TThreadPoolServer.Args(transport).processor(processor)
                .transportFactory(new TFramedTransport.Factory()));
    }

    private static SSLContext sslContext(String keyStore, String password) throws Exception
    {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore))
        {
            store.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** a Thrift call in the POST body, answered in the response body; the client names itself in the kid header */
    private static HttpHandler httpHandler(TProcessor processor)
    {
        return exchange -> {
            // Only the presence of a kid header is checked here; its value is not compared to
            // anything.
            if (exchange.getRequestHeaders().getFirst("kid") == null)
            {
                exchange.sendResponseHeaders(401, -1);
                exchange.close();
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody())
            {
                TProtocol protocol = new TBinaryProtocol(new TIOStreamTransport(in, out));
                processor.process(protocol, protocol);
            } catch (TException e)
            {
                throw new IOException(e);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/x-thrift");
            exchange.sendResponseHeaders(200, out.size());
            exchange.getResponseBody().write(out.toByteArray());
            exchange.close();
        };
    }

    private static byte[] random(int length)
    {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static KmsException error(Exception e)
    {
        return new KmsException(e.toString());
    }

    private static byte[] cipher(String transformation, int mode, Key key, byte[] iv, byte[] data) throws KmsException
    {
        try
        {
            Cipher cipher = Cipher.getInstance(transformation, "BC");
            if (iv == null)
            {
                cipher.init(mode, key, RANDOM);
            } else
            {
                cipher.init(mode, key, new IvParameterSpec(iv));
            }
            return cipher.doFinal(data);
        } catch (GeneralSecurityException | IllegalArgumentException e)
        {
            throw error(e);
        }
    }

    /** SM4/CBC under a master key, a random IV in front */
    private static byte[] seal(byte[] masterKey, byte[] data) throws KmsException
    {
        byte[] iv = random(16);
        byte[] sealed = cipher(SEAL, Cipher.ENCRYPT_MODE, new SecretKeySpec(masterKey, "SM4"), iv, data);
        return ByteBuffer.allocate(16 + sealed.length).put(iv).put(sealed).array();
    }

    private static byte[] open(byte[] masterKey, byte[] sealed) throws KmsException
    {
        if (sealed.length < 32)
        {
            throw new KmsException("ciphertext too short");
        }
        return cipher(SEAL, Cipher.DECRYPT_MODE, new SecretKeySpec(masterKey, "SM4"),
                Arrays.copyOf(sealed, 16), Arrays.copyOfRange(sealed, 16, sealed.length));
    }

    private <T> T key(String keyId, Class<T> type) throws KmsException
    {
        Object key = keyId == null ? null : keys.get(keyId);
        if (!type.isInstance(key))
        {
            throw new KmsException("no " + (type == KeyPair.class ? "SM2" : "SM4") + " key: " + keyId);
        }
        return type.cast(key);
    }

    private static KeyPair sm2KeyPair() throws KmsException
    {
        try
        {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "BC");
            generator.initialize(new ECGenParameterSpec("sm2p256v1"));
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e)
        {
            throw error(e);
        }
    }

    private static Signature sm3WithSm2(String userId) throws GeneralSecurityException
    {
        Signature signature = Signature.getInstance("SM3withSM2", "BC");
        if (userId != null)
        {
            signature.setParameter(new SM2ParameterSpec(userId.getBytes(StandardCharsets.UTF_8)));
        }
        return signature;
    }

    @Override
    public String getChallenge(ChallengeRequest request) throws KmsException
    {
        if (!accessKey.equals(request.getAccessKey()))
        {
            throw new KmsException("unknown access key");
        }
        String challenge = Hex.toHexString(random(16));
        challenges.add(challenge);
        return challenge;
    }

    @Override
    public String getToken(String accessKey, String challenge, String answer) throws KmsException
    {
        HMac mac = new HMac(new SM3Digest());
        mac.init(new KeyParameter(secretKey.getBytes(StandardCharsets.UTF_8)));
        byte[] data = challenge.getBytes(StandardCharsets.UTF_8);
        mac.update(data, 0, data.length);
        byte[] expected = new byte[mac.getMacSize()];
        mac.doFinal(expected, 0);
        if (!this.accessKey.equals(accessKey) || !challenges.remove(challenge) || !Hex.toHexString(expected).equals(answer))
        {
            throw new KmsException("authentication failed");
        }
        // The token is not stored, and no method of this stub takes a token, so later calls are
        // never checked against it.
        return Hex.toHexString(random(32));
    }

    @Override
    public DataKeyResponse generateDataKey(String keyId, int keyLength) throws KmsException
    {
        if (keyLength != 16 && keyLength != 24 && keyLength != 32)
        {
            throw new KmsException("key length must be 16, 24 or 32: " + keyLength);
        }
        byte[] plainKey = random(keyLength);
        byte[] id = keyId.getBytes(StandardCharsets.UTF_8);
        byte[] sealed = seal(key(keyId, byte[].class), plainKey);
        byte[] cipherKey = ByteBuffer.allocate(1 + id.length + sealed.length)
                .put((byte) id.length).put(id).put(sealed).array();
        return new DataKeyResponse(ByteBuffer.wrap(cipherKey), ByteBuffer.wrap(plainKey), keyId, UUID.randomUUID().toString());
    }

    @Override
    public DataKeyResponse decryptDataKey(ByteBuffer cipherKey) throws KmsException
    {
        byte[] bytes = TBaseHelper.byteBufferToByteArray(cipherKey);
        int idLength = bytes.length == 0 ? 0 : bytes[0] & 0xFF;
        if (bytes.length < 1 + idLength)
        {
            throw new KmsException("illegal data key ciphertext");
        }
        String keyId = new String(bytes, 1, idLength, StandardCharsets.UTF_8);
        byte[] plainKey = open(key(keyId, byte[].class), Arrays.copyOfRange(bytes, 1 + idLength, bytes.length));
        return new DataKeyResponse(ByteBuffer.wrap(bytes), ByteBuffer.wrap(plainKey), keyId, null);
    }

    @Override
    public ByteBuffer generateRandom(int length) throws KmsException
    {
        if (length <= 0)
        {
            throw new KmsException("length must be positive: " + length);
        }
        return ByteBuffer.wrap(random(length));
    }

    @Override
    public String createKey(KeyUsage usage) throws KmsException
    {
        // The usage argument is ignored here; every key this stub creates is an SM2 key pair.
        String keyId = UUID.randomUUID().toString();
        keys.put(keyId, sm2KeyPair());
        return keyId;
    }

    @Override
    public ByteBuffer getPublicKey(String keyId) throws KmsException
    {
        return ByteBuffer.wrap(key(keyId, KeyPair.class).getPublic().getEncoded());
    }

    @Override
    public void destroyKey(String keyId) throws KmsException
    {
        if (keyId == null || keys.remove(keyId) == null)
        {
            throw new KmsException("no key: " + keyId);
        }
    }

    @Override
    public String signWithPlain(String keyId, String userId, ByteBuffer message, Algorithm algorithm) throws KmsException
    {
        // The algorithm argument is ignored here; signing always uses SM3withSM2, with the user ID
        // applied only when it is not null.
        try
        {
            Signature signature = sm3WithSm2(userId);
            signature.initSign(key(keyId, KeyPair.class).getPrivate(), RANDOM);
            signature.update(TBaseHelper.byteBufferToByteArray(message));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException e)
        {
            throw error(e);
        }
    }

    @Override
    public boolean verifyWithPlain(String keyId, String userId, ByteBuffer message, Algorithm algorithm, String signature)
            throws KmsException
    {
        try
        {
            Signature verifier = sm3WithSm2(userId);
            verifier.initVerify(key(keyId, KeyPair.class).getPublic());
            verifier.update(TBaseHelper.byteBufferToByteArray(message));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (GeneralSecurityException | IllegalArgumentException e)
        {
            throw error(e);
        }
    }

    @Override
    public String signWithDigest(String keyId, ByteBuffer digest, DigestType digestType) throws KmsException
    {
        // The digest type is ignored here; the digest bytes go through signWithPlain as an
        // ordinary message, with no user ID set, so SM3withSM2 hashes them again.
        return signWithPlain(keyId, null, digest, Algorithm.SM2);
    }

    @Override
    public boolean verifyWithDigest(String keyId, ByteBuffer digest, DigestType digestType, String signature)
            throws KmsException
    {
        // The digest type is ignored here, as in signWithDigest; the digest is verified as a plain
        // message with no user ID set.
        return verifyWithPlain(keyId, null, digest, Algorithm.SM2, signature);
    }

    @Override
    public String encrypt(String keyId, Algorithm algorithm, ByteBuffer plaintext) throws KmsException
    {
        byte[] data = TBaseHelper.byteBufferToByteArray(plaintext);
        byte[] encrypted = algorithm == Algorithm.SM2
                ? cipher("SM2", Cipher.ENCRYPT_MODE, key(keyId, KeyPair.class).getPublic(), null, data)
                : seal(key(keyId, byte[].class), data);
        return Base64.getEncoder().encodeToString(encrypted);
    }

    @Override
    public ByteBuffer decrypt(String keyId, Algorithm algorithm, String ciphertext) throws KmsException
    {
        byte[] data;
        try
        {
            data = Base64.getDecoder().decode(ciphertext);
        } catch (IllegalArgumentException e)
        {
            throw error(e);
        }
        return ByteBuffer.wrap(algorithm == Algorithm.SM2
                ? cipher("SM2", Cipher.DECRYPT_MODE, key(keyId, KeyPair.class).getPrivate(), null, data)
                : open(key(keyId, byte[].class), data));
    }

    @Override
    public KeyPairResponse generateKeyPair(KeySpec spec) throws KmsException
    {
        // The key spec is ignored here; this stub always makes an SM2 pair on sm2p256v1 and
        // returns both keys Base64-encoded in their standard encoded forms.
        KeyPair pair = sm2KeyPair();
        return new KeyPairResponse(Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()),
                Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()));
    }

    private byte[] byDataKey(int mode, String data, String cipherKey, String iv, Mode cipherMode, String padding)
            throws KmsException
    {
        try
        {
            Base64.Decoder decoder = Base64.getDecoder();
            byte[] plainKey = decryptDataKey(ByteBuffer.wrap(decoder.decode(cipherKey))).getPlainKey();
            return cipher("SM4/" + cipherMode + "/" + padding, mode, new SecretKeySpec(plainKey, "SM4"),
                    decoder.decode(iv), decoder.decode(data));
        } catch (IllegalArgumentException | NullPointerException e)
        {
            throw error(e);
        }
    }

    @Override
    public String symmetricEncryptByDataKey(String plaintext, String cipherKey, String iv, Mode mode, String padding)
            throws KmsException
    {
        return Base64.getEncoder().encodeToString(byDataKey(Cipher.ENCRYPT_MODE, plaintext, cipherKey, iv, mode, padding));
    }

    @Override
    public String symmetricDecryptByDataKey(String cipherText, String cipherKey, Mode mode, String iv) throws KmsException
    {
        // The padding for decryption is fixed to NoPadding here; symmetricEncryptByDataKey is the
        // only one of the two methods that takes a padding argument.
        return Base64.getEncoder().encodeToString(byDataKey(Cipher.DECRYPT_MODE, cipherText, cipherKey, iv, mode, "NoPadding"));
    }
}
