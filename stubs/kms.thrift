/*
 * STAND-IN: the KMS's Thrift API, which can't be had here. Written from what the SDK calls;
 * generated into com.ghca.kms.thrift.api at build by thrift-compiler 0.17.0.
 * Text and ciphertexts are Base64 where the SDK's KmsClient takes or gives them as strings.
 */
namespace java com.ghca.kms.thrift.api

enum Algorithm { SM4, SM2 }

enum KeyUsage { ENCRYPTION, SIGNATURE, BOTH }

enum DigestType { SM3 }

enum KeySpec { SM2 }

enum Mode { CTR }

exception KmsException {
    1: string err
}

struct ChallengeRequest {
    1: string accessKey
}

/** a data key: cipherKey names its master key keyId and opens to plainKey */
struct DataKeyResponse {
    1: binary cipherKey,
    2: binary plainKey,
    3: string keyId,
    4: string dataKeyId
}

/** Base64 of an X.509 public key and a PKCS#8 private key */
struct KeyPairResponse {
    1: string publicKey,
    2: string privateKey
}

service KmsApi {
    /** a one-time challenge for the access key */
    string getChallenge(1: ChallengeRequest request) throws (1: KmsException e),
    /** answer: hex of HMAC-SM3 of the challenge under the secret key */
    string getToken(1: string accessKey, 2: string challenge, 3: string answer) throws (1: KmsException e),

    DataKeyResponse generateDataKey(1: string keyId, 2: i32 keyLength) throws (1: KmsException e),
    DataKeyResponse decryptDataKey(1: binary cipherKey) throws (1: KmsException e),
    binary generateRandom(1: i32 length) throws (1: KmsException e),

    /** a new SM2 key kept in the KMS; returns its id */
    string createKey(1: KeyUsage usage) throws (1: KmsException e),
    /** X.509 encoding */
    binary getPublicKey(1: string keyId) throws (1: KmsException e),
    void destroyKey(1: string keyId) throws (1: KmsException e),

    string signWithPlain(1: string keyId, 2: string userId, 3: binary message, 4: Algorithm algorithm) throws (1: KmsException e),
    bool verifyWithPlain(1: string keyId, 2: string userId, 3: binary message, 4: Algorithm algorithm, 5: string signature) throws (1: KmsException e),
    string signWithDigest(1: string keyId, 2: binary digest, 3: DigestType digestType) throws (1: KmsException e),
    bool verifyWithDigest(1: string keyId, 2: binary digest, 3: DigestType digestType, 4: string signature) throws (1: KmsException e),

    /** SM4 with a master key, or SM2 with a KMS key pair */
    string encrypt(1: string keyId, 2: Algorithm algorithm, 3: binary plaintext) throws (1: KmsException e),
    binary decrypt(1: string keyId, 2: Algorithm algorithm, 3: string ciphertext) throws (1: KmsException e),

    KeyPairResponse generateKeyPair(1: KeySpec spec) throws (1: KmsException e),

    string symmetricEncryptByDataKey(1: string plaintext, 2: string cipherKey, 3: string iv, 4: Mode mode, 5: string padding) throws (1: KmsException e),
    string symmetricDecryptByDataKey(1: string cipherText, 2: string cipherKey, 3: Mode mode, 4: string iv) throws (1: KmsException e)
}
