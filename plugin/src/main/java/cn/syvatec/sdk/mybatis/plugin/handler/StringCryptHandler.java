/*
 * Encrypts or decrypts one String by passing it to the executor that CryptExecutorFactory returns
 * for the annotation's value. Null, blank or disabled cases are skipped by returning the input
 * unchanged. When the annotation sets a separator, a bean copy of the properties carries it, so
 * the shared properties object is not modified.
 */
package cn.syvatec.sdk.mybatis.plugin.handler;

import cn.syvatec.sdk.mybatis.plugin.annotation.Crypt;
import cn.syvatec.sdk.mybatis.plugin.executor.CryptExecutorFactory;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * CryptHandler: String类型
 */
public class StringCryptHandler implements CryptHandler<String> {

    // 加密字符串
    @Override
    public Object encrypt(String param, Crypt crypt, CryptProperties cryptProperties) {
        if (needEncrypt(param, crypt)) {
            if (StringUtils.isNotEmpty(crypt.separator())) {
                CryptProperties copiedProperties = null;
                try {
                    // cloneBean copies the properties so that setting the separator leaves the
                    // caller's object untouched. The executor is still looked up with the original
                    // properties.
                    copiedProperties = (CryptProperties) BeanUtils.cloneBean(cryptProperties);
                    copiedProperties.setSeparator(crypt.separator());
                    return CryptExecutorFactory.getCryptExecutor(crypt.value(), cryptProperties).encrypt(param, copiedProperties);
                } catch (Exception e) {
                    // A failure in copying or encrypting is rethrown unchecked, so it reaches the
                    // caller instead of returning the input.
                    throw new IllegalStateException(e);
                }
            } else {
                return CryptExecutorFactory.getCryptExecutor(crypt.value(), cryptProperties).encrypt(param, cryptProperties);
            }
        } else {
            return param;
        }
    }

    private boolean needEncrypt(String param, Crypt crypt) {
        // Whitespace-only strings count as blank and are not encrypted.
        return crypt != null && crypt.encrypt() && StringUtils.isNotBlank(param);
    }
    private boolean needDecrypt(String param, Crypt crypt) {
        return crypt != null && crypt.decrypt() && StringUtils.isNotBlank(param);
    }

    //解密字符串
    @Override
    public Object decrypt(String param, Crypt crypt, CryptProperties cryptProperties, String dynamicDecryptKeys) {
        if (needDecrypt(param, crypt)) {
            if (StringUtils.isNotEmpty(crypt.separator())) {
                CryptProperties copiedProperties = null;
                try {
                    copiedProperties = (CryptProperties) BeanUtils.cloneBean(cryptProperties);
                    copiedProperties.setSeparator(crypt.separator());
                    return CryptExecutorFactory.getCryptExecutor(crypt.value(), cryptProperties).decrypt(param, copiedProperties);
                } catch (Exception e) {
                    // Unlike encryption, a decryption failure here is printed and the input is
                    // returned unchanged.
                    e.printStackTrace();
                    return param;
                }
            } else {
                // Without a separator, the shared properties go straight to the executor.
                return CryptExecutorFactory.getCryptExecutor(crypt.value(), cryptProperties).decrypt(param, cryptProperties);
            }
        } else {
            return param;
        }
    }
}
