/*
 * Decrypts a method's return value using the Crypt annotation captured when the adapter was built.
 * Each doDecrypt call asks CryptHandlerFactory for a handler matching both the value and the
 * annotation, then hands it these together with the crypt type and system version. The annotation
 * may be null, since the builder creates this adapter without a method-level Crypt.
 */
package cn.syvatec.sdk.mybatis.plugin.adapter;

import cn.syvatec.sdk.mybatis.plugin.annotation.Crypt;
import cn.syvatec.sdk.mybatis.plugin.executor.CryptType;
import cn.syvatec.sdk.mybatis.plugin.handler.CryptHandlerFactory;

public class SimpleMethodDecryptAdapter implements MethodDecryptAdapter {
    private Crypt crypt;
    private CryptType cryptType;
    private String systemVersion;

    public Crypt getCrypt() {
        return crypt;
    }

    public CryptType getCryptType() {
        return cryptType;
    }


    public SimpleMethodDecryptAdapter(Crypt crypt, CryptType cryptType, String systemVersion) {
        this.crypt = crypt;
        this.cryptType = cryptType;
        this.systemVersion = systemVersion;
    }

    @Override
    public Object doDecrypt(Object param) {
        return CryptHandlerFactory.getCryptHandler(param, crypt).decrypt(param, crypt, cryptType, systemVersion);
    }
}
