/*
 * Wraps a commons-pool2 GenericObjectPool of KmsApi clients and turns its checked exceptions into
 * Thrift TExceptions. Each client taken with acquire should be handed back with release on the
 * same pool. close shuts the pool down.
 */
package com.zentafen.kms.sdk.ed;

import com.ghca.kms.thrift.api.KmsApi;

import java.io.Closeable;

import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.apache.thrift.TException;

/**
 * KmsApiClient池实现
 */
public class KmsApiClientPool implements Closeable {


    private final GenericObjectPool<KmsApi.Client> internalPool;

    public KmsApiClientPool(PooledObjectFactory<KmsApi.Client> factory, GenericObjectPoolConfig<KmsApi.Client> poolConfig) {
        this.internalPool = new GenericObjectPool<>(factory, poolConfig);
    }

    /**
     * 从池中获取一个可用对象
     * @return {@link KmsApi.Client}
     * @throws TException 获取失败
     */
    public KmsApi.Client acquire() throws TException {
        try {
            // Whether this waits when the pool is exhausted depends on poolConfig. Any failure,
            // including one from the factory's create, is rethrown as a TException.
            return internalPool.borrowObject();
        } catch (Exception e) {
            throw new TException("could not acquire client from the pool", e);
        }
    }


    /**
     * 释放一个对象
     * @param client 要归还的对象
     * @throws TException 归还失败
     */
    public void release(KmsApi.Client client) throws TException {
        try {
            // Returning a client that was not borrowed from this pool throws, and that error is
            // rethrown as a TException.
            internalPool.returnObject(client);
        } catch (Exception e) {
            throw new TException("could not return client to the pool", e);
        }
    }

    /**
     * 关闭池
     */
    @Override
    public void close() {
        this.internalPool.close();
    }


}
