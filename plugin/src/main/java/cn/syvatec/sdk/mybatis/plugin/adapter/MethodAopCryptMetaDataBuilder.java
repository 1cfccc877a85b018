/*
 * Builds, for one mapper call, the MethodCryptMetadata that pairs an encrypt adapter with a
 * decrypt adapter. The choice depends on the configured encrypt and decrypt flags, the mapper
 * Method with its @Crypt annotation, and for decryption the call's parameter. build calls
 * buildEncryptAdapter and then buildDecryptAdapter. Each returns an empty adapter, held in static
 * final fields and shared by every builder, when its flag is off or the method offers nothing to
 * handle.
 */
package cn.syvatec.sdk.mybatis.plugin.adapter;

import cn.syvatec.sdk.mybatis.plugin.annotation.Crypt;
import cn.syvatec.sdk.mybatis.plugin.executor.CryptType;
import cn.syvatec.sdk.mybatis.plugin.handler.CryptProperties;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/***
 * aop加解密构造器
 */
public class MethodAopCryptMetaDataBuilder {
    private String sqlId;
    /**
     * Unboxed in the build steps, so both flags must be non-null.
     */
    private Boolean encryptWithAnnotation;
    private Boolean decryptWithAnnotation;
    private CryptType cryptType;
    private String systemVersion;
    private String parentSystemVersion;
    private Method method;
    /**
     * The call's parameter object, read only to find the "decryptKeys" entry.
     */
    private Object param;

    /**
     * Null with the first constructor; passed on to the adapters built here.
     */
    private CryptProperties cryptProperties;
    /***
     * 空加密处理器
     */
    private static final MethodEncryptAdapter EMPTY_ENCRYPT_ADAPTER = new EmptyMethodEncryptAdapter();

    /***
     * 空解密处理器
     */
    private static final MethodDecryptAdapter EMPTY_DECRYPT_ADAPTER = new EmptyMethodDecryptAdapter();

    /***
     * 构造方法
     */
    public MethodAopCryptMetaDataBuilder(String sqlId, Boolean encryptWithAnnotation, Boolean decryptWithAnnotation, CryptType cryptType, String systemVersion, String parentSystemVersion, Method method, Object param) {
        this.sqlId = sqlId;
        this.encryptWithAnnotation = encryptWithAnnotation;
        this.decryptWithAnnotation = decryptWithAnnotation;
        this.cryptType = cryptType;
        this.systemVersion = systemVersion;
        this.method = method;
        this.param = param;
        this.parentSystemVersion = parentSystemVersion;
    }

    /**
     * 构造方法
     */
    public MethodAopCryptMetaDataBuilder(String sqlId, CryptProperties cryptProperties, Method method, Object param) {
        this.sqlId = sqlId;
        this.encryptWithAnnotation = cryptProperties.getEncryptWithAnnotation();
        this.decryptWithAnnotation = cryptProperties.getDecryptWithAnnotation();
        this.cryptType = cryptProperties.getCryptType();
        this.systemVersion = cryptProperties.getSystemVersion();
        this.method = method;
        this.param = param;
        this.parentSystemVersion = cryptProperties.getParentSystemVersion();
        this.cryptProperties = cryptProperties;
    }

    /***
     * 构建方法
     */
    public MethodCryptMetadata build() {
        MethodCryptMetadata methodCryptMetadata = new MethodCryptMetadata();
        // The encrypt adapter is built before the decrypt adapter; both read the same method and
        // settings.
        methodCryptMetadata.setMethodEncryptAdapter(buildEncryptAdapter(method));
        methodCryptMetadata.setMethodDecryptAdapter(buildDecryptAdapter(method));
        return methodCryptMetadata;
    }

    /***
     * 构造解密适配器
     */
    private MethodDecryptAdapter buildDecryptAdapter(Method method) {
        if (!decryptWithAnnotation)
            return EMPTY_DECRYPT_ADAPTER;
        // A missing method or a void return leaves nothing to decrypt.
        if (method == null || method.getReturnType() == void.class)
            return EMPTY_DECRYPT_ADAPTER;
        // The method's @Crypt, possibly null, is handed to the decrypt adapter as is.
        Crypt crypt = method.getAnnotation(Crypt.class);
        Annotation[] annotations = method.getReturnType().getAnnotations();
        if (crypt == null && annotations == null)
            return EMPTY_DECRYPT_ADAPTER;
        String dynamicDecryptKeys = "";
        // Dynamic decrypt keys are taken only when the method's @Crypt enables them and the
        // parameter is a Map with a non-blank "decryptKeys" entry.
        if (crypt != null && crypt.dynamicEnable() && param instanceof Map && ((Map) param).containsKey("decryptKeys") && StringUtils.isNotBlank(String.valueOf(((Map) param).get("decryptKeys")))) {
            // The entry is stringified with String.valueOf, so a non-String value becomes its text
            // form.
            dynamicDecryptKeys = String.valueOf(((Map) param).get("decryptKeys"));
        }
        return new SimpleMethodDecryptAdapter(crypt, cryptProperties,dynamicDecryptKeys);
    }

    /**
     * 构造加密适配器
     */
    private MethodEncryptAdapter buildEncryptAdapter(Method method) {
        //如果不需要加密
        if (!encryptWithAnnotation)
            return EMPTY_ENCRYPT_ADAPTER;
        //如果方法为空 或者 入参为空
        if (method == null || ArrayUtils.isEmpty(method.getParameterTypes()))
            return EMPTY_ENCRYPT_ADAPTER;

        // Any method with parameters gets a SimpleMethodEncryptAdapter, even when it has no @Crypt
        // and crypt is null.
        Crypt crypt = method.getAnnotation(Crypt.class);
        return new SimpleMethodEncryptAdapter(crypt, cryptProperties);
    }
}
