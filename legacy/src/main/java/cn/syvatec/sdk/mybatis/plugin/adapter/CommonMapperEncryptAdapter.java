/*
 * Encrypts the parameters of generic-mapper statements before they run, choosing the work by the
 * statement name given to the constructor. Record-style calls hand the entity, or the record entry
 * of a parameter map, to a CryptHandlerFactory handler. Example-style calls also rebuild the
 * Example. getCryptFieldMap collects the entity's encrypted fields for the configured
 * systemVersion. convertEncryptValue then copies each criterion, encrypting its values when its
 * column maps to one of those fields. cryptType and systemVersion are passed to every handler
 * call.
 */
package cn.syvatec.sdk.mybatis.plugin.adapter;

import cn.syvatec.realestate.common.core.support.mybatis.mapper.Example;
import cn.syvatec.sdk.mybatis.plugin.annotation.Crypt;
import cn.syvatec.sdk.mybatis.plugin.annotation.FieldCrypt;
import cn.syvatec.sdk.mybatis.plugin.executor.CryptType;
import cn.syvatec.sdk.mybatis.plugin.handler.CryptHandlerFactory;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.binding.MapperMethod;

//通用mapper加密实现
public class CommonMapperEncryptAdapter implements MethodEncryptAdapter {
    /**
     * The statement name that doEncrypt matches against; it must not be null.
     */
    private String name;

    private CryptType cryptType;

    private String systemVersion;


    public CommonMapperEncryptAdapter(String name, CryptType cryptType, String systemVersion) {
        this.name = name;
        this.cryptType = cryptType;
        this.systemVersion = systemVersion;
    }

    @Override
    public Object doEncrypt(Object param) {
        // A null parameter returns null for every statement name.
        if (param == null) {
            return null;
        }
        // The Example test runs first, so a name such as selectByExample or
        // updateByExampleSelective takes the Example path. The later tests compare whole names,
        // ignoring case. Any other name, such as selectByPrimaryKey, returns param unchanged.
        if (name.contains("example") || name.contains("Example")) {
            return doExampleEncrypt(param);
        }else if (name.equalsIgnoreCase("select")) {
            // select, insert, insertSelective, both updateByPrimaryKey forms and delete all end in
            // the same record encryption.
            return doInsertSelectiveEncrypt(param);
        }else if (name.equalsIgnoreCase("insertSelective") || name.equalsIgnoreCase("insert")) {
            return doInsertSelectiveEncrypt(param);
        }else if (name.equalsIgnoreCase("updateByPrimaryKeySelective") || name.equalsIgnoreCase("updateByPrimaryKey")) {
            return doUpdateByPrimaryKeySelectiveEncrypt(param);
        }else if (name.equalsIgnoreCase("delete")) {
            return doInsertSelectiveEncrypt(param);
        }
        return param;
    }

    /**
     * Like the two helpers below, this only delegates to doInsertSelectiveEncrypt.
     */
    private Object doDeleteEncrypt(Object param) {
        return doInsertSelectiveEncrypt(param);
    }

    private Object doUpdateByPrimaryKeySelectiveEncrypt(Object param) {
       return doInsertSelectiveEncrypt(param);
    }

    private Object doInsertBatchSelectiveEncrypt(Object param) {
        return doInsertSelectiveEncrypt(param);
    }

    /**
     * Expects a Map holding "record" or the entity itself. For a Map the result is a new ParamMap
     * with only record and param1, so other entries of the input map are not carried over; the
     * entity itself comes back encrypted. Any exception is rethrown unchecked.
     */
    private Object doInsertSelectiveEncrypt(Object param) {
        try {
            if (!(param instanceof Map)) {
                // A non-Map parameter is taken as the entity itself and encrypted with a null
                // Crypt annotation.
                return CryptHandlerFactory.getCryptHandler(param, null).encrypt(param, null, cryptType, systemVersion);
            }
            Object record = ((Map) param).get("record");
            // A map without a record is returned exactly as it came.
            if(!Objects.nonNull(record)){
                return param;
            }
            Object encryptRecord = CryptHandlerFactory.getCryptHandler(record, null).encrypt(record, null, cryptType,systemVersion);


            // ParamMap is the MyBatis map for named parameters. record and param1 both point to
            // the encrypted entity, so either name in the SQL resolves to it.
            Map paramMap = new MapperMethod.ParamMap();
            paramMap.put("record", encryptRecord);
            paramMap.put("param1", encryptRecord);

            return paramMap;
        }catch (Exception e){
            throw new IllegalStateException(e);
        }
    }

