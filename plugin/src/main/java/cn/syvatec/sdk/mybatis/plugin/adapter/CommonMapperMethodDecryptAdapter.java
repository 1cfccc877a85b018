/*
 * Turns generic-mapper query results, which arrive as maps, into decrypted data for the mapper's
 * entity class. Integers and lists starting with an Integer, such as counts, pass through, as does
 * everything when no entity class is known. A list of maps is converted to entity beans,
 * decrypted, then serialized back into a list of Maps; a single map becomes one bean, and the
 * decrypted bean is returned rather than a map.
 */
package cn.syvatec.sdk.mybatis.plugin.adapter;

import cn.syvatec.estateplat.core.support.mybatis.mapper.EntityHelper;
import cn.syvatec.sdk.mybatis.plugin.handler.CryptHandlerFactory;
import cn.syvatec.sdk.mybatis.plugin.handler.CryptProperties;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

/**
 * 通用mapper结果解密处理器
 */
public class CommonMapperMethodDecryptAdapter implements MethodDecryptAdapter {
    private Class entityClass;

    private CryptProperties cryptProperties;

    public CommonMapperMethodDecryptAdapter(Class entityClass, CryptProperties cryptProperties) {
        this.entityClass = entityClass;
        this.cryptProperties = cryptProperties;
    }

    @Override
    public Object doDecrypt(Object param) {
        if (entityClass == null)
            return param;

        if (param == null)
            return param;

        if (param instanceof Integer)
            return param;

        if (param instanceof List && CollectionUtils.isNotEmpty((List) param) && (((List) param).get(0) instanceof Integer)) {
            return param;
    }
    if (param instanceof List) {
            if (CollectionUtils.isEmpty((Collection) param)) {
                return param;
            }
        List<Object> resultList = EntityHelper.maplist2BeanList((List) param, entityClass);
        Object res = CryptHandlerFactory.getCryptHandler(resultList, null).decrypt(resultList, null, cryptProperties, "");
        // The JSON round trip keeps null-valued keys and writes dates using fastjson's date
        // format.
        return JSON.parseArray(JSON.toJSONString(res, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat), Map.class);
    } else {
        return CryptHandlerFactory.getCryptHandler(EntityHelper.map2Bean((Map) param, entityClass), null).decrypt(EntityHelper.map2Bean((Map) param, entityClass), null, cryptProperties, "");
    }
}

}
