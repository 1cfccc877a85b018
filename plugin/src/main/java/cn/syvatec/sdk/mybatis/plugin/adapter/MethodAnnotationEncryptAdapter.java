/*
 * Encrypts selected named arguments of a mapper call, each listed with the name it has in the
 * parameter map and its @Crypt annotation. When the parameter is a Map, every listed name present
 * in it is replaced in place by its encrypted value; names absent from the map are skipped, and a
 * non-Map parameter is returned untouched.
 */
package cn.syvatec.sdk.mybatis.plugin.adapter;

import cn.syvatec.sdk.mybatis.plugin.executor.CryptType;
import cn.syvatec.sdk.mybatis.plugin.handler.CryptHandlerFactory;
import cn.syvatec.sdk.mybatis.plugin.handler.CryptProperties;

import java.util.List;
import java.util.Map;

/**
 * 基于方法参数注解的加密处理器
 */
public class MethodAnnotationEncryptAdapter implements MethodEncryptAdapter {
    private CryptType cryptType;
    private String systemVersion;
    private String parentSystemVersion;
    private List<MethodAnnotationEncryptParameter> methodAnnotationEncryptParameterList;
    /**
     * Set only by the constructor taking CryptProperties and handed to each encrypt call.
     */
    private CryptProperties cryptProperties;

    public MethodAnnotationEncryptAdapter(List<MethodAnnotationEncryptParameter> methodAnnotationEncryptParameterList, CryptType cryptType, String systemVersion, String parentSystemVersion) {
        this.methodAnnotationEncryptParameterList = methodAnnotationEncryptParameterList;
        this.cryptType = cryptType;
        this.systemVersion = systemVersion;
        this.parentSystemVersion = parentSystemVersion;
    }

    public MethodAnnotationEncryptAdapter(List<MethodAnnotationEncryptParameter> methodEncryptParamList, CryptProperties cryptProperties) {
        this.methodAnnotationEncryptParameterList = methodEncryptParamList;
        this.cryptType = cryptProperties.getCryptType();
        this.systemVersion = cryptProperties.getSystemVersion();
        this.parentSystemVersion = cryptProperties.getParentSystemVersion();
        this.cryptProperties = cryptProperties;
    }

    @Override
    public Object doEncrypt(Object param) {
        if (param instanceof Map) {
            Map map = (Map) param;
            for (MethodAnnotationEncryptParameter item : methodAnnotationEncryptParameterList) {
                if (map.containsKey(item.getParamName())) {
                    Object oldValue = map.get(item.getParamName());
                    // The handler is chosen from the current value and the parameter's annotation,
                    // and the mutated map itself is returned.
                    map.put(item.getParamName(), CryptHandlerFactory.getCryptHandler(oldValue, item.getCrypt()).encrypt(oldValue, item.getCrypt(), cryptProperties));
                }
            }
        }
        return param;
    }
}
