/*
 * Maps each CryptType to one shared executor instance, filled once when the class loads. Each call
 * picks an executor by reconciling the annotation's type with the configured type.
 */
package cn.syvatec.sdk.mybatis.plugin.executor;

import cn.syvatec.sdk.mybatis.plugin.exception.NoMatchCryptExecutorException;
import cn.syvatec.sdk.mybatis.plugin.handler.CryptProperties;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @description: Crypt执行器工厂，通过CryptType选择对应加解密执行器
 */
public class CryptExecutorFactory {
    /**
     * 静态map，存放事先定义好的CryptExecutor
     */
    private static Map<CryptType, CryptExecutor> cryptExecutorMap = new ConcurrentHashMap<>(4);
    static {
        registerCryptExecutor();
    }

    /**
     * 通过类型放置加解密方法对应的执行器
     */
    private static void registerCryptExecutor(){
        // Three types are registered; NULL has no entry, so choosing it ends in the exception
        // below.
        cryptExecutorMap.put(CryptType.AES_CBC,new AesCryptExecutor());
        //国密加密方式
        cryptExecutorMap.put(CryptType.GM_SM2,new GmSm2CryptExecutor());
        cryptExecutorMap.put(CryptType.GM_SM4,new GmSm4CryptExecutor());
    }

    public static CryptExecutor getCryptExecutor(CryptType annotationCryptType, CryptProperties cryptProperties) {
        CryptType chooseType = CryptType.NULL;

        // The configured type wins when the annotation left NULL or names the same type; otherwise
        // the annotation overrides it. For example, annotation GM_SM4 with configuration AES_CBC
        // selects GM_SM4.
        if(annotationCryptType.equals(CryptType.NULL) || cryptProperties.getCryptType().equals(annotationCryptType)){
            chooseType = cryptProperties.getCryptType();
        }else {
            chooseType = annotationCryptType;
        }

        if (cryptExecutorMap.containsKey(chooseType)) {
            return cryptExecutorMap.get(chooseType);
        }
        throw new NoMatchCryptExecutorException(chooseType + "has no matched CryptExcutor");
    }

}
