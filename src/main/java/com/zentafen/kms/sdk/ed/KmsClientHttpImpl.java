/*
 * Connects to the KMS Thrift service over HTTP or HTTPS, sharing one KmsApi.Client and one
 * THttpClient transport across all callers instead of pooling Thrift clients. The constructor
 * builds the endpoint URL from KmsClientConfig and hands the transport an Apache HttpClient backed
 * by a pooled connection manager. It then attaches the kid header and opens the transport. TLS
 * material for that pool comes either from byte arrays held by the config initializer or from
 * keystore files on disk, never both. Borrowing returns the shared client, and returning or
 * closing it closes the shared transport.
 */
package com.zentafen.kms.sdk.ed;

import com.ghca.kms.thrift.api.KmsApi;
import com.ghca.kms.thrift.api.KmsException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;

import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultClientConnectionReuseStrategy;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.PrivateKeyStrategy;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.ssl.TrustStrategy;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.THttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * KMS 客户端，HTTP 方式。
 * KMS Client over HTTP
 *
 * @see AbstractKmsClient
 */
public class KmsClientHttpImpl extends AbstractKmsClient {
    private static final Logger logger = LoggerFactory.getLogger(KmsClientHttpImpl.class);
    /**
     * http 协议
     * http protocol
     */
    private final String protocol_http = "http";
    /**
     * https 协议
     * https protocol
     */
    private final String protocol_https = "https";
    /**
     * KMS Api Client
     */
    private final KmsApi.Client kmsApiClient;
    /**
     * kms client config
     */
    private final KmsClientConfig kmsClientConfig = KmsClientConfig.getInstance();
    /**
     * Thrift Http Client
     */
    private THttpClient tHttpClient;

    /**
     * The endpoint joins the scheme, "://", the configured address and the context path with no
     * separator added, so the context path needs its own leading slash if one is wanted.
     */
    KmsClientHttpImpl() throws KmsException {
        String address = kmsClientConfig.getAddress();
        String contextPath = this.kmsClientConfig.getContextPath();
        try {
            if (kmsClientConfig.useTLS())
                tHttpClient = new THttpClient(protocol_https + "://" + address + contextPath, buildHttpClient());
            else
                tHttpClient = new THttpClient(protocol_http + "://" + address + contextPath, buildHttpClient());
        } catch (Exception e) {
            logger.error("new THttpClient error", e);
            // Only the message survives in the KmsException; the full stack trace goes to the
            // error log.
            throw new KmsException(e.getMessage());
        }
        // Custom headers set on the transport go out with every request it makes, so every call
        // carries the configured kid.
        tHttpClient.setCustomHeader("kid", kmsClientConfig.getKcspKid());
        this.kmsApiClient = new KmsApi.Client(new TBinaryProtocol(tHttpClient));
        // The transport is opened once here, and later calls reuse it until closeKmsClient closes
        // it.
        this.tHttpClient.open();
    }

    @Override
    protected KmsApi.Client getKmsApiClient() {
        // Every caller gets this same instance, so concurrent callers share one transport.
        return this.kmsApiClient;
    }

    @Override
    public KmsApi.Client getApiClient() throws KmsException {
        return this.kmsApiClient;
    }

