/*
 * Opens a client TLS connection for Thrift using the KLGMJSSE provider's SSLContext. Key and trust
 * managers come from keystore files named in the parameters, and one timeout covers both the
 * connect and later reads. The connected socket is wrapped as a framed TSocket transport. Every
 * failure along the way, from a missing file to a refused connection, is reported as a
 * TTransportException of type NOT_OPEN naming host and port, with the original exception as its
 * cause.
 */
package org.apache.thrift.transport;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.thrift.transport.layered.TFramedTransport;

/**
 * 国密 TLS 的 socket 工厂，同 {@link TSSLTransportFactory}，SSLContext 取自 KLGMJSSE provider。
 */
public class MyTSSLTransportFactory
{
    /**
     * The provider must already be registered; otherwise SSLContext.getInstance throws and the
     * connection is reported as not open.
     */
    private static final String PROVIDER = "KLGMJSSE";

    /**
     * 参数同 {@link TSSLTransportFactory.TSSLTransportParameters}
     */
    public static class TSSLTransportParameters extends TSSLTransportFactory.TSSLTransportParameters
    {
    }

    /**
     * 获取已连接的国密 TLS socket
     *
     * @param host    ip
     * @param port    port
     * @param timeout 连接与读超时，毫秒
     * @param params  密钥库与信任库
     * @return 已连接的帧传输
     * @throws TTransportException 连接失败
     */
    public static TTransport getClientSocket(String host, int port, int timeout, TSSLTransportParameters params)
            throws TTransportException
    {
        try
        {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(params.keyManagerType);
            // keyPass unlocks both the key store file and the private keys inside it.
            kmf.init(loadStore(params.keyStore, params.keyStoreType, params.keyPass), params.keyPass.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(params.trustManagerType);
            tmf.init(loadStore(params.trustStore, params.trustStoreType, params.trustPass));
            SSLContext context = SSLContext.getInstance(params.protocol, PROVIDER);
            // A null SecureRandom lets the context choose its default source.
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket();
            socket.setSoTimeout(timeout);
            socket.connect(new InetSocketAddress(host, port), timeout);
            // Framing means the server must also use a framed transport.
            return new TFramedTransport(new TSocket(socket));
        } catch (Exception e)
        {
            throw new TTransportException(TTransportException.NOT_OPEN,
                    "Could not connect to " + host + " on port " + port, e);
        }
    }

    private static KeyStore loadStore(String path, String type, String password) throws Exception
    {
        KeyStore store = KeyStore.getInstance(type);
        try (InputStream in = new FileInputStream(path))
        {
            // A null password loads the store without checking its integrity.
            store.load(in, password == null ? null : password.toCharArray());
        }
        return store;
    }
}
