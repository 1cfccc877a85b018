/*
 * Wraps a CardService in a Spring ProxyFactory proxy advised by AopCryptMethodInterceptor. Each
 * call records what the target actually received, so a test can check the encrypted argument and,
 * separately, the decrypted value returned to the caller. Cases cover an annotated method, a
 * method without @Crypt, a disabled interceptor, key lists taken from the map, an SM4 key supplied
 * in SM2-encrypted form, and a full set of AES settings.
 */
package cn.syvatec.sdk.mybatis.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.syvatec.sdk.mybatis.plugin.annotation.Crypt;
import cn.syvatec.sdk.mybatis.plugin.executor.CryptType;
import cn.syvatec.sdk.mybatis.plugin.utils.HexUtil;
import cn.syvatec.sdk.mybatis.plugin.utils.SM2KeyPair;
import cn.syvatec.sdk.mybatis.plugin.utils.SM2StdUtil;
import cn.syvatec.sdk.mybatis.plugin.utils.SM2Util;
import cn.syvatec.sdk.mybatis.plugin.utils.SaltsEnum;
import cn.syvatec.sdk.mybatis.plugin.utils.Sm4Util;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.Test;
import org.springframework.aop.framework.ProxyFactory;

/**
 * AopCryptMethodInterceptor around a small service, through Spring's ProxyFactory.
 */
class AopCryptMethodInterceptorTest {

    /**
     * register and dynamic return a new map, so decrypting the result for the caller leaves
     * received holding what the target saw.
     */
    public static class CardService {
        Map<String, Object> received;

        @Crypt(encryptKeys = "name", decryptKeys = "name")
        public Map<String, Object> register(Map<String, Object> card) {
            received = card;
            return new HashMap<>(card);
        }

        public Map<String, Object> plain(Map<String, Object> card) {
            received = card;
            return card;
        }

        @Crypt(dynamicEnable = true)
        public Map<String, Object> dynamic(Map<String, Object> card) {
            received = card;
            return new HashMap<>(card);
        }
    }

    /**
     * One target is shared by every proxy built in a test; received is overwritten on each call.
     */
    private final CardService target = new CardService();

    /**
     * CardService implements no interface, so the proxy is a subclass of the class.
     */
    private CardService proxy(AopCryptMethodInterceptor interceptor) {
        ProxyFactory proxyFactory = new ProxyFactory(target);
        proxyFactory.addAdvice(interceptor);
        return (CardService) proxyFactory.getProxy();
    }

    /**
     * A new map on each call lets card() serve as the expected plaintext after the call's map may
     * have been changed.
     */
    private static Map<String, Object> card() {
        Map<String, Object> card = new HashMap<>();
        card.put("name", "张三");
        card.put("city", "Hefei");
        return card;
    }

    @Test
    void encryptsListedKeysForTargetAndDecryptsForCaller() {
        Map<String, Object> back = proxy(new AopCryptMethodInterceptor(true, true, true, CryptType.AES_CBC, "standard", "standard")).register(card());

        String cipher = (String) target.received.get("name");
        assertTrue(cipher.startsWith(SaltsEnum.SALTS.getSalt()), cipher);
        // With these settings the text after the salt is hex.
        assertTrue(HexUtil.isHex(cipher.substring(SaltsEnum.SALTS.getSalt().length())), cipher);
        assertEquals("Hefei", target.received.get("city"));
        // name is also in decryptKeys, so the caller gets plaintext back.
        assertEquals(card(), back);
    }

    @Test
    void passesThroughWithoutCryptOrWhenDisabled() {
        Map<String, Object> card = card();
        assertEquals(card(), proxy(new AopCryptMethodInterceptor(true, true, true, CryptType.AES_CBC, "standard", "standard")).plain(card));
        assertEquals(card(), target.received);

        // With false as the first constructor argument, the annotated register method reaches the
        // target unencrypted.
        proxy(new AopCryptMethodInterceptor(false, true, true, CryptType.AES_CBC, "standard", "standard")).register(card());
        assertEquals(card(), target.received);
    }

    @Test
    void dynamicKeysComeFromTheMap() {
        Map<String, Object> card = card();
        // With dynamicEnable the key lists come from these map entries, so only city is encrypted
        // and name stays plain.
        card.put("encryptKeys", "city");
        card.put("decryptKeys", "city");
        Map<String, Object> back = proxy(new AopCryptMethodInterceptor(true, true, true, CryptType.GM_SM4, "standard", "standard")).dynamic(card);

        assertEquals("张三", target.received.get("name"));
        assertTrue(((String) target.received.get("city")).startsWith(SaltsEnum.GM_SM4_SALTS.getSalt()));
        assertEquals("Hefei", back.get("city"));
    }

    @Test
    void sm2EncryptedSm4KeyIsTheKeyUsed() throws Exception {
        SM2KeyPair pair = SM2Util.generateHexKeyPair();
        // 32 hex digits, a 16-byte SM4 key.
        String sm4Key = "00112233445566778899aabbccddeeff";
        String encryptedKey = SM2StdUtil.encryptToHexString(sm4Key, pair.getPublicKey());
        // The two extra arguments are the SM2-encrypted SM4 key and the private key that decrypts
        // it.
        Map<String, Object> back = proxy(new AopCryptMethodInterceptor(true, true, true, CryptType.GM_SM4, "standard", "standard",
                encryptedKey, pair.getPrivateKey())).register(card());

        byte[] expected = Sm4Util.encrypt("张三".getBytes(StandardCharsets.UTF_8), sm4Key);
        // Equality with Sm4Util output under sm4Key shows that the key recovered from encryptedKey
        // is the one used.
        assertEquals(SaltsEnum.GM_SM4_SALTS.getSalt() + HexUtil.encodeByteToHexStr(expected), target.received.get("name"));
        assertEquals("张三", back.get("name"));
    }

    @Test
    void allSettingsGivenShapeTheCiphertext() throws Exception {
        String aesKey = "0123456789abcdef";
        // The expected value is computed independently with JCE AES/ECB and URL-safe Base64 behind
        // the "aes:" salt.
        Map<String, Object> back = proxy(new AopCryptMethodInterceptor(true, true, true, CryptType.AES_CBC, "standard", "standard",
                "", "", aesKey, "AES/ECB/PKCS5Padding", true, "aes:", false, "", true, "sm4:", true, "UTF-8")).register(card());

        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey.getBytes(StandardCharsets.UTF_8), "AES"));
        String expected = "aes:" + Base64.encodeBase64URLSafeString(cipher.doFinal("张三".getBytes(StandardCharsets.UTF_8)));
        assertEquals(expected, target.received.get("name"));
        assertEquals("张三", back.get("name"));

        proxy(new AopCryptMethodInterceptor(true, true, true, CryptType.AES_CBC, "standard", "standard")).register(card());
        // Strips the 4-character "aes:" and the default salt; different bodies show the custom key
        // and mode do not carry over to a default interceptor.
        assertNotEquals(expected.substring(4), ((String) target.received.get("name")).substring(SaltsEnum.SALTS.getSalt().length()));
    }
}
