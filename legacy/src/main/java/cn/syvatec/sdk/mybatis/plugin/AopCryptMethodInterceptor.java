/*
 * Wraps calls to methods annotated with Crypt, encrypting a map argument before the call and
 * decrypting the return value after it. invoke gets a MethodCryptMetadata from
 * getCachedMethodCryptMetaData, which builds it from the constructor's flags, crypt type and
 * version. invoke then calls its encrypt before proceed and its decrypt on the result. A method
 * without the annotation, or any method while cryptEnable is false, runs untouched.
 */
package cn.syvatec.sdk.mybatis.plugin;

import cn.syvatec.sdk.mybatis.plugin.adapter.MethodAopCryptMetaDataBuilder;
import cn.syvatec.sdk.mybatis.plugin.adapter.MethodCryptMetadata;
import cn.syvatec.sdk.mybatis.plugin.annotation.Crypt;
import cn.syvatec.sdk.mybatis.plugin.executor.CryptType;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class AopCryptMethodInterceptor implements MethodInterceptor {

    /**
     * 是否开启加密功能
     */
    private boolean cryptEnable;

    /**
     * 是否开启入参注解加密
     */
    private boolean encryptWithAnnotation;

    /**
     * 是否开启出参注解解密
     */
    private boolean decryptWithAnnotation;

    /**
     * 加密类型
     */
    private CryptType cryptType;

    /**
     * 当前项目版本
     */
    private String systemVersion;

    /**
     * Metadata by statement id, shared by every instance of this class; entries are added only
     * under a non-blank id.
     */
    public static final ConcurrentHashMap<String, MethodCryptMetadata> METHOD_ENCRYPT_MAP = new ConcurrentHashMap<>();

    public AopCryptMethodInterceptor(boolean cryptEnable, boolean encryptWithAnnotation, boolean decryptWithAnnotation, CryptType cryptType, String systemVersion) {
        this.cryptEnable = cryptEnable;
        this.encryptWithAnnotation = encryptWithAnnotation;
        this.decryptWithAnnotation = decryptWithAnnotation;
        this.cryptType = cryptType;
        this.systemVersion = systemVersion;
    }

    @Override
    public Object invoke(MethodInvocation methodInvocation) throws Throwable {
        Method method = methodInvocation.getMethod();
        if (method.isAnnotationPresent(Crypt.class) && cryptEnable) {
            Object[] args = methodInvocation.getArguments();
            MethodCryptMetadata methodCryptMetadata = getCachedMethodCryptMetaData(args, method);
            // Encryption also needs a non-empty argument array; a call with no arguments goes
            // straight to proceed.
            if (encryptWithAnnotation && ArrayUtils.isNotEmpty(args)) {
                // Only the first Map argument is encrypted, and the loop stops there. The result
                // is written back into the argument array so that proceed receives it.
                for (int i = 0; i < args.length; i++) {
                    if (args[i] instanceof Map) {
                        args[i] = methodCryptMetadata.encrypt(args[i]);
                        break;
                    }
                }

            }

            Object returnValue = methodInvocation.proceed();
            if (decryptWithAnnotation) {
                return methodCryptMetadata.decrypt(returnValue);
            } else {
                return returnValue;
            }

        } else {
            return methodInvocation.proceed();
        }
    }

    private MethodCryptMetadata getCachedMethodCryptMetaData(Object[] args, Method method) {
        String sqlId="";
        if (METHOD_ENCRYPT_MAP.containsKey(sqlId)) {
            return METHOD_ENCRYPT_MAP.get(sqlId);
        } else {
            MethodCryptMetadata methodCryptMetadata = new MethodAopCryptMetaDataBuilder(sqlId, encryptWithAnnotation, decryptWithAnnotation, cryptType, systemVersion, method)
                    .build();
            // Only a non-blank id is cached; otherwise a fresh MethodCryptMetadata is built from
            // the method on every call.
            if (StringUtils.isNotBlank(sqlId)) {
                METHOD_ENCRYPT_MAP.put(sqlId, methodCryptMetadata);
            }
            return methodCryptMetadata;
        }

    }
}
