package cn.syvatec.sdk.mybatis.plugin.handler;

import cn.syvatec.sdk.mybatis.plugin.annotation.Crypt;

/**
 * Strategy for one parameter shape. Implementations return the processed value, which may be a new
 * object rather than the argument itself.
 */
public interface CryptHandler<T> {

    /**
     * 加密处理接口方法
     * @param param 要加密的参数
     * @param crypt 加密注解
     * @param cryptProperties  加密配置
     * @return 加密后的参数
     */
    Object encrypt(T param, Crypt crypt, CryptProperties cryptProperties);

    /**
     * 解密处理接口方法
     * @param param 要解密的参数
     * @param crypt 解密注解
     * @param cryptProperties 解密配置
     * @param dynamicDecryptKeys 动态解密的字段
     * @return 解密后的参数
     */
    Object decrypt(T param, Crypt crypt, CryptProperties cryptProperties, String dynamicDecryptKeys);
}
