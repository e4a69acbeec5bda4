/*
 * Sends a data-key round trip over the stub server's TLS port with useRsa false, using the PKCS12
 * store as key and trust store, then expects a KLGMJSSE provider to be registered.
 */
package com.zentafen.kms.sdk.ed;

import static org.junit.Assert.assertNotNull;

import java.security.Security;

import org.junit.Test;

public class TlsGmClientTest {

    @Test
    public void socketClientOverGmTls() throws Exception {
        StubKms.assertCallsWork(StubKms.TLS, "useTLS: true", "useRsa: false",
                "keyStorePath: " + StubKms.KEY_STORE, "keyStorePassword: changeit",
                "trustStorePath: " + StubKms.KEY_STORE, "trustStorePassword: changeit");
        assertNotNull(Security.getProvider("KLGMJSSE"));
    }
}