    //处理包含Example参数的方法的加密，同时处理record参数
    private Object doExampleEncrypt(Object param) {
        //当参数是Map,并且有example参数时，说明是通用mapper参数
        if (param instanceof Map && ((Map) param).containsKey("example")) {
            // The entity class comes from an entityClass entry, or else from the record's class;
            // with neither, the Example is left alone.
            Class entityClass = null;
            if(((Map) param).containsKey("entityClass")){
                entityClass = (Class) ((Map) param).get("entityClass");
            }else if(((Map) param).containsKey("record")){
                Object record = ((Map) param).get("record");
                entityClass = record.getClass();
            }else{
                return param;
            }

            Example example = (Example) ((Map) param).get("example");
            // The record is still encrypted when there are no criteria.
            if (CollectionUtils.isEmpty(example.getOredCriteria())) {
                ((Map) param).putAll((Map) doInsertSelectiveEncrypt(param));
                return param;
            }

            // Only fields declared on the entity class itself are read, not inherited ones.
            Field[] fields = entityClass.getDeclaredFields();
            // With no fields, or no encrypted fields, the param comes back untouched, record
            // included.
            if (ArrayUtils.isEmpty(fields)) {
                return param;
            }
            Map<String, Crypt> cryptFieldMap = getCryptFieldMap(fields);
            if (MapUtils.isEmpty(cryptFieldMap)) {
                return param;
            }
            // The rebuilt Example is stored under both example and param2, the two names MyBatis
            // gives the second mapper argument.
            Example newExample = convertEncryptValue(example, cryptFieldMap);
            //重设example

            ((Map) param).put("example", newExample);
            ((Map) param).put("param2", newExample);

            // A non-null record is encrypted into this map, which keeps its example entries.
            ((Map) param).putAll((Map) doInsertSelectiveEncrypt(param));

            return param;
        }

        return param;

    }

    /**
     * Copies each valid criteria group into a fresh Example, encrypting the values of mapped
     * fields. The field name is the condition text before its first space: the declared name of
     * the encrypted field it names, ignoring case and underscores ("USER_NAME =" gives "userName"),
     * else that text lower-cased.
     */
    private Example convertEncryptValue(Example example, Map<String, Crypt> cryptFieldMap) {
        // The copy keeps the entity class; its groups are rebuilt one by one below.
        Example newExample = new Example(example.getEntityClass());

        for (Example.Criteria criteria : example.getOredCriteria()) {
              // Invalid groups are dropped from the copy entirely.
              if (!criteria.isValid()) {
                continue;
            }
            Example.Criteria newCriteria = newExample.createCriteria();
            List<Example.Criterion> criterionList = criteria.getCriteria();
            for (Example.Criterion criterion : criterionList) {
                //获得字段的名字
                int endIndex = criterion.getCondition().indexOf(" ");
                String fieldName = getCryptFieldName(cryptFieldMap, criterion.getCondition().substring(0, endIndex));
                Object firstValue = null;
                Object secondValue = null;
                //模糊查询时的前模糊like
                Boolean isLeftLike = false;
                //模糊查询时的后模糊like
                Boolean isRightLike = false;

                //如果不是空
                if (!criterion.isNoValue()) {
                    Object currentParamValue = criterion.getValue();

                    //特意处理like查询，将头尾的%去掉，加密后再加上
                    if (currentParamValue instanceof String) {
                        // Example: the value "%abc%" sets both flags and leaves "abc". That is
                        // encrypted alone and wrapped again as "%" + cipher + "%" in the two-sided
                        // like branch. The % signs are stripped from every String value whatever
                        // the operator, and only the like branches put them back.
                        String value = (String) currentParamValue;

                        if (StringUtils.startsWith(value, "%")) {
                            isLeftLike = true;
                            value = value.substring(1, value.length());
                        }
                        if (StringUtils.endsWith(value, "%")) {
                            isRightLike = true;
                            value = value.substring(0, value.length() - 1);
                        }
                        currentParamValue = value;
                    }

                    // Only fields found in cryptFieldMap are encrypted, each with its own Crypt
                    // annotation. For other fields the values are copied, the first one after %
                    // stripping.
                    if (cryptFieldMap.containsKey(fieldName)) {
                        //加密第一个字段的参数值
                        firstValue = CryptHandlerFactory.getCryptHandler(currentParamValue, cryptFieldMap.get(fieldName))
                                .encrypt(currentParamValue, cryptFieldMap.get(fieldName),cryptType,systemVersion);
                        //加密第二个字段的参数值
                        if (Objects.nonNull(criterion.getSecondValue())) {
                            // The second value, used by between conditions, is encrypted with the
                            // same annotation.
                            secondValue = CryptHandlerFactory.getCryptHandler(criterion.getSecondValue(), cryptFieldMap.get(fieldName))
                                    .encrypt(criterion.getSecondValue(), cryptFieldMap.get(fieldName),cryptType,systemVersion);
                        }
                    } else {
                        firstValue = currentParamValue;
                        if (Objects.nonNull(criterion.getSecondValue())) {
                            secondValue = criterion.getSecondValue();
                        }
                    }
                }

                // The operator is found by substring. The " not in" and " not between" checks keep
                // those conditions out of the plain in and between branches. Conditions that match
                // no branch, including a like with no %, are copied into the new Example unchanged.
                if (criterion.getCondition().indexOf(" =") > 0) {
                    // Each rebuilt criterion is added through fieldName and an andX call rather
                    // than the original condition text.
                    newCriteria.andEqualTo(fieldName, firstValue);
                } else if (criterion.getCondition().indexOf(" <>") > 0) {
                    newCriteria.andNotEqualTo(fieldName, firstValue);
                } else if (criterion.getCondition().indexOf(" in") > 0 && criterion.getCondition().indexOf(" not in") < 0) {
                    // The in and not in branches cast the first value to a List.
                    newCriteria.andIn(fieldName, (List) firstValue);
                } else if (criterion.getCondition().indexOf(" not in") > 0) {
                    newCriteria.andNotIn(fieldName, (List) firstValue);
                } else if (criterion.getCondition().indexOf(" between") > 0 && criterion.getCondition().indexOf(" not between") < 0) {
                    newCriteria.andBetween(fieldName, firstValue, secondValue);
                } else if (criterion.getCondition().indexOf(" not between") > 0) {
                    newCriteria.andNotBetween(fieldName, firstValue, secondValue);
                } else if (criterion.getCondition().indexOf("  like") > 0 && isLeftLike && isRightLike) {
                    // The encrypted value is cast to String here, so a like field's handler must
                    // return a String.
                    newCriteria.andLike(fieldName, "%" + (String) firstValue + "%");
                } else if (criterion.getCondition().indexOf("  like") > 0 && isLeftLike) {
                    newCriteria.andLike(fieldName, "%" + (String) firstValue);
                } else if (criterion.getCondition().indexOf("  like") > 0 && isRightLike) {
                    newCriteria.andLike(fieldName, (String) firstValue + "%");
                } else {
                    // The original criterion is added as it stands, with its unencrypted values.
                    newCriteria.getCriteria().add(criterion);
                }
            }
        }
        return newExample;
    }


