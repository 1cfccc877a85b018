package cn.syvatec.sdk.mybatis.plugin.executor;

import cn.syvatec.sdk.mybatis.plugin.handler.CryptProperties;

/**
 * @description: Crypt加解密接口
 */
public interface CryptExecutor {
    /**
     * 加密方法
     * @param plaintext 需要被加密的字符串
     * @return
     */
    public String encrypt(String plaintext, CryptProperties cryptProperties);

    /**
     * 解密方法
     * @param ciphertext 需要被解密的字符串
     * @return
     */
    public String decrypt(String ciphertext, CryptProperties cryptProperties);
}
