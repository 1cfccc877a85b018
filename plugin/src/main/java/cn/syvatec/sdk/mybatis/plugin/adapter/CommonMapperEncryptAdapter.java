/*
 * Encrypts the parameters of generic-mapper calls before they reach SQL, so values written to or
 * compared with encrypted entity fields match what is stored. doEncrypt chooses a path from the
 * mapper method name: names containing "example" rewrite the Example and any record, names
 * containing "insert" or "update" encrypt the "record" entry, and every other call passes through.
 * For an Example, the entity's declared fields that carry @Crypt for the configured system or
 * parent version are collected and narrowed to those a condition mentions. The Example is then
 * rebuilt with encrypted values in equality, inequality, in, not in, like and not like conditions.
 */
package cn.syvatec.sdk.mybatis.plugin.adapter;

import cn.syvatec.estateplat.core.support.mybatis.mapper.Example;
import cn.syvatec.sdk.mybatis.plugin.annotation.Crypt;
import cn.syvatec.sdk.mybatis.plugin.executor.CryptType;
import cn.syvatec.sdk.mybatis.plugin.handler.CryptHandler;
import cn.syvatec.sdk.mybatis.plugin.handler.CryptHandlerFactory;
import cn.syvatec.sdk.mybatis.plugin.handler.CryptProperties;
import cn.syvatec.sdk.mybatis.plugin.handler.ListCryptHandler;
import cn.syvatec.sdk.mybatis.plugin.utils.LogicalOperatorEnum;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.binding.MapperMethod;

/**
 * 适配通用mapper
 */
public class CommonMapperEncryptAdapter implements MethodEncryptAdapter {

    /**
     * Mapper method name; doEncrypt matches it ignoring case, mostly by substring, to choose a
     * path.
     */
    private String name;
    private CryptType cryptType;
    private String systemVersion;
    private String parentSystemVersion;
    private String encrypySm4CryptKey;
    private String encryptPrivatekey;

    /**
     * Passed to every handler encrypt call; only the constructor taking CryptProperties sets it.
     */
    private CryptProperties cryptProperties;

    public CommonMapperEncryptAdapter(String name, CryptType cryptType, String systemVersion, String parentSystemVersion, String encrypySm4CryptKey, String encryptPrivatekey) {
        this.name = name;
        this.cryptType = cryptType;
        this.systemVersion = systemVersion;
        this.parentSystemVersion = parentSystemVersion;
        this.encrypySm4CryptKey = encrypySm4CryptKey;
        this.encryptPrivatekey = encryptPrivatekey;
    }

    /**
     * Copies each setting out of the properties and keeps the properties object for the handlers.
     */
    public CommonMapperEncryptAdapter(String name, CryptProperties cryptProperties) {
        this.name = name;
        this.cryptType = cryptProperties.getCryptType();
        this.systemVersion = cryptProperties.getSystemVersion();
        this.parentSystemVersion = cryptProperties.getParentSystemVersion();
        this.encrypySm4CryptKey = cryptProperties.getEncrypySm4CryptKey();
        this.encryptPrivatekey = cryptProperties.getEncryptPrivatekey();
        this.cryptProperties = cryptProperties;
    }

    @Override
    public Object doEncrypt(Object param) {
        if (param == null)
            return null;

        // Checked first, so a name such as updateByExampleSelective, which also contains "update",
        // takes the example path; that path encrypts the record too.
        if (StringUtils.containsIgnoreCase(name, "example"))
            return doExampleEncrypt(param);

        if (StringUtils.containsIgnoreCase(name, "insert") || StringUtils.containsIgnoreCase(name, "update"))
            return doInsertSelectiveEncrypt(param);

        if (name.equalsIgnoreCase("insertBatchSelective"))
            return doInsertBatchSelectiveEncrypt(param);

        if (name.equalsIgnoreCase("updateByPrimaryKeySelective"))
            return doUpdateByPrimaryKeySelectiveEncrypt(param);

        // Calls such as select or delete by primary key reach here and are returned unchanged.
        return param;
    }

