/*
 * Encrypts a method argument without using any Crypt annotation. The handler is chosen from the
 * argument alone through CryptHandlerFactory, and the stored crypt type and system version are
 * passed to it unchanged on every call.
 */
package cn.syvatec.sdk.mybatis.plugin.adapter;

import cn.syvatec.sdk.mybatis.plugin.executor.CryptType;
import cn.syvatec.sdk.mybatis.plugin.handler.CryptHandlerFactory;

public class ParseMethodEncryptAdapter implements MethodEncryptAdapter {
    private CryptType cryptType;
    private String systemVersion;

    public CryptType getCryptType() {
        return cryptType;
    }


    public ParseMethodEncryptAdapter(CryptType cryptType, String systemVersion) {
        this.cryptType = cryptType;
        this.systemVersion = systemVersion;
    }

    @Override
    public Object doEncrypt(Object param) {
        return CryptHandlerFactory.getCryptHandler(param).encrypt(param, cryptType, systemVersion);
    }
}
