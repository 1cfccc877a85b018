package cn.syvatec.sdk.mybatis.plugin.adapter;

/**
 * 方法参数加密适配器
 */
public interface MethodEncryptAdapter {

    /**
     * 加密方法参数
     * @param param 方法参数
     * @return 加密后的参数
     */
    Object doEncrypt(Object param);
}
