package com.zentafen.kms.sdk.ed;

import org.junit.Test;

public class HttpsClientTest {

    /**
     * trust store and key store as the Initializer's bytes, the host name checked against the certificate
     */
    @Test
    public void httpsClientWithContextPath() throws Exception {
        StubKms.assertCallsWork(StubKms.HTTPS, "kid: testKid", "useTLS: true", "contextPath: /kms/api",
                "trustStorePassword: changeit", "keyStorePassword: changeit", "keyPassword: changeit");
    }
}