    /**
     * updateByPrimaryKeySelective方法参数处理
     */
    private Object doUpdateByPrimaryKeySelectiveEncrypt(Object param) {
        return doInsertSelectiveEncrypt(param);
    }

    /**
     * insertBatchSelective方法参数处理
     */
    private Object doInsertBatchSelectiveEncrypt(Object param) {
        return doInsertSelectiveEncrypt(param);
    }

    /**
     * 处理mybatis方法入参
     *
     * @return 处理之后返回的目标对象
     */
    private Object doInsertSelectiveEncrypt(Object param) {
        // The parameter must be a Map holding "record"; the handler is chosen from the record's
        // own type, with no field annotation.
        Object record = ((Map) param).get("record");
        Object encryptRecord = CryptHandlerFactory.getCryptHandler(record, null).encrypt(record, null,cryptProperties);
        // A fresh ParamMap carries only "record" and its positional alias "param1", so no other
        // entries of the incoming map are in the result.
        MapperMethod.ParamMap paramMap = new MapperMethod.ParamMap();
        paramMap.put("record", encryptRecord);
        paramMap.put("param1", encryptRecord);
        return paramMap;
    }

    /**
     * 对查询属性进行加密
     */
    private Object doExampleEncrypt(Object param) {
        // Only a Map holding an "example" entry is rewritten; anything else passes through
        // unchanged. The record of an update by example is encrypted as on insert.
        if (param instanceof Map && ((Map) param).containsKey("example")) {
            // Merging the encrypted record back with putAll keeps the "example" entry and the rest
            // of the map intact.
            if (((Map) param).containsKey("record"))
                ((Map) param).putAll((Map) doInsertSelectiveEncrypt(param));
            Example example = (Example) ((Map) param).get("example");
            Class entityClass = example.getEntityClass();
            // When the Example carries no entity class, the "entityClass" entry of the map is used
            // instead.
            if (entityClass == null && ((Map) param).containsKey("entityClass")) {
                entityClass = (Class) ((Map) param).get("entityClass");
            }
            // Without criteria there are no condition values to encrypt.
            if (CollectionUtils.isEmpty(example.getOredCriteria())) {
                return param;
            }
            // Only fields declared on the entity class itself are read, not inherited ones.
            Field[] fields = entityClass.getDeclaredFields();
            if (ArrayUtils.isEmpty(fields)) {
                return param;
            }
            Map<String, Crypt> cryptFieldMap = getCryptFieldMap(fields);
            if (MapUtils.isEmpty(cryptFieldMap)) {
                return param;
            }

            // Nothing is rewritten when no condition mentions an encrypted field, so the original
            // Example stays in place.
            Map<String, Crypt> needCryptFieldMap = getNeedCryptFieldMap(cryptFieldMap, example);
            if (MapUtils.isEmpty(needCryptFieldMap))
                return param;

            // The rebuilt Example replaces the original under both its name and the positional
            // alias "param2".
            Example newExample = convertEncryptValue(example, needCryptFieldMap);
            ((Map) param).put("example", newExample);
            ((Map) param).put("param2", newExample);
            return param;
        }
            return param;
    }

