/*
 * Chooses a crypt handler for a value from its runtime type. One instance of each handler kind is
 * registered in a static map when the class loads, so every caller and thread shares the same
 * handlers. getCryptHandler turns the value into a key and looks it up, and the bean handler calls
 * back here for each annotated field, so nested values are dispatched the same way.
 */
package cn.syvatec.sdk.mybatis.plugin.handler;

import cn.syvatec.sdk.mybatis.plugin.annotation.Crypt;
import cn.syvatec.sdk.mybatis.plugin.utils.CryptUtil;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Crypt handler factory.
 *
 */
public class CryptHandlerFactory {

    /**
     * handler map
     */
    private static Map<String, CryptHandler> handlerMap = new ConcurrentHashMap<>(6);

    static {
        registerHandler();
    }

    /**
     * 注册各种类型的加密处理器
     */
    private static void registerHandler() {
        handlerMap.put("EMPTY_HANDLER", new EmptyCryptHandler());
        handlerMap.put("STRING_HANDLER", new StringCryptHandler());
        handlerMap.put("LIST_HANDLER", new ListCryptHandler());
        handlerMap.put("ARRAY_HANDLER", new ArrayCryptHandler());
        handlerMap.put("BEAN_HANDLER", new BeanCryptHandler());
        handlerMap.put("MAP_HANDLER", new MapCryptHandler());
    }

    /**
     * 获取加密处理器
     *
     * @param obj 加密对象
     * @param crypt 实体/属性类中加解密注解，若为实体类说明实体中有加密字段，这时需要调用反射的方法获取该类中有@Crypt的字段
     * @return
     */
    public static CryptHandler getCryptHandler(Object obj, Crypt crypt) {
        return handlerMap.get(getHandlerKey(obj, crypt));
    }

    /**
     * 获取加密处理器key
     *
     * @param obj 加密对象
     * @param crypt 实体/属性类中加解密注解
     * @return 加密处理器key
     */
    private static String getHandlerKey(Object obj, Crypt crypt) {
        // 空值或忽略类，直接返回原值
        if (Objects.isNull(obj) || CryptUtil.inIgnoreClass(obj.getClass())) {
            // Null values and classes on the ignore list get the pass-through handler.
            return "EMPTY_HANDLER";
        }

        // 实体属性，类型适配
        if (obj instanceof String && Objects.isNull(crypt)) {
            // An unannotated String is returned unchanged; an annotated one reaches STRING_HANDLER
            // below.
            return "EMPTY_HANDLER";
        }


        if (obj instanceof Map) {
            return "MAP_HANDLER";
        }

        if (obj instanceof String) {
            return "STRING_HANDLER";
        }

        if (obj instanceof List) {
            return "LIST_HANDLER";
        }

        if (obj.getClass().isArray()) {
            return "ARRAY_HANDLER";
        }

        // Any other type, including sets and other non-List collections, is handled as a bean
        // through its own @Crypt fields.
        return "BEAN_HANDLER";
    }
}
