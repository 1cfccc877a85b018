/*
 * Wraps a Crypt annotation, the configuration and a dynamic key string so a caller can decrypt a
 * value through one method. doDecrypt asks CryptHandlerFactory for a handler that matches the
 * value and the annotation, then passes all three stored settings to that handler.
 */
package cn.syvatec.sdk.mybatis.plugin.adapter;

import cn.syvatec.sdk.mybatis.plugin.annotation.Crypt;
import cn.syvatec.sdk.mybatis.plugin.executor.CryptType;
import cn.syvatec.sdk.mybatis.plugin.handler.CryptHandlerFactory;
import cn.syvatec.sdk.mybatis.plugin.handler.CryptProperties;

public class SimpleMethodDecryptAdapter implements MethodDecryptAdapter {
    private Crypt crypt;
    private CryptType cryptType;
    private String dynamicDecryptKeys;
    private CryptProperties cryptProperties;

    public SimpleMethodDecryptAdapter(Crypt crypt, CryptProperties cryptProperties,String dynamicDecryptKeys) {
        this.crypt=crypt;
        this.cryptProperties=cryptProperties;
        this.dynamicDecryptKeys =dynamicDecryptKeys;
    }

    public Crypt getCrypt() {
        return crypt;
    }

    public CryptType getCryptType() {
        return cryptType;
    }

    @Override
    public Object doDecrypt(Object param) {
        // The handler is chosen on each call from the runtime value, so one adapter serves any
        // parameter type.
        return CryptHandlerFactory.getCryptHandler(param, crypt).decrypt(param, crypt,cryptProperties,dynamicDecryptKeys);
    }
}
