/*
 * Runs the shared stub-KMS call checks over HTTP with kid and contextPath set.
 */
package com.zentafen.kms.sdk.ed;

import org.junit.Test;

public class HttpClientTest {

    @Test
    public void httpClientWhenKidIsSetWithContextPath() throws Exception {
        StubKms.assertCallsWork(StubKms.HTTP, "kid: testKid", "contextPath: /kms/api");
    }
}
