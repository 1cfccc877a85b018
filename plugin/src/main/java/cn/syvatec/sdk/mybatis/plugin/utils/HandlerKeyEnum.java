/*
 * Names handler kinds by input shape: empty, map, string, list, bean or array.
 */
package cn.syvatec.sdk.mybatis.plugin.utils;

public enum HandlerKeyEnum {
    EMPTY_HANDLER("EMPTY_HANDLER"),
    MAP_HANDLER("MAP_HANDLER"),
    STRING_HANDLER("STRING_HANDLER"),
    LIST_HANDLER("LIST_HANDLER"),
    BEAN_HANDLER("BEAN_HANDLER"),
    ARRAY_HANDLER("ARRAY_HANDLER");

    private String key;

    HandlerKeyEnum(String key) {
        this.key = key;
    }

    /**
     * Each key equals the constant's own name, so getKey() matches name().
     */
    public String getKey(){
        return key;
    }
}
