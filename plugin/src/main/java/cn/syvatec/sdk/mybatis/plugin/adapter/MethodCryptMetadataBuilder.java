/*
 * Chooses, for each mapped statement, which encryption and decryption adapters a call uses, and
 * packs them into a MethodCryptMetadata. The constructor resolves the mapper method from the
 * statement id once. build then reads the crypt property flags, the entity class, the @Crypt
 * annotations on the method and its parameters, and, for decryption, the call's parameter map.
 * Generic-mapper calls, marked by a non-null entity class, get entity adapters; other calls get
 * annotation or simple adapters. The two pass-through adapters are static and shared by every
 * builder.
 */
package cn.syvatec.sdk.mybatis.plugin.adapter;

import cn.syvatec.sdk.mybatis.plugin.annotation.Crypt;
import cn.syvatec.sdk.mybatis.plugin.handler.CryptProperties;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.io.Resources;

/***
 * mybatis加解密构造器，按mapper方法（statement id）构建加解密适配器
 */
public class MethodCryptMetadataBuilder {
    private String statementId;
    private Class entityClass;
    private Object param;
    private Method method;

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
     *
     * @param statementId     mapper接口全名.方法名
     * @param entityClass     通用mapper调用的实体类，其他调用为null
     * @param cryptProperties 加解密配置
     * @param param           mybatis参数对象
     */
    public MethodCryptMetadataBuilder(String statementId, Class entityClass, CryptProperties cryptProperties, Object param) {
        this.statementId = statementId;
        this.entityClass = entityClass;
        this.cryptProperties = cryptProperties;
        this.param = param;
        // Resolved once here, so getMethodCrypt and the parameter scan reuse it. When it is null,
        // no annotation is found and the simple adapters receive a null Crypt.
        this.method = findMapperMethod();
    }

    /***
     * 构建方法
     */
    public MethodCryptMetadata build() {
        MethodCryptMetadata methodCryptMetadata = new MethodCryptMetadata();
        methodCryptMetadata.setMethodEncryptAdapter(buildEncryptAdapter());
        methodCryptMetadata.setMethodDecryptAdapter(buildDecryptAdapter());
        return methodCryptMetadata;
    }

    /***
     * 由statement id找mapper方法（含继承的接口方法），找不到返回null
     */
    private Method findMapperMethod() {
        // Example: "a.b.UserMapper.selectById" splits into the class "a.b.UserMapper" and the name
        // "selectById"; an id with no dot cannot name a method.
        int index = statementId.lastIndexOf('.');
        if (index < 0)
            return null;
        try {
            // getMethods includes public methods inherited from super-interfaces. With overloads,
            // whichever same-named method comes first in the array is returned.
            for (Method mapperMethod : Resources.classForName(statementId.substring(0, index)).getMethods()) {
                if (mapperMethod.getName().equals(statementId.substring(index + 1))) {
                    return mapperMethod;
                }
            }
        } catch (ClassNotFoundException ignored) {
            // 不是mapper接口，如xml中独立的statement
        }
        return null;
    }

    private Crypt getMethodCrypt() {
        return method == null ? null : method.getAnnotation(Crypt.class);
    }

    /**
     * 构造加密适配器
     */
    private MethodEncryptAdapter buildEncryptAdapter() {
        // The flags are checked first, so turning one off bypasses both entity and annotation
        // handling for that direction.
        if (!cryptProperties.getEncryptWithAnnotation())
            return EMPTY_ENCRYPT_ADAPTER;
        if (entityClass != null)
            return new CommonMapperEncryptAdapter(statementId.substring(statementId.lastIndexOf('.') + 1), cryptProperties);
        // Parameter-level @Crypt takes precedence; the method-level annotation is used only when
        // no parameter carries @Crypt.
        List<MethodAnnotationEncryptParameter> parameterList = getAnnotationEncryptParameters();
        if (CollectionUtils.isNotEmpty(parameterList))
            return new MethodAnnotationEncryptAdapter(parameterList, cryptProperties);
        // 实体中@Crypt字段由BeanCryptHandler加密
        return new SimpleMethodEncryptAdapter(getMethodCrypt(), cryptProperties);
    }

    /**
     * 带@Crypt的参数，名称取@Param的值，否则为mybatis的param1、param2...
     */
    private List<MethodAnnotationEncryptParameter> getAnnotationEncryptParameters() {
        List<MethodAnnotationEncryptParameter> parameterList = new ArrayList<>();
        if (method == null)
            return parameterList;
        Annotation[][] parameterAnnotations = method.getParameterAnnotations();
        for (int i = 0; i < parameterAnnotations.length; i++) {
            Crypt crypt = null;
            // The default follows MyBatis's positional names, counting from 1. A @Param on the
            // same parameter replaces it, whatever the annotation order. Example: f(@Param("id")
            // Long id, @Crypt String name) yields one entry named "param2".
            String paramName = "param" + (i + 1);
            for (Annotation annotation : parameterAnnotations[i]) {
                if (annotation instanceof Crypt) {
                    crypt = (Crypt) annotation;
                } else if (annotation instanceof Param) {
                    paramName = ((Param) annotation).value();
                }
            }
            if (crypt != null) {
                parameterList.add(new MethodAnnotationEncryptParameter(paramName, crypt));
            }
        }
        return parameterList;
    }

    /***
     * 构造解密适配器
     */
    private MethodDecryptAdapter buildDecryptAdapter() {
        if (!cryptProperties.getDecryptWithAnnotation())
            return EMPTY_DECRYPT_ADAPTER;
        if (entityClass != null)
            return new CommonMapperMethodDecryptAdapter(entityClass, cryptProperties);
        Crypt crypt = getMethodCrypt();
        String dynamicDecryptKeys = "";
        // Dynamic keys come only from a Map parameter that holds a non-blank "decryptKeys" entry,
        // and only when the method's @Crypt enables dynamic keys. Otherwise the adapter receives
        // the empty string.
        if (crypt != null && crypt.dynamicEnable() && param instanceof Map && ((Map) param).containsKey("decryptKeys") && StringUtils.isNotBlank(String.valueOf(((Map) param).get("decryptKeys")))) {
            dynamicDecryptKeys = String.valueOf(((Map) param).get("decryptKeys"));
        }
        // crypt is null here when the method has no @Crypt or could not be resolved.
        return new SimpleMethodDecryptAdapter(crypt, cryptProperties, dynamicDecryptKeys);
    }
}
