/*
 * Encryption adapter that hands its argument back untouched; the builder uses it when annotation
 * encryption is switched off.
 */
package cn.syvatec.sdk.mybatis.plugin.adapter;

/**
 * 空的加密适配器，参数原样返回
 */
public class EmptyMethodEncryptAdapter implements MethodEncryptAdapter {

    @Override
    public Object doEncrypt(Object param) {
        return param;
    }
}
