/*
 * Builds, validates and tears down Thrift KmsApi clients for a commons-pool2 pool, reading the
 * server address, TLS choice and key stores from KmsClientConfig. create picks one of three
 * transports: plain framed TCP, a TLS socket from TSSLTransportFactory wrapped in framing, or a
 * TLS socket from MyTSSLTransportFactory after the KLGMJSSE provider is registered. validateObject
 * sends a challenge request as a liveness probe. destroyObject closes the client's transports
 * before the pool drops it.
 */
package com.zentafen.kms.sdk.ed;

import com.ghca.kms.thrift.api.ChallengeRequest;
import com.ghca.kms.thrift.api.KmsApi;

import java.security.SecureRandom;
import java.security.Security;

import kl.ssl.gmvpn.crypto.impl.jcajce.JcaTlsCryptoProvider;
import kl.ssl.jsse.provider.KlGMJsseProvider;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.MyTSSLTransportFactory;
import org.apache.thrift.transport.TSSLTransportFactory;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.apache.thrift.transport.layered.TFramedTransport;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class KmsApiClientFactory extends BasePooledObjectFactory<KmsApi.Client>
{

    /**
     * Shared singleton configuration, read on every create and every validation.
     */
    private final KmsClientConfig kmsClientConfig;

    public KmsApiClientFactory()
    {
        this.kmsClientConfig = KmsClientConfig.getInstance();
    }

    @Override
    public KmsApi.Client create() throws TTransportException
    {
        // The address has the form "host:port", so "kms:9000" gives host "kms" and port 9000. A
        // missing port throws ArrayIndexOutOfBoundsException.
        String address = this.kmsClientConfig.getAddress();
        String ip = address.split(":")[0];
        int port = Integer.parseInt(address.split(":")[1]);
        TTransport transport;
        if (this.kmsClientConfig.useTLS())
        {
            if(this.kmsClientConfig.useRsa())
            {
                transport = getSecureSocketRsa(ip, port);  // TSSLTransportFactory 已连接, 不需要open
            }
            else
            {
                transport = getSecureSocket(ip, port);  // 已经初始化了socket, 不需要open
            }
        }
        else
        {
            // 使用明文协议
            transport = getPlainSocket(ip, port);
            // Only the plain transport needs open here, because both TLS factories return sockets
            // that are already connected.
            transport.open();
        }

        // Strict read and strict write make the protocol send, and require, the versioned message
        // header.
        TProtocol protocol = new TBinaryProtocol(transport, true, true);
        return new KmsApi.Client(protocol);
    }

    /**
     * 获取使用明文传输协议的socket
     *
     * @param host ip
     * @param port port
     * @return 如上
     */
    private TTransport getPlainSocket(String host, int port) throws TTransportException
    {
        // Framed transport over a TCP socket with a 60000 ms timeout, not yet connected.
        return new TFramedTransport(new TSocket(host, port, 60000));
    }

    /**
     * 使用安全套接字
     *
     * @param host ip
     * @param port port
     * @return 如上
     */
    private TTransport getSecureSocket(String host, int port) throws TTransportException
    {
        // Provider setup runs only until KLGMJSSE is registered, so later calls skip it.
        if (Security.getProvider("KLGMJSSE") == null)
        {
            //移除并重新加入bc包
            Security.removeProvider("BC");
            // Reinserting BC at position 1 gives it first priority among the installed providers.
            Security.insertProviderAt(new BouncyCastleProvider(), 1);

            //加入kl的provider
            JcaTlsCryptoProvider cryptoProvider = new JcaTlsCryptoProvider();
            // The TLS crypto layer takes its primitives from Bouncy Castle and its randomness from
            // a new SecureRandom.
            cryptoProvider.setProvider(new BouncyCastleProvider());
            cryptoProvider.create(new SecureRandom());
            Security.addProvider(new KlGMJsseProvider(cryptoProvider));
        }

        MyTSSLTransportFactory.TSSLTransportParameters params =
                new MyTSSLTransportFactory.TSSLTransportParameters();

        params.setKeyStore(kmsClientConfig.getKeyStorePath(), kmsClientConfig.getKeyStorePassword());
        params.setTrustStore(kmsClientConfig.getTrustStorePath(), kmsClientConfig.getTrustStorePassword());
        // Returns the socket without the framed wrapper that the RSA path adds.
        return MyTSSLTransportFactory.getClientSocket(host, port, 60000, params);
    }

    private TTransport getSecureSocketRsa(String host, int port) throws TTransportException
    {
        TSSLTransportFactory.TSSLTransportParameters params =
                new TSSLTransportFactory.TSSLTransportParameters();

        params.setKeyStore(kmsClientConfig.getKeyStorePath(), kmsClientConfig.getKeyStorePassword());
        params.setTrustStore(kmsClientConfig.getTrustStorePath(), kmsClientConfig.getTrustStorePassword());
        TTransport transport = TSSLTransportFactory.getClientSocket(host, port, 60000, params);

        // Framing is added on top of the connected TLS socket, as on the plain path.
        return new TFramedTransport(transport);
    }
    /**
     * 使用默认的DefaultPooledObject包装对象。
     *
     * @param kmsApiClient object to wrap
     * @return DefaultPooledObject
     */
    @Override
    public PooledObject<KmsApi.Client> wrap(KmsApi.Client kmsApiClient)
    {
        return new DefaultPooledObject<>(kmsApiClient);
    }

    /**
     * 验证可用性。发送challenge请求，如果正常返回，则说明连接可用。
     *
     * @param pooledObject the wrapped object to be validated
     * @return 连接是否可用
     */
    @Override
    public boolean validateObject(PooledObject<KmsApi.Client> pooledObject)
    {
        try
        {
            ChallengeRequest request = new ChallengeRequest();
            request.setAccessKey(kmsClientConfig.getAccessKey());
            KmsApi.Client client = pooledObject.getObject();
            // Locks the client so the probe's request and response do not interleave with another
            // call on the same client.
            synchronized (client)
            {
                client.getChallenge(request);
            }
        } catch (TException e)
        {
            // Only Thrift errors mark the client unusable. Runtime exceptions propagate to the
            // pool.
            return false;
        }
        return true;
    }

    /**
     * 释放资源
     *
     * @param pooledObject 要销毁的包装对象
     * @throws Exception {@link Exception}
     */
    @Override
    public void destroyObject(PooledObject<KmsApi.Client> pooledObject) throws Exception
    {
        try
        {
            // The input and output transports are closed in separate guarded blocks, so a failure
            // on one still lets the other close. The isOpen check avoids closing the same
            // transport twice when both protocols share it.
            TTransport inputTransport = pooledObject.getObject().getInputProtocol().getTransport();
            if (null != inputTransport && inputTransport.isOpen())
            {
                inputTransport.close();
            }
        } catch (Exception ignored)
        {

        }
        try
        {
            TTransport outputTransport = pooledObject.getObject().getOutputProtocol().getTransport();
            if (null != outputTransport && outputTransport.isOpen())
            {
                outputTransport.close();
            }

        } catch (Exception ignored)
        {

        }
        super.destroyObject(pooledObject);

    }
}
