/*
 * Pairs the name under which MyBatis binds an annotated mapper parameter with that parameter's
 * @Crypt annotation. Both are set only in the constructor. MethodCryptMetadataBuilder creates one
 * per annotated parameter and passes the list to MethodAnnotationEncryptAdapter.
 */
package cn.syvatec.sdk.mybatis.plugin.adapter;

import cn.syvatec.sdk.mybatis.plugin.annotation.Crypt;

/**
 * 带@Crypt注解的mapper方法参数：mybatis绑定该参数所用的名称及其注解
 */
public class MethodAnnotationEncryptParameter {
    private String paramName;
    private Crypt crypt;

    public MethodAnnotationEncryptParameter(String paramName, Crypt crypt) {
        this.paramName = paramName;
        this.crypt = crypt;
    }

    public String getParamName() {
        return paramName;
    }

    public Crypt getCrypt() {
        return crypt;
    }
}
