/*
 * Hands out a shared KmsClient. It returns the socket-based client by default, or a new HTTP-based
 * client whenever the configuration has a non-empty kcspKid.
 */
package com.zentafen.kms.sdk.ed;

import com.ghca.kms.thrift.api.KmsException;

public class ClientBuilder
{
    private static final KmsClientConfig KMS_CLIENT_CONFIG = KmsClientConfig.getInstance();
    private static KmsClient kmsClient = new KmsClientSocketImpl();

    ClientBuilder(){
    }

    public static KmsClient getInstance() throws KmsException
    {
        // The replacement is stored in the static field, so once this happens the socket client is
        // no longer returned.
        if (KMS_CLIENT_CONFIG.getKcspKid() != null && !"".equals(KMS_CLIENT_CONFIG.getKcspKid())) {
            kmsClient = new KmsClientHttpImpl();
        }
        return kmsClient;
    }
}
