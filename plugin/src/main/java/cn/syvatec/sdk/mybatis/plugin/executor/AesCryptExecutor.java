/*
 * Encrypts and decrypts strings with AES for the crypt handlers. Both directions pass the text,
 * the configured AES salt and the hex flag to CryptUtil, together with a byte transform. That
 * transform builds a fresh Cipher from the properties on each call, so no cipher state is kept
 * between calls.
 */
package cn.syvatec.sdk.mybatis.plugin.executor;

import cn.syvatec.sdk.mybatis.plugin.handler.CryptProperties;
import cn.syvatec.sdk.mybatis.plugin.utils.CryptUtil;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: AES加解密
 */
public class AesCryptExecutor implements CryptExecutor {

    /**
     * 未配置aesKey时使用的默认秘钥
     */
    private static final String DEFAULT_AES_KEY = "xAVQVDNSEMb5dysP";

    private static final String DEFAULT_AES_MODEL = "AES/CBC/PKCS5Padding";

    @Override
    public String encrypt(String plaintext, CryptProperties cryptProperties) {
        return CryptUtil.encryptBySalt(plaintext, cryptProperties, cryptProperties.getParsedAesSalt(),
                cryptProperties.getAesEncryptHexEnable(), bytes -> aes(Cipher.ENCRYPT_MODE, bytes, cryptProperties));
    }

    @Override
    public String decrypt(String ciphertext, CryptProperties cryptProperties) {
        return CryptUtil.decryptBySalt(ciphertext, cryptProperties, cryptProperties.getParsedAesSalt(),
                cryptProperties.getAesEncryptHexEnable(), bytes -> aes(Cipher.DECRYPT_MODE, bytes, cryptProperties));
    }

    /**
     * 秘钥取配置的aesKey，否则取默认秘钥；CBC模式的向量为秘钥的前16个字节
     */
    private byte[] aes(int mode, byte[] input, CryptProperties cryptProperties) {
        String key = cryptProperties.isUserAesKeyEnable() ? cryptProperties.getAesKey() : DEFAULT_AES_KEY;
        String model = StringUtils.isNotBlank(cryptProperties.getAesModel()) ? cryptProperties.getAesModel() : DEFAULT_AES_MODEL;
        // The key bytes depend on the configured encoding. AES needs 16, 24 or 32 of them, and CBC
        // needs at least 16 for the vector; otherwise initialisation throws.
        byte[] keyBytes = key.getBytes(Charset.forName(cryptProperties.getEncoding()));
        try {
            Cipher cipher = Cipher.getInstance(model);
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            // The check ignores case but needs the slashes. "aes/cbc/pkcs5padding" takes a vector,
            // while "AES/ECB/PKCS5Padding" or plain "AES" does not.
            if (StringUtils.containsIgnoreCase(model, "/CBC/")) {
                cipher.init(mode, keySpec, new IvParameterSpec(keyBytes, 0, 16));
            } else {
                cipher.init(mode, keySpec);
            }
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            // Checked cipher errors, such as a wrong key length or bad padding on decrypt, surface
            // unchecked with the original as cause.
            throw new IllegalStateException(e);
        }
    }
}
