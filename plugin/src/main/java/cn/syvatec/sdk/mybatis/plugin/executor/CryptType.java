package cn.syvatec.sdk.mybatis.plugin.executor;

/**
 * @description: 加解密类型
 */
public enum CryptType {
    /**
     * AES_CBC加解密
     */
    AES_CBC,

    /**
     * SM2 非对称加解密
     */
    GM_SM2,

    /**
     * GmSm4对称加解密
     */
    GM_SM4,
    /**
     * Default of Crypt.value meaning "use the configured type"; it has no executor of its own.
     */
    NULL;
}
