/*
 * Encrypts and decrypts strings with the SM4 cipher through Sm4Util. Like the AES executor, it
 * passes the text, the SM4 salt and the hex flag to CryptUtil and supplies only the byte-level
 * transform.
 */
package cn.syvatec.sdk.mybatis.plugin.executor;

import cn.syvatec.sdk.mybatis.plugin.handler.CryptProperties;
import cn.syvatec.sdk.mybatis.plugin.utils.CryptUtil;
import cn.syvatec.sdk.mybatis.plugin.utils.Sm4Util;

/**
 * @description:国密加解密 SM4加解密
 */
public class GmSm4CryptExecutor implements CryptExecutor {

    @Override
    public String encrypt(String plaintext, CryptProperties cryptProperties) {
        return CryptUtil.encryptBySalt(plaintext, cryptProperties, cryptProperties.getParsedSm4Salt(),
                cryptProperties.getSm4EncryptHexEnable(), bytes -> sm4(true, bytes, cryptProperties));
    }

    @Override
    public String decrypt(String ciphertext, CryptProperties cryptProperties) {
        return CryptUtil.decryptBySalt(ciphertext, cryptProperties, cryptProperties.getParsedSm4Salt(),
                cryptProperties.getSm4EncryptHexEnable(), bytes -> sm4(false, bytes, cryptProperties));
    }

    /**
     * 秘钥取配置的16进制sm4Key，否则为null，即使用Sm4Util的默认秘钥
     */
    private byte[] sm4(boolean encrypt, byte[] input, CryptProperties cryptProperties) {
        // The key is read from the properties on every call, so a changed setting applies to the
        // next operation.
        String key = cryptProperties.isUserSm4KeyEnable() ? cryptProperties.getSm4Key() : null;
        try {
            return encrypt ? Sm4Util.encrypt(input, key) : Sm4Util.decrypt(input, key);
        } catch (Exception e) {
            // Any failure from Sm4Util, checked or unchecked, is rethrown as IllegalStateException
            // with the original as cause.
            throw new IllegalStateException(e);
        }
    }
}
