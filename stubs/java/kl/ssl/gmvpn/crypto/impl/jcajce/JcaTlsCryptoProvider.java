package kl.ssl.gmvpn.crypto.impl.jcajce;

import java.security.Provider;
import java.security.SecureRandom;

/**
 * STAND-IN for the GM TLS provider's crypto provider, which no registry serves:
 * it only holds the JCA provider and the random that the SDK hands it.
 */
public class JcaTlsCryptoProvider
{
    private Provider provider;
    private SecureRandom random;

    public JcaTlsCryptoProvider setProvider(Provider provider)
    {
        this.provider = provider;
        return this;
    }

    public JcaTlsCryptoProvider create(SecureRandom random)
    {
        this.random = random;
        return this;
    }
}
