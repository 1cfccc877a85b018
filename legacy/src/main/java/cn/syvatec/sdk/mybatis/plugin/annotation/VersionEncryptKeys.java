/*
 * Pairs a version string with the names of the fields to encrypt for it. The empty @Target means
 * it can only appear as a member value, such as Crypt.encryptKey.
 */
package cn.syvatec.sdk.mybatis.plugin.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface VersionEncryptKeys {
    /**
     * <p>
     * 属性描述: 版本号
     */
    String version() default "";

    /**
     * <p>
     * 属性描述: 加密字段
     */
    String[] encryptKeys() default {};
}
