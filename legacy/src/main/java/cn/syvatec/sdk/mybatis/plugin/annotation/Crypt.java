package cn.syvatec.sdk.mybatis.plugin.annotation;

import cn.syvatec.sdk.mybatis.plugin.executor.CryptType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * 描述:加密注解
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD, ElementType.ANNOTATION_TYPE})
public @interface Crypt {
    /**
     * <p>
     * 属性描述: aop或者拦截器加解密指定使用参数
     */
    CryptType value() default CryptType.NULL;

    /**
     * <p>
     * 属性描述: 是否需要加密
     */
    boolean encrypt() default true;

    /**
     * <p>
     * 属性描述: 是否需要解密
     */
    boolean decrypt() default true;

    /**
     * <p>
     * 属性描述: 指定aop代理加密入参的字段，多个用逗号分隔
     */
    String encryptKeys() default "";

    /**
     * <p>
     * 属性描述: 指定aop代理需要解密出参的字段，多个用逗号分隔
     */
    String decryptKeys() default "";

    /**
     * <p>
     * 属性描述: 对不同版本是否进行第一次加密的key，多个用逗号分隔；用于mybatis拦截器。如果当前版本在该字段，那么就进行第一次加密
     */
    String versionEnCryptKeys() default "";

    /**
     * <p>
     * 属性描述: 对不同版本是否进行第一次解密的key，多个用逗号分隔；用于mybatis拦截器
     */
    String versionDecryptKeys() default "";

    /**
     * <p>
     * 属性描述: 字段多个版本使用逗号分隔
     */
    String versions() default "standard";

    /**
     * <p>
     * 属性描述: 计算当前版本进行第一次解密的字段
     */
    VersionDecryptKeys[] decryptKey() default {};

    /**
     * <p>
     * 属性描述: 计算当前版本进行第一次加密的字段
     */
    VersionEncryptKeys[] encryptKey() default {};
}
