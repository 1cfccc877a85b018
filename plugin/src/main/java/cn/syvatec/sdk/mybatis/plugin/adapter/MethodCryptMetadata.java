/*
 * Holds the two adapters chosen for one mapper call and forwards encrypt and decrypt to them. Both
 * setters must run before either call, as MethodCryptMetadataBuilder.build does, or the call fails
 * with NullPointerException.
 */
package cn.syvatec.sdk.mybatis.plugin.adapter;

/**
 * 方法加解密元数据：一个加密适配器和一个解密适配器
 */
public class MethodCryptMetadata {
    private MethodEncryptAdapter methodEncryptAdapter;
    private MethodDecryptAdapter methodDecryptAdapter;

    public void setMethodEncryptAdapter(MethodEncryptAdapter methodEncryptAdapter) {
        this.methodEncryptAdapter = methodEncryptAdapter;
    }

    public void setMethodDecryptAdapter(MethodDecryptAdapter methodDecryptAdapter) {
        this.methodDecryptAdapter = methodDecryptAdapter;
    }

    public Object encrypt(Object param) {
        return methodEncryptAdapter.doEncrypt(param);
    }

    public Object decrypt(Object param) {
        return methodDecryptAdapter.doDecrypt(param);
    }
}
