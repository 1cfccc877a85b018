/*
 * Enum form of the three salt strings in Constants, holding identical values.
 */
package cn.syvatec.sdk.mybatis.plugin.utils;

public enum SaltsEnum {

    SALTS("YOUR_SALT"),
    GM_SM2_SALTS("YOUR_SM2_SALT"),
    GM_SM4_SALTS("YOUR_SM4_SALT");

    private String salt;

    SaltsEnum(String salt) {
        this.salt = salt;
    }

    public String getSalt(){
        return salt;
    }
}