    /**
     * Coarse filter that keeps every encrypted field whose name appears anywhere in a condition,
     * ignoring case and underscores, so a column name matches too. A field "name" is also kept for
     * a condition on "username"; the exact match happens in convertEncryptValue.
     */
    private Map<String,Crypt> getNeedCryptFieldMap(Map<String, Crypt> cryptFields, Example example) {
        Map<String, Crypt> cryptMap = new HashMap<>(cryptFields.size());
        for(Example.Criteria criteria:example.getOredCriteria()){
            List<Example.Criterion> criterionList = criteria.getCriteria();
            if(CollectionUtils.isEmpty(criterionList))continue;
            for(Example.Criterion criterion:criterionList){
                for(Map.Entry<String,Crypt> entry : cryptFields.entrySet()){
                    // Example: condition "user_name =" without underscores is "username =", which
                    // contains the field key "userName" ignoring case, so that field is kept.
                    if(StringUtils.containsIgnoreCase(StringUtils.remove(criterion.getCondition(), '_'),StringUtils.remove(entry.getKey(), '_'))){
                        cryptMap.put(entry.getKey(),entry.getValue());
                    }
                }
            }
        }
        return cryptMap;
    }

    /**
     * 转换参数加密后的值
     */
    private Example convertEncryptValue(Example example, Map<String, Crypt> cryptFieldMap) {
        // Only the entity class, order-by clause and distinct flag carry over from the original;
        // criteria are rebuilt one by one below.
        Example newExample = new Example(example.getEntityClass());
        newExample.setOrderByClause(example.getOrderByClause());
        newExample.setDistinct(example.isDistinct());
        for (Example.Criteria criteria : example.getOredCriteria()) {
            // Criteria the Example reports as not valid are left out of the new Example.
            if (!criteria.isValid())
                continue;
            Example.Criteria newCriteria = newExample.createCriteria();
            List<Example.Criterion> criterionList = criteria.getCriteria();
            for (Example.Criterion criterion : criterionList) {
                // Set when the condition was re-added with an encrypted value; otherwise the
                // original criterion is copied unchanged, as for operators not handled below or
                // fields that are not encrypted.
                boolean matchField = false;
                // Empty when the condition text contains none of the known operators; then the
                // criterion is copied as is.
                String logicalOperator = matchLogicalOperator(criterion);
                if(StringUtils.isNotBlank(logicalOperator)) {
                    // The field name is the condition text before the last occurrence of the
                    // operator, a property or column name. It is turned into the declared name of
                    // the encrypted field it names, the key of cryptFieldMap.
                    int index = criterion.getCondition().lastIndexOf(logicalOperator);
                    String fieldName = getCryptFieldName(cryptFieldMap, criterion.getCondition().substring(0, index));
                    // A name that is not a key, such as "username" when only "name" is encrypted,
                    // keeps its original criterion.
                    if (cryptFieldMap.containsKey(fieldName)) {
                        // The new condition is built from the declared field name and the value
                        // encrypted by a handler chosen for that value and field annotation.
                        if (StringUtils.equals(LogicalOperatorEnum.andEqualTo.getOperator(), logicalOperator)) {
                            newCriteria.andEqualTo(fieldName, CryptHandlerFactory.getCryptHandler(criterion.getValue(), cryptFieldMap.get(fieldName)).encrypt(criterion.getValue(), cryptFieldMap.get(fieldName), cryptProperties));
                            matchField = true;
                        } else if (StringUtils.equals(LogicalOperatorEnum.andNotEqualTo.getOperator(), logicalOperator)) {
                            newCriteria.andNotEqualTo(fieldName, CryptHandlerFactory.getCryptHandler(criterion.getValue(), cryptFieldMap.get(fieldName)).encrypt(criterion.getValue(), cryptFieldMap.get(fieldName), cryptProperties));
                            matchField = true;
                        } else if (StringUtils.equals(LogicalOperatorEnum.andNotIn.getOperator(), logicalOperator)) {
                            CryptHandler cryptHandler = CryptHandlerFactory.getCryptHandler(criterion.getValue(), cryptFieldMap.get(fieldName));
                            // In and not in are rewritten only when the value gets a
                            // ListCryptHandler; with any other handler matchField stays false and
                            // the criterion is kept unencrypted.
                            if (cryptHandler instanceof ListCryptHandler) {
                                ListCryptHandler listCryptHandler = (ListCryptHandler) cryptHandler;
                                newCriteria.andNotIn(fieldName, listCryptHandler.doEncryptList(cryptFieldMap.get(fieldName), cryptProperties, (List) criterion.getValue()));
                                matchField = true;
                            }
                        } else if (StringUtils.equals(LogicalOperatorEnum.andIn.getOperator(), logicalOperator)) {
                            CryptHandler cryptHandler = CryptHandlerFactory.getCryptHandler(criterion.getValue(), cryptFieldMap.get(fieldName));
                            if (cryptHandler instanceof ListCryptHandler) {
                                ListCryptHandler listCryptHandler = (ListCryptHandler) cryptHandler;
                                newCriteria.andIn(fieldName, listCryptHandler.doEncryptList(cryptFieldMap.get(fieldName), cryptProperties, (List) criterion.getValue()));
                                matchField = true;
                            }
                        }else if (StringUtils.equals(LogicalOperatorEnum.andNotLike.getOperator(), logicalOperator)) {
                            // The encrypted result is turned into a String with String.valueOf
                            // before being used as the like pattern.
                            newCriteria.andNotLike(fieldName, String.valueOf(CryptHandlerFactory.getCryptHandler(criterion.getValue(), cryptFieldMap.get(fieldName)).encrypt(criterion.getValue(), cryptFieldMap.get(fieldName), cryptProperties)));
                            matchField = true;
                        }else if (StringUtils.equals(LogicalOperatorEnum.andLike.getOperator(), logicalOperator)) {
                            newCriteria.andLike(fieldName, String.valueOf(CryptHandlerFactory.getCryptHandler(criterion.getValue(), cryptFieldMap.get(fieldName)).encrypt(criterion.getValue(), cryptFieldMap.get(fieldName), cryptProperties)));
                            matchField = true;
                        }
                    }
                }
                if(matchField)continue;
                // The same criterion object is added to the new criteria, so its condition text
                // and value are kept as they were.
                newCriteria.getCriteria().add(criterion);
            }
        }
        return newExample;
    }

