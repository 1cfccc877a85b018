/*
 * Encrypts and decrypts strings with SM2 through GmSm2Util, treating a separated string as several
 * values that are each handled on their own. A separator set in CryptProperties takes precedence;
 * otherwise CryptUtil.getSeparatorChars derives one from the text. When there is no separator, the
 * whole string is handled as one value.
 */
package cn.syvatec.sdk.mybatis.plugin.executor;

import cn.syvatec.sdk.mybatis.plugin.handler.CryptProperties;
import cn.syvatec.sdk.mybatis.plugin.utils.CryptUtil;
import cn.syvatec.sdk.mybatis.plugin.utils.GmSm2Util;
import cn.syvatec.sdk.mybatis.plugin.utils.SaltsEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * @description:国密加解密 SM2加解密
 */
public class GmSm2CryptExecutor implements CryptExecutor {

    @Override
    public String encrypt(String plaintext, CryptProperties cryptProperties) {
        // Blank input, including null, is returned as is.
        if(StringUtils.isBlank(plaintext)){
            return plaintext;
        }

        //判断字符串是否以加密盐起始
        if(StringUtils.startsWithIgnoreCase(plaintext,SaltsEnum.GM_SM2_SALTS.getSalt())){
            // Text that begins with the SM2 salt, in any letter case, is treated as already
            // encrypted and left unchanged, so encrypting twice has no further effect.
            return plaintext;
        }

        String separatorChars=StringUtils.isNotEmpty(cryptProperties.getSeparator()) ? cryptProperties.getSeparator() : CryptUtil.getSeparatorChars(plaintext);
        if(StringUtils.isNotEmpty(separatorChars)){
            // Adjacent separators keep their empty piece, which stays empty, so "a,,b" becomes
            // three pieces joined by the separator.
            String[] paramArray=StringUtils.splitByWholeSeparatorPreserveAllTokens(plaintext,separatorChars);
            StringBuilder encryptParam = new StringBuilder();
            for (String temp : paramArray) {
                // Empty pieces are appended without encryption, so the number of pieces and their
                // positions survive.
                encryptParam.append(temp.isEmpty() ? temp : GmSm2Util.encrypt(temp)).append(separatorChars);
            }
            // Removes the trailing separator by its own length.
            return StringUtils.substring(encryptParam.toString(),0,encryptParam.length()-separatorChars.length());
        }

        return GmSm2Util.encrypt(plaintext);
    }

    @Override
    public String decrypt(String ciphertext, CryptProperties cryptProperties) {
        // Unlike encrypt, there is no salt check here; every nonblank piece goes to
        // GmSm2Util.decrypt.
        if(StringUtils.isBlank(ciphertext)){
            return ciphertext;
        }

        // Any failure while splitting or decrypting is printed, and the original ciphertext is
        // returned. A value that cannot be decrypted therefore comes back as stored.
        try{
            String separatorChars=StringUtils.isNotEmpty(cryptProperties.getSeparator()) ? cryptProperties.getSeparator() : CryptUtil.getSeparatorChars(ciphertext);

            if(StringUtils.isNotEmpty(separatorChars)){
                String[] paramArray=StringUtils.splitByWholeSeparatorPreserveAllTokens(ciphertext,separatorChars);
                StringBuilder decryptParam = new StringBuilder();
                for (String temp : paramArray) {
                    decryptParam.append(temp.isEmpty() ? temp : GmSm2Util.decrypt(temp)).append(separatorChars);
                }
                return StringUtils.substring(decryptParam.toString(),0,decryptParam.length()-separatorChars.length());
            }

            return GmSm2Util.decrypt(ciphertext);
        }catch (Exception e){
            e.printStackTrace();
        }

        return ciphertext;
    }
}
