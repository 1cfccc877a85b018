package cn.syvatec.sdk.mybatis.plugin.utils;

import org.apache.commons.lang3.StringUtils;

/**
 * 国密SM2加解密（C1C3C2，16进制密文），默认使用Constants中的公私钥和SM2盐
 */
public class GmSm2Util {

    private GmSm2Util() {
    }

    /**
     * 使用默认公钥加密，密文前加SM2盐
     *
     * @param plainText 原文
     * @return 加盐的16进制密文
     */
    public static String encrypt(String plainText) {
        return SaltsEnum.GM_SM2_SALTS.getSalt() + SM2StdUtil.encryptToHexString(plainText, Constants.GM2PUK);
    }

    /**
     * 使用默认私钥解密加盐的密文
     *
     * @param cipherText 加盐的16进制密文
     * @return 原文
     */
    public static String decrypt(String cipherText) {
        return decrypt(cipherText, Constants.GM2PSK, SaltsEnum.GM_SM2_SALTS.getSalt());
    }

    /**
     * SM2解密
     *
     * @param cipherText 16进制密文
     * @param privateKey 私钥
     * @param salt       密文前的盐，为空则不去除
     * @return 原文
     */
    public static String decrypt(String cipherText, String privateKey, String salt) {
        return SM2StdUtil.decryptFromHexString(StringUtils.removeStartIgnoreCase(cipherText, salt), privateKey);
    }
}
