/*
 * Holds shared string constants: Sm4Util uses SALTS as the ciphertext prefix and DENG as an
 * optional trailing marker that stays unencrypted.
 */
package cn.syvatec.sdk.mybatis.plugin.utils;

/**
 * @description 常量类
 **/
public class Constants {

    private Constants() {
    }
    /**
     * 系统版本_标准版本
     */
    public static final String SYSTEM_VERSION_STANDARD = "standard";

    /**
     * 加密标识
     */
    public static final String SALTS = "apmtg04b";

    /**
     * 等
     */
    public static final String DENG = "等";
}