    @Override
    protected void returnKmsApiClient(KmsApi.Client kmsApiClient) {
        try {
            // Returning a client closes the shared transport rather than recycling anything, and a
            // KmsException is printed and swallowed so callers never see it.
            this.closeKmsClient(kmsApiClient);
        } catch (KmsException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void closeKmsClient(KmsApi.Client kmsApiClient) throws KmsException {
        // The argument is only checked for null, so any non-null client closes the single shared
        // transport.
        if (kmsApiClient != null)
            this.tHttpClient.close();
    }

    private CloseableHttpClient buildHttpClient() throws Exception {
        // Marking the connection manager shared means closing this HttpClient leaves the pool and
        // its connections open.
        return HttpClients.custom()
                .setConnectionManager(this.poolingHttpClientConnectionManager())
                .setConnectionReuseStrategy(new DefaultClientConnectionReuseStrategy())
                .setConnectionManagerShared(true)
                .build();
    }

    private PoolingHttpClientConnectionManager poolingHttpClientConnectionManager() throws Exception {

        SSLConnectionSocketFactory sslConnectionSocketFactory;
        Registry<ConnectionSocketFactory> registry;

        /*证书存储文件地址 Addresses of the certificate store files*/
        final String trustStorePath = this.kmsClientConfig.getTrustStorePath();
        final String keyStorePath = this.kmsClientConfig.getKeyStorePath();

        /*密码信息，无密码时为 null Password information, null if there is no password*/
        char[] trustStorePassword = this.toNullableCharArray(this.kmsClientConfig.getTrustStorePassword());

        SSLContextBuilder sslContextBuilder = SSLContexts.custom();

        /*加载信任证书，未配置时使用系统默认信任证书 Load trusted certificate, use the platform default if none is configured*/
        if (KmsClientConfigInitializer.isInitialized()) {
            // Once the initializer is set up, its in-memory trust store takes precedence and the
            // configured path is ignored, even when the bytes are empty.
            byte[] trustStoreByte = this.kmsClientConfig.getInitializer().getTrustStore();
            if (null != trustStoreByte && trustStoreByte.length != 0)
                sslContextBuilder = this.loadTrustMaterial(new ByteArrayInputStream(trustStoreByte), sslContextBuilder, trustStorePassword, null);
        } else if (null != trustStorePath && !"".equals(trustStorePath))
            sslContextBuilder = sslContextBuilder.loadTrustMaterial(new File(trustStorePath), trustStorePassword);

        //加载私钥证书 Load private key certificate
        char[] keyStorePassword = this.toNullableCharArray(this.kmsClientConfig.getKeyStorePassword());
        // The store password opens the key store and the key password unlocks the private key
        // inside it, so the two may differ.
        char[] keyPassword = this.toNullableCharArray(this.kmsClientConfig.getKeyPassword());
        // The key store follows the same precedence as the trust store; with neither bytes nor a
        // path, no key material is loaded and no client certificate is offered.
        if (KmsClientConfigInitializer.isInitialized()) {
            byte[] keyStoreByte = this.kmsClientConfig.getInitializer().getKeyStore();
            if (null != keyStoreByte && keyStoreByte.length != 0)
                sslContextBuilder = this.loadKeyMaterial(new ByteArrayInputStream(keyStoreByte), sslContextBuilder, keyStorePassword, keyPassword, null);

        } else if (null != keyStorePath && !"".equals(keyStorePath))
            sslContextBuilder = sslContextBuilder.loadKeyMaterial(new File(keyStorePath), keyStorePassword, keyPassword);

        // The SSL context is fixed when the pool is built, so changed certificates only take
        // effect in a new client instance.
        SSLContext sslContext = sslContextBuilder.build();
        // The default hostname verifier rejects a server whose certificate does not match the host
        // in the URL.
        sslConnectionSocketFactory = new SSLConnectionSocketFactory(sslContext, SSLConnectionSocketFactory.getDefaultHostnameVerifier());

        // Both schemes are registered whatever useTLS says, and the scheme in the URL selects the
        // factory.
        registry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register(protocol_http, PlainConnectionSocketFactory.getSocketFactory())
                .register(protocol_https, sslConnectionSocketFactory)
                .build();

        PoolingHttpClientConnectionManager poolingHttpClientConnectionManager = new PoolingHttpClientConnectionManager(registry);

        // 最大链接数 Maximum number of links
        poolingHttpClientConnectionManager.setMaxTotal(this.kmsClientConfig.getPooling().getMaxTotal());
        // A pooled connection left idle for longer than the validate period, in milliseconds, is
        // checked before it is reused.
        poolingHttpClientConnectionManager.setValidateAfterInactivity(this.kmsClientConfig.getPooling().getValidatePeriod());
        return poolingHttpClientConnectionManager;
    }

    public SSLContextBuilder loadKeyMaterial(
            ByteArrayInputStream byteArrayInputStream,
            SSLContextBuilder sslContextBuilder,
            char[] storePassword, char[] keyPassword,
            PrivateKeyStrategy privateKeyStrategy)
            throws NoSuchAlgorithmException, KeyStoreException,
            UnrecoverableKeyException, CertificateException, IOException {
        // The bytes are parsed as the JVM's default key store type, so they must be in that
        // format.
        final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try {
            keyStore.load(byteArrayInputStream, storePassword);
        } finally {
            // The stream is closed even when parsing fails, before the exception propagates.
            byteArrayInputStream.close();
        }
        // With a null strategy the builder chooses the private key alias itself.
        return sslContextBuilder.loadKeyMaterial(keyStore, keyPassword, privateKeyStrategy);
    }

    public SSLContextBuilder loadTrustMaterial(
            ByteArrayInputStream byteArrayInputStream,
            SSLContextBuilder sslContextBuilder,
            char[] storePassword, TrustStrategy trustStrategy)
            throws NoSuchAlgorithmException, KeyStoreException,
            CertificateException, IOException {
        final KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try {
            trustStore.load(byteArrayInputStream, storePassword);
        } finally {
            byteArrayInputStream.close();
        }
        // A null trust strategy leaves certificate checking to the standard trust manager built
        // from this store.
        return sslContextBuilder.loadTrustMaterial(trustStore, trustStrategy);
    }

    /**
     * 将字符串 {@code password} 转换为 char[]，无密码时为 null。
     * Converts string {@code password} to char[], null when there is no password.
     *
     * @param password password
     * @return password to char[], null if no password
     */
    private char[] toNullableCharArray(String password) {

        // Only null maps to null; an empty string yields an empty array.
        if (null != password) {
            return password.toCharArray();
        }
        return null;
    }

}
