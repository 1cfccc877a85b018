package cn.syvatec.sdk.mybatis.plugin.handler;

import cn.syvatec.sdk.mybatis.plugin.annotation.Crypt;

import java.lang.reflect.Array;

/**
 * Encrypts or decrypts an Object[] element by element, using the handler the factory picks for
 * each element, and returns a new array of the same length and component type.
 */
public class ArrayCryptHandler implements CryptHandler<Object>{

    @Override
    public Object encrypt(Object object, Crypt crypt, CryptProperties cryptProperties) {
        if(object == null)
            return null;
        // Only reference arrays are accepted. A primitive array such as int[] fails this cast with
        // ClassCastException.
        Object[] arrs = (Object[])object;
        Object[] result = (Object[]) Array.newInstance(arrs.getClass().getComponentType(), arrs.length);
        for(int i = 0; i < arrs.length; i++){
            result[i] = CryptHandlerFactory.getCryptHandler(arrs[i], crypt).encrypt(arrs[i], crypt, cryptProperties);
        }
        return result;
    }

    @Override
    public Object decrypt(Object param, Crypt crypt, CryptProperties cryptProperties, String dynamicDecryptKeys) {
        if(param == null)   return null;
        Object[] arrs = (Object[])param;
        Object[] result = (Object[]) Array.newInstance(arrs.getClass().getComponentType(), arrs.length);
        for(int i = 0; i < arrs.length; i++){
            result[i] = CryptHandlerFactory.getCryptHandler(arrs[i], crypt).decrypt(arrs[i], crypt, cryptProperties, dynamicDecryptKeys);
        }
        return result;
    }
}
