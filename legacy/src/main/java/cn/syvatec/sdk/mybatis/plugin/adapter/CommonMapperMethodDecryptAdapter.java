/*
 * Turns generic-mapper query results into entity objects and decrypts them with a
 * CryptHandlerFactory handler. A list of rows is converted with EntityHelper and decrypted. It is
 * then sent through a fastjson round trip into a list of maps, and date-like strings in those maps
 * are turned back into Dates. A single row comes back as the decrypted entity.
 */
package cn.syvatec.sdk.mybatis.plugin.adapter;

import cn.syvatec.realestate.common.core.support.mybatis.mapper.EntityHelper;
import cn.syvatec.sdk.mybatis.plugin.executor.CryptType;
import cn.syvatec.sdk.mybatis.plugin.handler.CryptHandlerFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.time.DateUtils;

//通用mapper方法解密，按实体类转换结果后解密
public class CommonMapperMethodDecryptAdapter implements MethodDecryptAdapter {

    /**
     * SimpleDateFormat is not thread-safe, so each thread keeps its own instance.
     */
    private static final ThreadLocal<SimpleDateFormat> dateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

    private Class entityClass;

    private CryptType cryptType;

    private String systemVersion;

    public CommonMapperMethodDecryptAdapter(Class entityClass, CryptType cryptType, String systemVersion) {
        this.entityClass = entityClass;
        this.cryptType = cryptType;
        this.systemVersion = systemVersion;
    }

    @Override
    public Object doDecrypt(Object param) {

        // With no entity class, or a null result, the value passes through undecrypted.
        if (entityClass != null && param !=null) {

            if (param instanceof List) {
                if (CollectionUtils.isEmpty((Collection) param)) {
                    return param;
                } else {
                    List<Object> resultList = EntityHelper.maplist2BeanList((List) param,entityClass);
                    Object res = CryptHandlerFactory.getCryptHandler(resultList,null).decrypt(resultList, null, cryptType,systemVersion);
                    // 可能返回的是map，又map查询时，有的字段是日期，但却没设定实体类时，加解密会吧日期变成字符串，下面进行处理 START
                    List<Map<String,Object>> maps =  JSON.parseObject(JSON.toJSONString(res,SerializerFeature.WriteMapNullValue,SerializerFeature.WriteDateUseDateFormat),new TypeReference<List<Map<String,Object>>>(){}, new Feature[0]);

                    for (Map<String, Object> map : maps) {
                        for (Map.Entry<String, Object> stringObjectEntry : map.entrySet()) {
                            Object value = stringObjectEntry.getValue();
                            if (value instanceof String){
                                try {
                                    // A string becomes a Date only if it passes both the strict
                                    // parse and DateUtils; any failure is swallowed and the string
                                    // is kept. Example: "2021-01-31 08:00:00" is replaced, while
                                    // "2021-02-30 08:00:00" fails the non-lenient parse and stays
                                    // text.
                                    dateFormat.get().setLenient(false);
                                    dateFormat.get().parse((String) value);
                                    Date date = DateUtils.parseDate((String)value, "yyyy-MM-dd HH:mm:ss");
                                    if(Objects.nonNull(date)){
                                        map.put(stringObjectEntry.getKey(),date);
                                    }
                                } catch (Exception e) {
                                }
                            }

                        }
                    }

                    // The list result holds maps, not entity objects.
                    return maps;
                    // 可能返回的是map，又map查询时，有的字段是日期，但却没设定实体类时，加解密会吧日期变成字符串，下面进行处理 END
                }
            } else {
                // A non-List result is cast to Map and converted to the entity twice, once to
                // choose the handler and once to decrypt.
                return CryptHandlerFactory.getCryptHandler(EntityHelper.map2Bean((Map) param,entityClass),null).decrypt(EntityHelper.map2Bean((Map) param,entityClass), null, cryptType,systemVersion);
            }
        } else {
            return param;
        }

    }
}