    /**
     * The declared name of the encrypted field that a column name stands for, ignoring case and
     * underscores; else the column name lower-cased.
     */
    private String getCryptFieldName(Map<String, Crypt> cryptFieldMap, String column) {
        // The first matching key wins, so HashMap order decides between keys that differ only in
        // case or underscores.
        for (String key : cryptFieldMap.keySet()) {
            if (StringUtils.equalsIgnoreCase(StringUtils.remove(key, '_'), StringUtils.remove(column, '_'))) {
                return key;
            }
        }
        return column.toLowerCase();
    }

    private Map<String, Crypt> getCryptFieldMap(Field[] fields) {
        Map<String, Crypt> cryptFieldMap = new HashMap<>(fields.length);
        for (Field field : fields) {
            field.setAccessible(true);
            Crypt cryptField;
            // A Crypt with encrypt false falls through to the FieldCrypt branch instead of being
            // skipped.
            if ((cryptField = field.getAnnotation(Crypt.class)) != null && cryptField.encrypt()) {
                //标记版本
                List<String> versionList = Arrays.asList(StringUtils.split(cryptField.versions(), ","));
                if (versionList.contains(systemVersion) || versionList.contains("standard") || StringUtils.isBlank(systemVersion) || CollectionUtils.isEmpty(versionList)) {
                    cryptFieldMap.put(field.getName(), cryptField);
                }
            } else {
                FieldCrypt fieldCrypt = field.getAnnotation(FieldCrypt.class);
                if (Objects.nonNull(fieldCrypt) && ArrayUtils.isNotEmpty(fieldCrypt.value())) {
                    // Each repeated Crypt is checked in turn; when several qualify, the last one
                    // replaces the earlier entries for the field.
                    for (Crypt oneFieldCrypt : fieldCrypt.value()) {
                        if (oneFieldCrypt.encrypt()) {
                            List<String> versionList = Arrays.asList(StringUtils.split(oneFieldCrypt.versions(), ","));
                            if (versionList.contains(systemVersion) || versionList.contains("standard") || StringUtils.isBlank(systemVersion) || CollectionUtils.isEmpty(versionList)) {
                                cryptFieldMap.put(field.getName(), oneFieldCrypt);
                            }
                        }
                    }
                }
            }
        }
        return cryptFieldMap;
    }
}
