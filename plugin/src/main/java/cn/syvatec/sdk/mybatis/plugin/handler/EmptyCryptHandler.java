/*
 * Pass-through handler: encrypt and decrypt return the given parameter unchanged, ignoring the
 * annotation, properties and dynamic keys.
 */
package cn.syvatec.sdk.mybatis.plugin.handler;

import cn.syvatec.sdk.mybatis.plugin.annotation.Crypt;

public class EmptyCryptHandler implements CryptHandler<Object>{

    @Override
    public Object encrypt(Object param, Crypt crypt, CryptProperties cryptProperties) {
        return param;
    }

    @Override
    public Object decrypt(Object param, Crypt crypt, CryptProperties cryptProperties, String dynamicDecryptKeys) {
        return param;
    }
}
