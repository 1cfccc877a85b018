/*
 * Separator strings: ASCII comma, full-width comma, space, slash, and the Chinese enumeration
 * comma.
 */
package cn.syvatec.sdk.mybatis.plugin.utils;

public enum SeparatorCharsEnum {
    COMMA(","),
    COMMA_ZH("，"),
    BLANK(" "),
    SLASH("/"),
    DONUT("、");

    private String chars;

    SeparatorCharsEnum(String chars) {
        this.chars = chars;
    }

    public String getChars(){
        return chars;
    }
}
