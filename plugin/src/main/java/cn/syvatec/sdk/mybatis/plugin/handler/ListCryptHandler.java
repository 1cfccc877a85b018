/*
 * Encrypts or decrypts a List by asking the factory for a handler per element and collecting the
 * results in a new list. doReturn short-circuits first: a null or empty list, or a list whose
 * first element is a String, Integer, Double or Float when no matching key names are configured on
 * the annotation, comes back untouched. Encryption tries to build the result as the same list
 * class, while decryption always builds an ArrayList.
 */
package cn.syvatec.sdk.mybatis.plugin.handler;

import cn.syvatec.sdk.mybatis.plugin.annotation.Crypt;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Processes List parameters element by element. An exception while encrypting an element is rethrown
 * unchecked; one while decrypting is printed and the original list is returned.
 */
public class ListCryptHandler implements CryptHandler<Object>{

    @Override
    public Object encrypt(Object param, Crypt crypt, CryptProperties cryptProperties) {
        List<Object> list = (List<Object>)param;
        if(doReturn(list, crypt, "encrypt")) return list;
        return doEncryptList(crypt, cryptProperties, list);
    }

    public List doEncryptList(Crypt crypt, CryptProperties cryptProperties, List<Object> list) {
        List result = null;
        try {
            // Needs an accessible no-arg constructor; a class without one, such as the list
            // returned by Arrays.asList, fails here and the result falls back to a new ArrayList.
            result = list.getClass().newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            result = retryNewInstance(list);
        }

        try {
            for(Object object : list) {
                result.add(CryptHandlerFactory.getCryptHandler(object, crypt).encrypt(object, crypt, cryptProperties));
            }
            return result;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private List retryNewInstance(List<Object> list) {
        return new ArrayList();
    }

    @Override
    public Object decrypt(Object param, Crypt crypt, CryptProperties cryptProperties, String dynamicDecryptKeys) {
        List<Object> list = (List<Object>)param;
        if(doReturn(list, crypt, "decrypt")) return param;
        try {
            // Sized to the input; the result is an ArrayList whatever the input list's class.
            List result = new ArrayList(list.size());
            for(Object object : list) {
                result.add(CryptHandlerFactory.getCryptHandler(object, crypt).decrypt(object, crypt, cryptProperties, dynamicDecryptKeys));
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return param;
        }
    }

    private boolean doReturn(List<Object> list, Crypt crypt, String type) {
        // CollectionUtils.isEmpty is also true for null, so a null parameter is returned as is.
        if(CollectionUtils.isEmpty(list)) return true;
        // Only the first element is inspected; e.g. a list ["a", someMap] with no encrypt keys is
        // returned whole without visiting someMap.
        if("encrypt".equals(type))
            return (crypt == null || (StringUtils.isBlank(crypt.encryptKeys()) && StringUtils.isBlank(crypt.versionEnCryptKeys())))
                    && (list.get(0) instanceof String || list.get(0) instanceof Integer || list.get(0) instanceof Double || list.get(0) instanceof Float);
        // Decrypt variant of the same rule, checking decryptKeys and versionDecryptKeys instead.
        return (crypt == null || (StringUtils.isBlank(crypt.decryptKeys()) && StringUtils.isBlank(crypt.versionDecryptKeys())))
                && (list.get(0) instanceof String || list.get(0) instanceof Integer || list.get(0) instanceof Double || list.get(0) instanceof Float);
    }
}
