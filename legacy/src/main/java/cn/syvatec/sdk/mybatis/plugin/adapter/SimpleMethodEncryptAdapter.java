/*
 * Encrypts a method's argument according to the Crypt annotation captured at construction.
 * doEncrypt asks CryptHandlerFactory for a handler matching both the argument and the annotation,
 * then gives it the argument, the annotation, the crypt type and the system version, and returns
 * its result. The annotation can be null, because the builder does not require one.
 */
package cn.syvatec.sdk.mybatis.plugin.adapter;

import cn.syvatec.sdk.mybatis.plugin.annotation.Crypt;
import cn.syvatec.sdk.mybatis.plugin.executor.CryptType;
import cn.syvatec.sdk.mybatis.plugin.handler.CryptHandlerFactory;

/**
 * <p>
 * 描述:  对做了crypt注解的进行处理
 */
public class SimpleMethodEncryptAdapter implements MethodEncryptAdapter {
    private Crypt crypt;
    private CryptType cryptType;
    private String systemVersion;

    public SimpleMethodEncryptAdapter(Crypt crypt, CryptType cryptType, String systemVersion) {
        this.crypt = crypt;
        this.cryptType = cryptType;
        this.systemVersion = systemVersion;
    }


    public Crypt getCrypt() {
        return crypt;
    }


    public CryptType getCryptType() {
        return cryptType;
    }


    @Override
    public Object doEncrypt(Object record) {
        return CryptHandlerFactory.getCryptHandler(record, crypt).encrypt(record, crypt, cryptType, systemVersion);
    }
}
