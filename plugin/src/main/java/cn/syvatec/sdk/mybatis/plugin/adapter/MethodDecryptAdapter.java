package cn.syvatec.sdk.mybatis.plugin.adapter;

/**
 * 方法返回值解密适配器
 */
public interface MethodDecryptAdapter {

    /**
     * 解密方法返回值
     * @param param 方法返回值
     * @return 解密后的返回值
     */
    Object doDecrypt(Object param);
}
