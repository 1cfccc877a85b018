/*
 * Holds an SM2 public and private key as strings; the tests fill it from
 * SM2Util.generateHexKeyPair and give the private key to the interceptor.
 */
package cn.syvatec.sdk.mybatis.plugin.utils;

/**
 * SM2公私钥对
 */
public class SM2KeyPair {
    private String publicKey;
    private String privateKey;

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }
}
