/*
 * Encrypts or decrypts chosen entries of a Map. The keys to process come from the Crypt
 * annotation, the system and parent system versions, and optionally a dynamic key list. Key lists
 * are lower-cased and compared with each entry key lower-cased, so matching ignores case. Both
 * directions build a new LinkedCaseInsensitiveMap holding every original entry in iteration order,
 * with only the chosen values replaced, and leave the input map unchanged. Each chosen value goes
 * back through CryptHandlerFactory, so the value's own type decides how it is processed.
 */
package cn.syvatec.sdk.mybatis.plugin.handler;

import cn.syvatec.sdk.mybatis.plugin.annotation.Crypt;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.LinkedCaseInsensitiveMap;

/**
 * CryptHandler: map类型
 */
public class MapCryptHandler implements CryptHandler {

    //加密map
    @Override
    public Object encrypt(Object param, Crypt crypt, CryptProperties cryptProperties) {
        // Returns the parameter as is when the annotation is absent or disabled, or when no key
        // source can apply for the current version.
        if (unNeedEncrypt(crypt, cryptProperties.getSystemVersion(), cryptProperties.getParentSystemVersion(), param)) {
            return param;
        }

        Map map = (Map) param;
        // The key list returned here is already lower-cased.
        List<String> encryptKeyList = getMapEncryptKeys((Map<String, Object>) param, crypt, cryptProperties.getSystemVersion(), cryptProperties.getParentSystemVersion());
        // When no keys are chosen there is nothing to encrypt, so the original map is returned
        // rather than a copy.
        if (CollectionUtils.isEmpty(encryptKeyList)) {
            return param;
        }
        // The case-insensitive copy keeps the original key spelling and order and still allows
        // lookups in any case.
        LinkedCaseInsensitiveMap encryptMap = new LinkedCaseInsensitiveMap(map.size());

        Iterator ie = map.entrySet().iterator();
        while (ie.hasNext()) {
            Map.Entry entry = (Map.Entry) ie.next();
            // Entry keys must be Strings, since any other key type fails this cast with
            // ClassCastException.
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            // Example: the key list [phone] matches the entry key "Phone" because the entry key is
            // lower-cased before the lookup.
            if (encryptKeyList.contains(key.toLowerCase())) {
                // The handler is picked for each value separately, so a nested value is encrypted
                // according to its own type.
                encryptMap.put(key, CryptHandlerFactory.getCryptHandler(value, crypt).encrypt(value, crypt, cryptProperties));
            } else {
                encryptMap.put(key, value);
            }
        }

        return encryptMap;
    }
    //是否无需加密
    private boolean unNeedEncrypt(Crypt crypt, String systemVersion, String parentSystemVersion, Object param) {
        // Skips encryption when the annotation is missing or has encrypt off. It also skips when
        // no key source applies: on version "standard" there are no encryptKeys and no usable
        // dynamic "encryptKeys" entry, or on any other version there are no versionEnCryptKeys and
        // no usable dynamic entry. That last case applies only if the parent version is not
        // "standard" or the static keys are blank.
        Map parameter = (Map) param;
        // crypt是否空，是否加密，是否配置动态key，配置key
        return crypt == null || !crypt.encrypt() ||
                (StringUtils.equals(systemVersion, "standard") && StringUtils.isBlank(crypt.encryptKeys()) && (!crypt.dynamicEnable() || StringUtils.isBlank(String.valueOf(parameter.get("encryptKeys"))))
                        || (!StringUtils.equals(systemVersion, "standard")) && StringUtils.isBlank(crypt.versionEnCryptKeys()) && (!crypt.dynamicEnable() || crypt.dynamicEnable() && StringUtils.isBlank(String.valueOf(parameter.get("encryptKeys")))))
                        && ((StringUtils.equalsIgnoreCase(parentSystemVersion,"standard") && StringUtils.isBlank(crypt.encryptKeys())) || !StringUtils.equalsIgnoreCase(parentSystemVersion,"standard"));
    }

