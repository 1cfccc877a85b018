/*
 * Decrypts a value only when a crypt type was given at construction, by wrapping that type in
 * CryptProperties and passing the value to the handler CryptHandlerFactory chooses for it;
 * otherwise the value passes through unchanged.
 */
package cn.syvatec.sdk.mybatis.plugin.adapter;

import cn.syvatec.sdk.mybatis.plugin.executor.CryptType;
import cn.syvatec.sdk.mybatis.plugin.handler.CryptHandlerFactory;
import cn.syvatec.sdk.mybatis.plugin.handler.CryptProperties;

import java.util.Objects;

/**
 * 空的解密适配器，仅在指定了加密类型时对参数进行解密
 */
public class EmptyMethodDecryptAdapter implements MethodDecryptAdapter {

  /**
   * Whether this is null alone decides if doDecrypt does any work, and passing null to the
   * one-argument constructor behaves like the no-argument one.
   */
  private CryptType cryptType;

  /**
   * With this constructor cryptType stays null, so doDecrypt returns its input unchanged.
   */
  public EmptyMethodDecryptAdapter(){

  }

  public EmptyMethodDecryptAdapter(CryptType cryptType){
    this.cryptType = cryptType;
  }

  @Override
  public Object doDecrypt(Object param) {
    if (Objects.nonNull(cryptType)) {
      CryptProperties cryptProperties = new CryptProperties();
      cryptProperties.setCryptType(cryptType);
      // The handler is picked from the parameter itself, and only the crypt type is set on the
      // properties.
      return CryptHandlerFactory.getCryptHandler(param, null).decrypt(param, null, cryptProperties, "");
    } else {
      return param;
    }
  }
}
