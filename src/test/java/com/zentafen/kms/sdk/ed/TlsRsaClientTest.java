/*
 * Runs the same round trip over the stub server's TLS port as the GM test, but with useRsa true
 * and no provider check afterwards.
 */
package com.zentafen.kms.sdk.ed;

import org.junit.Test;

public class TlsRsaClientTest {

    @Test
    public void socketClientOverTlsWithRsa() throws Exception {
        StubKms.assertCallsWork(StubKms.TLS, "useTLS: true", "useRsa: true",
                "keyStorePath: " + StubKms.KEY_STORE, "keyStorePassword: changeit",
                "trustStorePath: " + StubKms.KEY_STORE, "trustStorePassword: changeit");
    }
}
