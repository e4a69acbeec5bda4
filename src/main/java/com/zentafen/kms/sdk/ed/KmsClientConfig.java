/*
 * Holds the SDK settings (server address, access and secret keys, key ids, TLS store paths and
 * passwords, pool limits) and builds one shared instance by binding YAML to this bean with
 * SnakeYAML. getInstance prefers bytes supplied through KmsClientConfigInitializer.init. Without
 * them, it reads kms_client.yml from the classpath or the working directory, first decrypting it
 * with ConfigUtil and falling back to plain YAML. The first result is cached and returned on every
 * later call, so the initializer must be set before the first call.
 */
package com.zentafen.kms.sdk.ed;

import com.zentafen.kms.config.ConfigUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * 配置文件实体类
 */
public class KmsClientConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(KmsClientConfig.class);
    private static final String KMS_CLIENT_YML = "kms_client.yml";
    private static final LoaderOptions loaderOptions = new LoaderOptions();
    /**
     * Holds the result of the first getInstance; nothing in this class resets it, so later changes
     * to the file or the initializer are not seen.
     */
    private static KmsClientConfig instance;
    /**
     * Process-wide switch changed by enableUnsafeMode and disableUnsafeMode and read only from
     * this package; it is separate from the per-config unsafeMode field bound from YAML.
     */
    private static boolean allowUnsafeMode = false;


    private String address;
    private String accessKey;
    private String secretKey;
    private String kid;

    public boolean isUnsafeMode() {
        return unsafeMode;
    }

    public void setUnsafeMode(boolean unsafeMode) {
        this.unsafeMode = unsafeMode;
    }

    private boolean unsafeMode = false;
    private String contextPath = "";

    private String cbcKeyId;
    private String crtKeyId;
    private String asymmetricKeyId;

    private boolean useTLS;

    private String keyStorePath;
    private String keyStorePassword;
    private String keyPassword;
    private String trustStorePath;
    private String trustStorePassword;


    private boolean useRsa = false;

    /**
     * Boxed so YAML can bind it; stays true when the file leaves it out.
     */
    private Boolean local = true;

    /**
     * Static even though it is exposed through an instance getter. getInstance sets it only on the
     * initializer path, so it stays null when the config came from kms_client.yml.
     */
    private static KmsClientConfigInitializer initializer;

    private Pooling pooling = new Pooling();


    public KmsClientConfigInitializer getInitializer() {
        return initializer;
    }

    public static void enableUnsafeMode() {
        KmsClientConfig.allowUnsafeMode = true;
    }

    public static void disableUnsafeMode() {
        KmsClientConfig.allowUnsafeMode = false;
    }

    static boolean isAllowUnsafeMode() {
        return KmsClientConfig.allowUnsafeMode;
    }

    public boolean getUseTLS() {
        return useTLS;
    }

    public boolean getUseRsa() {
        return useRsa;
    }

    public Pooling getPooling() {
        return pooling;
    }

    public void setPooling(Pooling pooling) {
        this.pooling = pooling;

    }


    public boolean useRsa() {
        return useRsa;
    }

    public void setUseRsa(boolean useRsa) {
        this.useRsa = useRsa;
    }


    public Boolean getLocal() {
        return local;
    }

    public void setLocal(Boolean local) {
        this.local = local;
    }

    public static KmsClientConfig getInstance() {
        if (null != instance) {
            return instance;
        }
        // Initializer bytes take priority over any file and are parsed directly, with no
        // decryption attempt.
        if (KmsClientConfigInitializer.isInitialized()) {
            LOGGER.info("调用KmsClientConfigInitializer#init方法初始化配置参数");
            initializer = KmsClientConfigInitializer.getInstance();
            instance = new Yaml(loaderOptions).loadAs(new ByteArrayInputStream(initializer.getConfigProperties()), KmsClientConfig.class);
        } else {
            LOGGER.info("读取默认配置文件初始化配置参数");
            // The file is first treated as encrypted; any exception from opening, decrypting or
            // parsing falls through to the plaintext attempt.
            try (InputStream inputStream = getKmsClientInputStream()) {
                byte[] result = ConfigUtil.decryptInputStream(inputStream);
                instance = new Yaml(loaderOptions).loadAs(new ByteArrayInputStream(result), KmsClientConfig.class);
            } catch (Exception e) {
                LOGGER.info("读取明文配置");
                // A fresh stream is opened because the failed attempt has already consumed and
                // closed the first one.
                try (InputStream plainStream = getKmsClientInputStream()) {
                    instance = new Yaml(loaderOptions).loadAs(plainStream, KmsClientConfig.class);
                } catch (IOException ex) {
                    // Only IOException is wrapped here; other failures from the plaintext parse
                    // propagate unchanged.
                    throw new UncheckedIOException(ex);
                }
            }
        }

        LOGGER.info("address=" + instance.getAddress() + ",ak=" + instance.getAccessKey());

        return instance;
    }

    private static InputStream getKmsClientInputStream() {
        try {
            // The classpath is searched first; the working-directory file is tried only when the
            // resource is missing.
            InputStream inputStream = KmsClientConfig.class.getClassLoader().getResourceAsStream(KMS_CLIENT_YML);
            if (inputStream == null) {
                inputStream = new FileInputStream(System.getProperty("user.dir") + File.separator + KMS_CLIENT_YML);
            }
            return inputStream;
        } catch (Exception e) {
            LOGGER.error("获取配置文件流失败", e);
            return null;
        }
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getCbcKeyId() {
        // When no CBC key id is configured (null or zero length), an alias is built from the
        // access key: accessKey "abc" gives "aliasabc1".
        if (null != cbcKeyId && cbcKeyId.length() != 0) {
            return cbcKeyId;
        }
        return "alias" + accessKey + "1";
    }

    public String getAsymmetricKeyId() {
        return asymmetricKeyId;
    }

    public void setAsymmetricKeyId(String asymmetricKeyId) {
        this.asymmetricKeyId = asymmetricKeyId;
    }

    public void setCbcKeyId(String cbcKeyId) {
        this.cbcKeyId = cbcKeyId;
    }

    /**
     * Reads the same kid field as getKid.
     */
    public String getKcspKid() {
        return kid;
    }

    public String getCrtKeyId() {
        // Same fallback as getCbcKeyId but with suffix 2, so accessKey "abc" gives "aliasabc2" and
        // the two default ids differ.
        if (null != crtKeyId && crtKeyId.length() != 0) {
            return crtKeyId;
        }
        return "alias" + accessKey + "2";
    }

    public void setCrtKeyId(String crtKeyId) {
        this.crtKeyId = crtKeyId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getContextPath() {
        return contextPath;
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    public String getKid() {
        return kid;
    }

    public void setKid(String kid) {
        this.kid = kid;
    }

    /**
     * Returns the same field as getUseTLS.
     */
    public boolean useTLS() {
        return useTLS;
    }

    public void setUseTLS(boolean useTLS) {
        this.useTLS = useTLS;
    }

    public String getKeyStorePath() {
        return keyStorePath;
    }

    public void setKeyStorePath(String keyStorePath) {
        this.keyStorePath = keyStorePath;
    }

    public String getTrustStorePath() {
        return trustStorePath;
    }

    public void setTrustStorePath(String trustStorePath) {
        this.trustStorePath = trustStorePath;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    public String getTrustStorePassword() {
        return trustStorePassword;
    }

    public void setTrustStorePassword(String trustStorePassword) {
        this.trustStorePassword = trustStorePassword;
    }

    public String getKeyPassword() {
        return keyPassword;
    }

    public void setKeyPassword(String keyPassword) {
        this.keyPassword = keyPassword;
    }


    /**
     * Pool settings bound from the pooling section of the YAML. The setters reject out-of-range
     * values with IllegalArgumentException, while the defaults below are assigned directly without
     * passing through them.
     */
    public static class Pooling {

        int maxTotal = 8;
        int minIdle = 1;
        boolean testWhileIdle = true;
        boolean testOnBorrow = false;
        boolean testOnReturn = false;
        /**
         * 300000 ms, which is five minutes, going by the millisecond unit named in the setter's
         * message.
         */
        int validatePeriod = 300_000;

        public int getMaxTotal() {
            return maxTotal;
        }

        public void setMaxTotal(int maxTotal) {
            // Only 2 or more is accepted; 1 or below throws.
            if (maxTotal <= 1) {
                throw new IllegalArgumentException("maxTotal should greater than 1");
            }
            this.maxTotal = maxTotal;
        }

        public int getMinIdle() {
            return minIdle;
        }

        public void setMinIdle(int minIdle) {
            // Likewise accepts only 2 or more when set explicitly.
            if (minIdle <= 1) {
                throw new IllegalArgumentException("maxTotal should greater than 1");
            }
            this.minIdle = minIdle;
        }

        public boolean getTestWhileIdle() {
            return testWhileIdle;
        }

        public void setTestWhileIdle(boolean testWhileIdle) {
            this.testWhileIdle = testWhileIdle;
        }

        public boolean getTestOnBorrow() {
            return testOnBorrow;
        }

        public void setTestOnBorrow(boolean testOnBorrow) {
            this.testOnBorrow = testOnBorrow;
        }

        public boolean getTestOnReturn() {
            return testOnReturn;
        }

        public void setTestOnReturn(boolean testOnReturn) {
            this.testOnReturn = testOnReturn;
        }

        public int getValidatePeriod() {
            return validatePeriod;
        }

        public void setValidatePeriod(int validatePeriod) {
            // Accepts only 2 ms or more.
            if (validatePeriod <= 1) {
                throw new IllegalArgumentException("validatePeriod should greater than 1ms");
            }
            this.validatePeriod = validatePeriod;
        }
    }

}
