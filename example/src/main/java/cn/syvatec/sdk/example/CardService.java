package cn.syvatec.sdk.example;

import cn.syvatec.sdk.mybatis.plugin.annotation.Crypt;

import java.util.Map;

/**
 * A small service that Spring AOP wraps with AopCryptMethodInterceptor.
 */
public class CardService {

    @Crypt(encryptKeys = "name", decryptKeys = "name")
    public Map<String, Object> register(Map<String, Object> card) {
        System.out.println("  AOP target received: " + card);
        return card;
    }
}
