/*
 * Shared string constants for the plugin: a version label, salts, SM2 and SM4 key strings, the
 * word 等, and the map keys under which dynamic encrypt and decrypt key lists are stored.
 */
package cn.syvatec.sdk.mybatis.plugin.utils;

/**
 * @description 通用常量类
 */
public class Constants {

    /**
     * The private constructor stops instantiation, since every member is a public static final
     * constant.
     */
    private Constants() {
    }

    //当前标准版
    public static final String SYSTEM_VERSION_STANDARD = "standard";
    //通用盐
    public static final String SALTS = "YOUR_SALT";
    //国密SM2盐
    public static final String GM_SM2_SALTS = "YOUR_SM2_SALT";
    //国密SM4盐
    public static final String GM_SM4_SALTS = "YOUR_SM4_SALT";
    //等
    public static final String DENG = "等";
    //动态加密map的key
    public static final String DYNAMIC_ENCRYPTKEYS = "encryptKeys";
    //动态解密map的key
    public static final String DYNAMIC_DECRYPTKEYS = "decryptKeys";
    //sm2 key
    public static final String GM2PSK = "00AECED53413D41DCF0FB9713F272D7411340B2B73AA692FE64DE8382CF6AD203F";
    /**
     * Kept alongside GM2PSK as the SM2 pair.
     */
    public static final String GM2PUK = "0407A3C69B614A3485749436D78F623CFF534D74D85872FF20B4C1B842261DD709D0920483679254DC05A2515DD8A4D5CDE318B8F6A776143481F31F84164570CB";
    //sm4 key
    public static final String GM_SM4_ECK = "YOUR_SM4_KEY";

}
