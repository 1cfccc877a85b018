/*
 * Holds a Crypt annotation with a crypt type, version strings and configuration, and encrypts
 * values through doEncrypt. doEncrypt gets a handler for the value from CryptHandlerFactory and
 * gives it the annotation and configuration. Only the constructor that takes CryptProperties
 * stores the configuration; it also copies the type and both versions from it.
 */
package cn.syvatec.sdk.mybatis.plugin.adapter;

import cn.syvatec.sdk.mybatis.plugin.annotation.Crypt;
import cn.syvatec.sdk.mybatis.plugin.executor.CryptType;
import cn.syvatec.sdk.mybatis.plugin.handler.CryptHandlerFactory;
import cn.syvatec.sdk.mybatis.plugin.handler.CryptProperties;

public class SimpleMethodEncryptAdapter implements MethodEncryptAdapter {
    private Crypt crypt;
    private CryptType cryptType;
    private String systemVersion;
    private String parentSystemVersion;
    private CryptProperties cryptProperties;

    /**
     * Sets the type and versions from the arguments and leaves cryptProperties unassigned, so
     * doEncrypt passes null for it.
     */
    public SimpleMethodEncryptAdapter(Crypt crypt, CryptType cryptType, String systemVersion, String parentSystemVersion) {
        this.crypt=crypt;
        this.cryptType=cryptType;
        this.systemVersion=systemVersion;
        this.parentSystemVersion=parentSystemVersion;
    }

    public SimpleMethodEncryptAdapter(Crypt crypt, CryptProperties cryptProperties) {
        this.crypt=crypt;
        this.cryptType=cryptProperties.getCryptType();
        this.systemVersion=cryptProperties.getSystemVersion();
        this.parentSystemVersion=cryptProperties.getParentSystemVersion();
        this.cryptProperties=cryptProperties;
    }

    public Crypt getCrypt() {
        return crypt;
    }

    public CryptType getCryptType() {
        return cryptType;
    }

    @Override
    public Object doEncrypt(Object param) {
        return CryptHandlerFactory.getCryptHandler(param, crypt).encrypt(param, crypt,cryptProperties);
    }
}