    //获取加密map中key
    private List<String> getMapEncryptKeys(Map<String, Object> param, Crypt crypt, String systemVersion, String parentSystemVersion) {
        // On version "standard", static encryptKeys win outright; for example, "Name,Phone" gives
        // [name, phone].
        if (StringUtils.equals(systemVersion, "standard") && StringUtils.isNotBlank(crypt.encryptKeys())) {
            return convertKeyToLowerCase(StringUtils.split(crypt.encryptKeys(), ","));
        }
        List<String> standardEncryptKeyList = new ArrayList<>();
        // Static keys are also collected here, because they become the parent keys when the parent
        // version is "standard".
        if(StringUtils.isNotBlank(crypt.encryptKeys())){
            standardEncryptKeyList.addAll(convertKeyToLowerCase(StringUtils.split(crypt.encryptKeys(), ",")));
        }

        List<String> versionEncryptKeyList = new ArrayList<>();
        List<String> parentEncryptKeyList = new ArrayList<>();
        // A case-insensitive substring test guards the JSON parse. versionEnCryptKeys is read as a
        // JSON object that maps a version name to comma-separated keys, for example
        // {"v2":"phone"}.
        if (StringUtils.containsIgnoreCase(crypt.versionEnCryptKeys(), systemVersion) || StringUtils.containsIgnoreCase(crypt.versionEnCryptKeys(), parentSystemVersion)) {
            Map<String, String> versionEncryptKeyMap = JSON.parseObject(crypt.versionEnCryptKeys(), Map.class);
            if(versionEncryptKeyMap.containsKey(systemVersion) && StringUtils.isNotBlank(versionEncryptKeyMap.get(systemVersion))){
                versionEncryptKeyList.addAll(convertKeyToLowerCase(StringUtils.split(versionEncryptKeyMap.get(systemVersion), ",")));
            }
            // The parent version's own entry in the same JSON object supplies the parent keys.
            if(versionEncryptKeyMap.containsKey(parentSystemVersion) && StringUtils.isNotBlank(versionEncryptKeyMap.get(parentSystemVersion))){
                parentEncryptKeyList.addAll(convertKeyToLowerCase(StringUtils.split(versionEncryptKeyMap.get(parentSystemVersion), ",")));
            }
        }

        // A "standard" parent takes the static keys instead and replaces any JSON entry found for
        // it.
        if (StringUtils.equalsIgnoreCase(parentSystemVersion,"standard")){
            parentEncryptKeyList = standardEncryptKeyList;
        }
        // Precedence is: parent keys alone, else version keys merged onto the parent keys, else
        // the dynamic list, else an empty list.
        if(CollectionUtils.isEmpty(versionEncryptKeyList) && CollectionUtils.isNotEmpty(parentEncryptKeyList)){
            return parentEncryptKeyList;
        }else if(CollectionUtils.isNotEmpty(versionEncryptKeyList)){
            if(CollectionUtils.isNotEmpty(parentEncryptKeyList)){
                // Example: parent [name] and version [phone, name] give [name, phone]. Duplicates
                // are dropped and the parent order comes first.
                for (String key : versionEncryptKeyList) {
                    if(!parentEncryptKeyList.contains(key)){
                        parentEncryptKeyList.add(key);
                    }
                }
                return parentEncryptKeyList;
            }else{
                return versionEncryptKeyList;
            }
        }else if(crypt.dynamicEnable() && param.containsKey("encryptKeys") && StringUtils.isNotBlank(String.valueOf(param.get("encryptKeys")))){
            return convertKeyToLowerCase(StringUtils.split(String.valueOf(param.get("encryptKeys")), ","));
        }else{
            // An empty list makes encrypt return the original map.
            return new ArrayList<>(0);
        }
    }

    //转换key为小写
    private List<String> convertKeyToLowerCase(String[] keys) {
        // Each key is lower-cased but not trimmed, so "a, b" yields "a" and " b".
        // StringUtils.split drops empty tokens, so "a,,b" gives two keys.
        List<String> keyList = new ArrayList<>();
        for (String key : keys) {
            keyList.add(key.toLowerCase());
        }
        return keyList;
    }

