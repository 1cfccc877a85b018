/*
 * Builds a MethodCryptMetadata for one reflected method by pairing an encrypt adapter for its
 * arguments with a decrypt adapter for its return value. Each side falls back to a shared empty
 * adapter when its flag is false, the method is null, or there is nothing to process. Otherwise it
 * creates a Simple adapter that carries the method's Crypt annotation, the crypt type and the
 * system version.
 */
package cn.syvatec.sdk.mybatis.plugin.adapter;

import cn.syvatec.sdk.mybatis.plugin.annotation.Crypt;
import cn.syvatec.sdk.mybatis.plugin.executor.CryptType;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import org.apache.commons.lang3.ArrayUtils;

public class MethodAopCryptMetaDataBuilder {
    private String sqlId;
    //是否需要进行判断加密参数是否有注解
    private Boolean encryptWithAnnotation;
    private Boolean decryptWithAnnotation;
    private CryptType cryptType;
    private String systemVersion;
    private Method method;

    /**
     * The same instances are returned for every disabled or inapplicable case, so no adapter is
     * allocated per method there.
     */
    private static final MethodEncryptAdapter EMPTY_ENCRYPT_ADAPTER = new EmptyMethodEncryptAdapter();
    private static final MethodDecryptAdapter EMPTY_DECRYPT_ADAPTER = new EmptyMethodDecryptAdapter();

    public MethodAopCryptMetaDataBuilder(String sqlId, Boolean encryptWithAnnotation, Boolean decryptWithAnnotation,
                                         CryptType cryptType, String systemVersion, Method method) {
        this.sqlId = sqlId;
        this.encryptWithAnnotation = encryptWithAnnotation;
        this.decryptWithAnnotation = decryptWithAnnotation;
        this.cryptType = cryptType;
        this.systemVersion = systemVersion;
        this.method = method;
    }

    public MethodCryptMetadata build() {
        MethodCryptMetadata methodCryptMetadata = new MethodCryptMetadata();
        //构建入参数加密的对象
        methodCryptMetadata.setMethodEncryptAdapter(buildEncryptAdapter(method));
        //构建出参数解密的对象
        methodCryptMetadata.setMethodDecryptAdapter(buildDecryptAdapter(method));
        return methodCryptMetadata;

    }


    /**
     * <p>
     * 功能描述: 构建返回参数解密对象
     */
    private MethodDecryptAdapter buildDecryptAdapter(Method method) {
        //已经通过注解判断在这里法返回为空
        if (!decryptWithAnnotation) {
            return EMPTY_DECRYPT_ADAPTER;
        }
        //返回空也设置空
        if (method == null || method.getReturnType() == Void.class || method.getReturnType() == void.class) {
            return EMPTY_DECRYPT_ADAPTER;
        }
        //获取当前方法的crypt注解
        Crypt crypt = method.getAnnotation(Crypt.class);
        Annotation[] annotations = method.getReturnType().getAnnotations();
        //配置方法上有注解就解密，返回参数类上有注解就解密，没那个都没有就不解密
        if (crypt != null || annotations != null) {
            return new SimpleMethodDecryptAdapter(crypt, cryptType, systemVersion);
        }
        return EMPTY_DECRYPT_ADAPTER;

    }

    /**
     * <p>
     * 功能描述: 构建请求参数加密对象
     */
    private MethodEncryptAdapter buildEncryptAdapter(Method method) {
        //这里不进行判断
        if (!encryptWithAnnotation) {
            return EMPTY_ENCRYPT_ADAPTER;
        }
        //方法没有参数也设置为空加密处理
        if (method == null || ArrayUtils.isEmpty(method.getParameterTypes())) {
            return EMPTY_ENCRYPT_ADAPTER;
        }
        //获取当前方法的crypt注解
        Crypt crypt = method.getAnnotation(Crypt.class);
        // No annotation is required on this side: any method with parameters gets a Simple
        // adapter, and crypt is passed on as null when the method has no Crypt.
        return new SimpleMethodEncryptAdapter(crypt, cryptType, systemVersion);
    }
}
