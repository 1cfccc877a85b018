package cn.syvatec.sdk.mybatis.plugin.annotation;

import cn.syvatec.sdk.mybatis.plugin.executor.CryptType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @description: Crypt
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD, ElementType.ANNOTATION_TYPE})
public @interface Crypt {
    /**
     * 加密类型 未填写则使用yml cryptType
     * @return
     */
    CryptType value() default CryptType.NULL;

    /**
     * 默认加密
     * @return
     */
    boolean encrypt() default true;

    /**
     * 默认解密
     * @return
     */
    boolean decrypt() default true;

    /**
     * 是否允许动态加解密
     * @return
     */
    boolean dynamicEnable() default false;

    /**
     * 需要加密的字段，多个字段用,隔开
     * @return
     */
    String encryptKeys() default "";

    /**
     * 需要解密的字段，多个字段用,隔开
     * @return
     */
    String decryptKeys() default "";

    /**
     * 需要加密的字段,支持版本声明，多个字段用,隔开
     * @return 指定版本:指定字段;版本号2.x-2.y:指定字段;版本号3.x-3.y:指定字段
     *       例如：min:encryptkeys;max:encryptkeys; standard:encryptkeys;:encryptkeys;other:encryptkeys;2.x:encryptkeys;2.x-2.y:encryptkeys
     *       	min-加解密最小版本
     *          max-加解密最大版本
     *          other-不是以上版本的默认加解密
     *          standard-以上版本都没匹配上加解密
     *          2.x-2.y 主次版本介于2.x-2.y之间进行加解密
     *          2.x 指定版本加解密
     */
    String versionEnCryptKeys() default "";

    /**
     * 需要解密的字段,支持版本声明，多个字段用,隔开
     * @return 指定版本:指定字段;版本号2.x-2.y:指定字段;版本号3.x-3.y:指定字段
     *       例如：min:decryptkeys;max:decryptkeys; standard:decryptkeys;:decryptkeys;other:decryptkeys;2.x:decryptkeys;2.x-2.y:decryptkeys
     *       	min-加解密最小版本
     *          max-加解密最大版本
     *          other-不是以上版本的默认加解密
     *          standard-以上版本都没匹配上加解密
     *          2.x-2.y 主次版本介于2.x-2.y之间进行加解密
     *          2.x 指定版本加解密
     */
    String versionDecryptKeys() default "";

    /**
     * mybatis 加解密版本控制
     * @return 通过系统参数配置abc: 指定abc值进行加解密
     * 		 通过注解配置abc:def:ghigkl 指定abc,def,ghigkl 符合参数值进行加解密
     *        例如：min:encryptkeys;max:encryptkeys;other:encryptkeys;2.x:encryptkeys;2.x-2.y:encryptkeys
     *          min-加解密最小版本
     *          max-加解密最大版本
     *          other-不是以上版本的默认加解密
     *          2.x-2.y 主次版本介于2.x-2.y之间进行加解密
     *          2.x 指定版本加解密
     */
    String versions() default "standard";

    /**
     * 分割符，自定义分割符可以实现多值和集合类的加解密方法
     * @return
     */
    String separator() default "";



}