    /**
     * Returns the first operator, in enum declaration order, whose last occurrence in the
     * condition lies past index 0, so an operator at the very start does not count; when one
     * operator's text contains another's, the earlier enum entry wins.
     */
    private String matchLogicalOperator(Example.Criterion criterion) {
        for(LogicalOperatorEnum logicalOperatorEnum:LogicalOperatorEnum.values()){
            if(criterion.getCondition().lastIndexOf(logicalOperatorEnum.getOperator())>0){
                return logicalOperatorEnum.getOperator();
            }
        }
        return "";
    }

    /**
     * The declared name of the encrypted field that a property or column name stands for, ignoring
     * case and underscores; the name itself when none does.
     */
    private String getCryptFieldName(Map<String, Crypt> cryptFieldMap, String name) {
        // Keys are tried in HashMap iteration order and the first match wins, e.g. "user_name"
        // yields key "userName".
        for (String key : cryptFieldMap.keySet()) {
            if (StringUtils.equalsIgnoreCase(StringUtils.remove(key, '_'), StringUtils.remove(name, '_')))
                return key;
        }
        return name;
    }

    private Map<String, Crypt> getCryptFieldMap(Field[] fields) {
        Map<String, Crypt> cryptFieldMap = new HashMap<>(fields.length);
        for (Field field : fields) {
            field.setAccessible(true);
            Crypt cryptField = field.getAnnotation(Crypt.class);
            if (cryptField != null) {
                // Example: versions "v1,v2" with systemVersion "v2" keeps the field; a field whose
                // list names neither version is left out.
                String versions = cryptField.versions();
                String[] versionArrs = StringUtils.split(versions, ",");
                if (ArrayUtils.contains(versionArrs, parentSystemVersion) || ArrayUtils.contains(versionArrs, systemVersion)) {
                    cryptFieldMap.put(field.getName(), cryptField);
                }
            }
        }
        return cryptFieldMap;
    }
}