    //解密map
    @Override
    public Object decrypt(Object param, Crypt crypt, CryptProperties cryptProperties, String dynamicDecryptKeys) {
        // Decrypts only when the annotation is present with decrypt on and at least one of these
        // is set: decryptKeys, versionDecryptKeys, or dynamicEnable with a non-blank
        // dynamicDecryptKeys. Anything else returns the input unchanged.
        if (crypt != null && (!StringUtils.isBlank(crypt.decryptKeys())
                || !StringUtils.isBlank(crypt.versionDecryptKeys())
                || (crypt.dynamicEnable() && (!crypt.dynamicEnable() || !StringUtils.isBlank(dynamicDecryptKeys))))
                && crypt.decrypt()) {
            // Unlike encryption, the dynamic keys come from the caller's dynamicDecryptKeys
            // argument, not from an entry in the map.
            List<String> decryptKeyList = getDecryptKeyList(crypt, cryptProperties.getSystemVersion(), cryptProperties.getParentSystemVersion(), dynamicDecryptKeys);
            if (CollectionUtils.isEmpty(decryptKeyList)) {
                return param;
            } else {
                Map map = (Map) param;
                // The copy works the same way as in encryption, and dynamicDecryptKeys is passed
                // down to each nested handler.
                LinkedCaseInsensitiveMap decryptMap = new LinkedCaseInsensitiveMap(map.size());

                Iterator ie = map.entrySet().iterator();
                while (ie.hasNext()) {
                    Map.Entry entry = (Map.Entry) ie.next();
                    String key = (String) entry.getKey();
                    Object value = entry.getValue();
                    if (decryptKeyList.contains(key.toLowerCase())) {
                        decryptMap.put(key, CryptHandlerFactory.getCryptHandler(value, crypt).decrypt(value, crypt, cryptProperties, dynamicDecryptKeys));
                    } else {
                        decryptMap.put(key, value);
                    }
                }

                return decryptMap;
            }
        } else {
            return param;
        }
    }
    //  获取解密key
    private List<String> getDecryptKeyList(Crypt crypt, String systemVersion, String parentSystemVersion, String dynamicDecryptKeys) {
        // Key selection mirrors getMapEncryptKeys, using decryptKeys and versionDecryptKeys in
        // place of the encryption settings.
        if (StringUtils.equals(systemVersion, "standard") && StringUtils.isNotBlank(crypt.decryptKeys())) {
            return convertKeyToLowerCase(StringUtils.split(crypt.decryptKeys(), ","));
        }
        List<String> standardDecryptKeyList = new ArrayList<>();
        List<String> parentDecryptKeyList = new ArrayList<>();
        if (StringUtils.isNotBlank(crypt.decryptKeys())) {
            standardDecryptKeyList.addAll(convertKeyToLowerCase(StringUtils.split(crypt.decryptKeys(), ",")));
        }

        List<String> versionDecryptKeyList = new ArrayList<>();
        if (StringUtils.containsIgnoreCase(crypt.versionDecryptKeys(), systemVersion) || StringUtils.containsIgnoreCase(crypt.versionDecryptKeys(), parentSystemVersion)) {
            Map<String, String> versionDecryptKeyMap = JSON.parseObject(crypt.versionDecryptKeys(), Map.class);
            if (versionDecryptKeyMap.containsKey(systemVersion) && StringUtils.isNotBlank(versionDecryptKeyMap.get(systemVersion))) {
                versionDecryptKeyList.addAll(convertKeyToLowerCase(StringUtils.split(versionDecryptKeyMap.get(systemVersion), ",")));
            }
            if(versionDecryptKeyMap.containsKey(parentSystemVersion) && StringUtils.isNotBlank(versionDecryptKeyMap.get(parentSystemVersion))){
                parentDecryptKeyList.addAll(convertKeyToLowerCase(StringUtils.split(versionDecryptKeyMap.get(parentSystemVersion), ",")));
            }
        }
        // A "standard" parent again takes the static decryptKeys in place of its JSON entry.
        if (StringUtils.equalsIgnoreCase(parentSystemVersion,"standard")){
            parentDecryptKeyList = standardDecryptKeyList;
        }
        if(CollectionUtils.isEmpty(versionDecryptKeyList) && CollectionUtils.isNotEmpty(parentDecryptKeyList)){
            return parentDecryptKeyList;
        }else if(CollectionUtils.isNotEmpty(versionDecryptKeyList)){
            if(CollectionUtils.isNotEmpty(parentDecryptKeyList)){
                for (String key : versionDecryptKeyList) {
                    if(!parentDecryptKeyList.contains(key)){
                        parentDecryptKeyList.add(key);
                    }
                }
                return parentDecryptKeyList;
            }else{
                return versionDecryptKeyList;
            }
        }else if(crypt.dynamicEnable()
                && StringUtils.isNotBlank(dynamicDecryptKeys)){
            // Dynamic keys are the last resort; for example, "idCard,Phone" gives [idcard, phone].
            return convertKeyToLowerCase(StringUtils.split(dynamicDecryptKeys, ","));
        }else{
            return new ArrayList<>(0);
        }
    }
}
