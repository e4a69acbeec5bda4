package kl.ssl.jsse.provider;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.Provider;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import kl.ssl.gmvpn.crypto.impl.jcajce.JcaTlsCryptoProvider;

/**
 * STAND-IN for the KLGMJSSE GM TLS provider, which no registry serves: a provider named
 * KLGMJSSE whose SSLContext "TLS" speaks ordinary TLS through the JDK's SunJSSE.
 */
public class KlGMJsseProvider extends Provider
{
    /**
     * The crypto provider argument is neither kept nor used here; every context this provider
     * makes gets its crypto from SunJSSE.
     */
    public KlGMJsseProvider(JcaTlsCryptoProvider cryptoProvider)
    {
        super("KLGMJSSE", 1.0, "stand-in: ordinary TLS through SunJSSE");
        put("SSLContext.TLS", Context.class.getName());
    }

    /**
     * SSLContext that hands every call on to SunJSSE's TLS context
     */
    public static class Context extends SSLContextSpi
    {
        private final SSLContext tls;

        public Context() throws GeneralSecurityException
        {
            this.tls = SSLContext.getInstance("TLS", "SunJSSE");
        }

        @Override
        protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random) throws KeyManagementException
        {
            tls.init(km, tm, random);
        }

        @Override
        protected SSLSocketFactory engineGetSocketFactory()
        {
            return tls.getSocketFactory();
        }

        @Override
        protected SSLServerSocketFactory engineGetServerSocketFactory()
        {
            return tls.getServerSocketFactory();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine()
        {
            return tls.createSSLEngine();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine(String host, int port)
        {
            return tls.createSSLEngine(host, port);
        }

        @Override
        protected SSLSessionContext engineGetServerSessionContext()
        {
            return tls.getServerSessionContext();
        }

        @Override
        protected SSLSessionContext engineGetClientSessionContext()
        {
            return tls.getClientSessionContext();
        }
    }
}
