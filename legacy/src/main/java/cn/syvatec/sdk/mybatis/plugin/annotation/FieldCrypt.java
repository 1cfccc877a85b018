/*
 * Lets a single field carry several Crypt annotations at once, each with its own settings. value
 * has no default, so it must always be given.
 */
package cn.syvatec.sdk.mybatis.plugin.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * 描述:  不同版本多字段加解密使用注解
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface FieldCrypt {

    Crypt[] value();
}
