/*
 * Holds caller-supplied bytes for the configuration YAML, the trust store and the key store in one
 * static instance, so the configuration need not come from kms_client.yml.
 * KmsClientConfig.getInstance calls isInitialized and, when it is true, parses
 * getConfigProperties; init therefore has to run before the first configuration lookup.
 */
package com.zentafen.kms.sdk.ed;

/**
 * {@code KmsClientConfigInitializer} 用于初始化SDK配置参数.
 * <p>配置文件, truststore, keystore字节数组的自行设定</p>
 * <pre>
 * {@code
 * KmsClientConfigInitializer.init(configProperties, trustStore, keyStore);
 * }
 * </pre>
 */
public class KmsClientConfigInitializer {

    /**
     * the singleton initializer object
     */
    private static KmsClientConfigInitializer instance;
    private final byte[] configProperties;
    private final byte[] trustStore;
    private final byte[] keyStore;

    private KmsClientConfigInitializer(byte[] configProperties, byte[] trustStore, byte[] keyStore) {
        this.configProperties = configProperties;
        this.trustStore = trustStore;
        this.keyStore = keyStore;
    }

    /**
     * init all configs for kms-client-api
     *
     * @param configProperties
     * @param trustStore
     * @param keyStore
     */
    public static void init(byte[] configProperties, byte[] trustStore, byte[] keyStore) {
        // Each call replaces the previous instance. No argument is checked, so a null store is
        // accepted and then reported by isTrustStore or isKeyStore.
        instance = new KmsClientConfigInitializer(configProperties, trustStore, keyStore);
    }

    public static KmsClientConfigInitializer getInstance() {
        return instance;
    }

    public static boolean isInitialized() {
        return null != instance;
    }

    public byte[] getConfigProperties() {
        return configProperties;
    }

    public byte[] getKeyStore() {
        return keyStore;
    }

    public byte[] getTrustStore() {
        return trustStore;
    }

    /**
     * True whenever init received a non-null trust store array.
     */
    public boolean isTrustStore() {
        return null != trustStore;
    }

    public boolean isKeyStore() {
        return null != keyStore;
    }
}
