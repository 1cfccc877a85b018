/*
 * Encrypts the named entries of a mapper's parameter map, each with the Crypt annotation recorded
 * for that parameter.
 */
package cn.syvatec.sdk.mybatis.plugin.adapter;

import cn.syvatec.sdk.mybatis.plugin.executor.CryptType;
import cn.syvatec.sdk.mybatis.plugin.handler.CryptHandlerFactory;

import java.util.List;
import java.util.Map;

public class MethodAnnotationEncryptAdapter implements MethodEncryptAdapter {

    private CryptType cryptType;

    private String systemVersion;

    /**
     * One entry per annotated parameter, pairing its name with its Crypt.
     */
    private List<MethodAnnotationEncryptParameter> methodAnnotationEncryptParameterList;

    public MethodAnnotationEncryptAdapter(List<MethodAnnotationEncryptParameter> methodAnnotationEncryptParameterList, CryptType cryptType, String systemVersion) {
        this.methodAnnotationEncryptParameterList = methodAnnotationEncryptParameterList;
        this.cryptType = cryptType;
        this.systemVersion = systemVersion;
    }

    @Override
    public Object doEncrypt(Object param) {
        // Any non-Map parameter, including null, is returned unchanged.
        if (param instanceof Map) {
            Map map = (Map) param;
            for (MethodAnnotationEncryptParameter item : methodAnnotationEncryptParameterList) {
                // Names missing from the map are skipped. Present ones are overwritten in place,
                // so the caller's own map is changed and returned.
                if (map.containsKey(item.getParamName())) {
                    Object oldValue = map.get(item.getParamName());
                    map.put(item.getParamName(), CryptHandlerFactory.getCryptHandler(oldValue, item.getCrypt()).encrypt(oldValue, item.getCrypt(),cryptType,systemVersion));
                }
            }

        }
        return param;
    }
}
