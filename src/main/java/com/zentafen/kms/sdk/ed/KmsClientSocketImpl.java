/*
 * Talks to the KMS over Thrift sockets by borrowing KmsApi.Client instances from a commons-pool2
 * pool sized from KmsClientConfig. Clients are acquired per call and released back, and a JVM
 * shutdown hook closes the pool.
 */
package com.zentafen.kms.sdk.ed;

import com.ghca.kms.thrift.api.KmsApi;

import java.time.Duration;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.apache.thrift.TException;

/**
 * socket方式kms client
 */
public class KmsClientSocketImpl extends AbstractKmsClient {

    /**
     * KMS Api Client Pool
     */
    private final KmsApiClientPool kmsApiClientPool;

    protected KmsClientSocketImpl() {
        GenericObjectPoolConfig<KmsApi.Client> config = new GenericObjectPoolConfig<>();
        final KmsClientConfig kmsClientConfig = KmsClientConfig.getInstance();
        config.setMaxTotal(kmsClientConfig.getPooling().getMaxTotal());
        // Idle capacity is half the total, rounded down, so a max total of 9 keeps at most 4 idle
        // clients.
        config.setMaxIdle(kmsClientConfig.getPooling().getMaxTotal() / 2);
        config.setMinIdle(kmsClientConfig.getPooling().getMinIdle());
        config.setTestWhileIdle(kmsClientConfig.getPooling().getTestWhileIdle());
        config.setTestOnBorrow(kmsClientConfig.getPooling().getTestOnBorrow());
        config.setTestOnReturn(kmsClientConfig.getPooling().getTestOnReturn());
        // One validate period sets both how often the evictor runs and how long a client may sit
        // idle before it can be evicted.
        config.setTimeBetweenEvictionRuns(Duration.ofMillis(kmsClientConfig.getPooling().getValidatePeriod()));
        config.setMinEvictableIdleTime(Duration.ofMillis(kmsClientConfig.getPooling().getValidatePeriod()));
        this.kmsApiClientPool = new KmsApiClientPool(new KmsApiClientFactory(), config);
        // Each constructed instance registers its own hook to close its pool at JVM exit.
        Runtime.getRuntime().addShutdownHook(new ClosePool());
    }

    private class ClosePool extends Thread {

        @Override
        public void run() {
            if (null != kmsApiClientPool)
                kmsApiClientPool.close();
        }
    }

    @Override
    protected KmsApi.Client getKmsApiClient() throws TException {
        // getKmsApiClient and getApiClient both acquire from the pool, so each call needs a
        // matching release or the pool drains.
        return this.kmsApiClientPool.acquire();
    }

    @Override
    protected void returnKmsApiClient(KmsApi.Client kmsApiClient) throws TException {
        this.kmsApiClientPool.release(kmsApiClient);
    }

    @Override
    public KmsApi.Client getApiClient() throws TException {
        return this.kmsApiClientPool.acquire();
    }

    @Override
    public void closeKmsClient(KmsApi.Client kmsApiClient) throws TException {
        // Closing goes through the same release path as returnKmsApiClient and hands the client
        // back to the pool.
        this.returnKmsApiClient(kmsApiClient);
    }
}
