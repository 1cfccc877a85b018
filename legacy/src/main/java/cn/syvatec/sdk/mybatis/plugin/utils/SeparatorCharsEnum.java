/*
 * Lists separator characters, each constant holding its literal string and returning it from
 * getChars; half-width and full-width forms of the same mark are separate constants.
 */
package cn.syvatec.sdk.mybatis.plugin.utils;

/**
 * @description 连接符枚举
 **/
public enum SeparatorCharsEnum {
    /**
     * 半角逗号
     */
    COMMA(","),

    /**
     * 全角逗号
     */
    CCOMMA("，"),

    /**
     * 空格
     */
    BLANK(" "),

    /**
     * 左斜杠
     */
    SLASH("/"),

    /**
     * 右斜杠
     */
    USLASH("\\"),  
    /**
     * 顿号
     */
    DONUT("、"),

    /**
     * 全角感叹号
     */
    SEMI("！");

    private String chars;

    SeparatorCharsEnum(String chars) {
        this.chars = chars;
    }
    public String getChars() {
        return chars;
    }
}
