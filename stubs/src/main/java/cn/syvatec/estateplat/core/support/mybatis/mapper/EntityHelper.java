package cn.syvatec.estateplat.core.support.mybatis.mapper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;

/**
 * Stand-in for the host platform's common-mapper EntityHelper, which no registry serves. It turns result
 * rows keyed by column label into entity beans: a key sets the field whose name equals it, ignoring case
 * and underscores.
 */
public class EntityHelper {

    private EntityHelper() {
    }

    public static <T> List<T> maplist2BeanList(List<Map<String, Object>> rows, Class<T> beanClass) {
        List<T> beans = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            beans.add(map2Bean(row, beanClass));
        }
        return beans;
    }

    public static <T> T map2Bean(Map<String, Object> row, Class<T> beanClass) {
        try {
            T bean = beanClass.getDeclaredConstructor().newInstance();
            for (Class<?> type = beanClass; type != Object.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    Object value = findValue(row, field.getName());
                    if (value != null) {
                        field.setAccessible(true);
                        field.set(bean, ConvertUtils.convert(value, field.getType()));
                    }
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object findValue(Map<String, Object> row, String fieldName) {
        for (Map.Entry<String, Object> entry : row.entrySet()) {
            if (entry.getKey().replace("_", "").equalsIgnoreCase(fieldName.replace("_", ""))) {
                return entry.getValue();
            }
        }
        return null;
    }
}
