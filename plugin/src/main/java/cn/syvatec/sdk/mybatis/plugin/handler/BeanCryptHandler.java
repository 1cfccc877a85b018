/*
 * Encrypts and decrypts the annotated fields of an arbitrary object by reflection, handing each
 * non-null field value to the handler that CryptHandlerFactory picks for that value and that
 * field's Crypt annotation, so nested values are processed by their own handlers. The fields to
 * process are found once per class by getEncryptFields or getDecryptFields and kept in two static
 * maps shared by all instances. encrypt works on a copy of the bean, while decrypt writes its
 * results back into the object it was given.
 */
package cn.syvatec.sdk.mybatis.plugin.handler;

import cn.syvatec.sdk.mybatis.plugin.annotation.Crypt;
import cn.syvatec.sdk.mybatis.plugin.exception.MyRuntimeException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Crypt handler for bean.
 *
 */
public class BeanCryptHandler implements CryptHandler<Object> {

    // 类加密映射
    private static final ConcurrentHashMap<Class, List<CryptField>> CLASS_ENCRYPT_MAP = new ConcurrentHashMap<>();
    // 类解密映射
    private static final ConcurrentHashMap<Class, List<CryptField>> CLASS_DECRYPT_MAP = new ConcurrentHashMap<>();

    @Override
    public Object encrypt(Object bean, Crypt crypt, CryptProperties cryptProperties) {
        if (Objects.isNull(bean)) {
            return null;
        }
        Object result;
        try {
            // cloneBean copies the properties into a new instance, so the caller's object keeps
            // its plain values; any reflection failure during the copy is rethrown unchecked with
            // the original message.
            result = BeanUtils.cloneBean(bean);
        } catch (Exception e) {
            throw new MyRuntimeException(e.getMessage());
        }
        List<CryptField> fieldList = getEncryptFields(result.getClass(), crypt, cryptProperties.getSystemVersion());
        if (CollectionUtils.isEmpty(fieldList)) {
            // When no fields match, the original bean is returned rather than the clone.
            return bean;
        }

        for (CryptField cryptField : fieldList) {
            try {
                // The fields may be private, so access is opened before they are read or written.
                cryptField.field.setAccessible(true);
                Object obj = cryptField.field.get(result);
                if (Objects.nonNull(obj)) {
                    /**
                     * 获取当前字段的加密处理器并执行加密
                     */
                    Object encrypted = CryptHandlerFactory.getCryptHandler(obj, cryptField.crypt).encrypt(obj, cryptField.crypt, cryptProperties);
                    // The encrypted value replaces the field on the copy only; a null field is
                    // left as it is.
                    cryptField.field.set(result, encrypted);
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                throw new MyRuntimeException();
            }
        }
        return result;
    }

    /**
     * 获取待加密处理字段信息
     *
     * @param clazz
     * @param crypt
     * @param systemVersion
     * @return
     */
    private List<CryptField> getEncryptFields(Class clazz, Crypt crypt, String systemVersion) {
        List<CryptField> fieldList = new ArrayList<>();
        if (Objects.isNull(clazz)) {
            return fieldList;
        }
        // 同类检测已经执行了则不再重复执行
        if (CLASS_ENCRYPT_MAP.containsKey(clazz)) {
            // The cache key is the class alone, so the version seen on the first call decides the
            // list that is returned for that class afterwards.
            return CLASS_ENCRYPT_MAP.get(clazz);
        }

        // getDeclaredFields returns only the fields declared on this class itself, so annotated
        // fields inherited from a superclass are not included.
        Field[] objFields = clazz.getDeclaredFields();

        for (Field field : objFields) {
            Crypt fieldCrypt = field.getAnnotation(Crypt.class);
            if (fieldCrypt != null && fieldCrypt.encrypt()) {
                // versions is comma-separated, and a field matches when it lists the current
                // system version or the token standard; for example, versions "standard,v2" with
                // system version "v1" still matches through standard.
                List<String> versionList = Arrays.asList(StringUtils.split(fieldCrypt.versions(), ","));
                if (versionList.contains(systemVersion) || versionList.contains("standard")) {
                    fieldList.add(new CryptField(fieldCrypt, field));
                }
            }
        }
        // An empty list is cached too, so classes without annotated fields are not scanned again.
        CLASS_ENCRYPT_MAP.put(clazz, fieldList);
        return fieldList;
    }

    /**
     * 获取待解密处理字段信息
     *
     * @param clazz
     * @return
     */
    private List<CryptField> getDecryptFields(Class clazz, Crypt crypt, String systemVersion) {
        List<CryptField> fieldList = new ArrayList<>();
        if (Objects.isNull(clazz)) {
            return fieldList;
        }
        // 同类检测已经执行了则不再重复执行
        if (CLASS_DECRYPT_MAP.containsKey(clazz)) {
            return CLASS_DECRYPT_MAP.get(clazz);
        }

        Field[] objFields = clazz.getDeclaredFields();

        for (Field field : objFields) {
            Crypt fieldCrypt = field.getAnnotation(Crypt.class);
            // Uses the same selection as encryption, but is gated on the annotation's decrypt flag
            // instead of encrypt.
            if (fieldCrypt != null && fieldCrypt.decrypt()) {
                List<String> versionList = Arrays.asList(StringUtils.split(fieldCrypt.versions(), ","));
                if (versionList.contains(systemVersion) || versionList.contains("standard")) {
                    fieldList.add(new CryptField(fieldCrypt, field));
                }
            }
        }
        CLASS_DECRYPT_MAP.put(clazz, fieldList);
        return fieldList;
    }

    @Override
    public Object decrypt(Object param, Crypt crypt, CryptProperties cryptProperties, String dynamicDecryptKeys) {
        if (Objects.isNull(param)) {
            return null;
        }

        // Unlike encrypt, no copy is made here: decrypted values are written straight into param,
        // and that same object is returned.
        List<CryptField> fieldList = getDecryptFields(param.getClass(), crypt, cryptProperties.getSystemVersion());

        for (CryptField cryptField : fieldList) {
            try {
                cryptField.field.setAccessible(true);
                Object obj = cryptField.field.get(param);
                if (Objects.nonNull(obj)) {
                    // dynamicDecryptKeys is passed through unchanged, so nested handlers receive
                    // it as well.
                    Object decrypted = CryptHandlerFactory.getCryptHandler(obj, cryptField.crypt).decrypt(obj, cryptField.crypt, cryptProperties, dynamicDecryptKeys);
                    cryptField.field.set(param, decrypted);
                }
            } catch (IllegalAccessException e) {
                throw new MyRuntimeException();
            }
        }
        return param;
    }

    /**
     * inner class
     * 加密字段
     *
     */
    private class CryptField {
        /**
         * 字段
         */
        private Field field;
        /**
         * 加解密注解
         */
        private Crypt crypt;

        /**
         * Pairs a reflected field with its own annotation, so the per-field settings travel with
         * the field through the cache.
         */
        private CryptField(Crypt crypt, Field field) {
            this.crypt = crypt;
            this.field = field;
        }
    }
}
