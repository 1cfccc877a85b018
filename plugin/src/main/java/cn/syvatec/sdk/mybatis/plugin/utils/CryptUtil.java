/*
 * Helpers for the crypt plug-in: a filter for value types that skip crypt, separator detection,
 * and salted symmetric encrypt and decrypt of strings. encryptBySalt and decryptBySalt both hand a
 * lambda to cryptBySeparator, which splits the text on a separator, runs the lambda on each piece
 * and joins the results with the same separator. The charset and any configured separator come
 * from CryptProperties. The salt prefix tells ciphertext from plain text, so salted input is not
 * encrypted twice and unsalted input is not decrypted.
 */
package cn.syvatec.sdk.mybatis.plugin.utils;

import cn.syvatec.sdk.mybatis.plugin.handler.CryptProperties;

import java.nio.charset.Charset;
import java.util.Date;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 加解密工具类
 */
public class CryptUtil {

    /**
     * Only static members; never instantiated.
     */
    private CryptUtil() {
    }

    /**
     * 是否为无需加解密的类：基本类型及其包装类、数字、布尔、字符、日期、枚举和Class
     *
     * @param clazz 参数类型
     * @return 忽略返回true
     */
    public static boolean inIgnoreClass(Class clazz) {
        // String is not matched by any test, so it returns false; Integer is true as a wrapper,
        // BigDecimal through Number, java.sql.Timestamp as a Date subclass.
        return ClassUtils.isPrimitiveOrWrapper(clazz) || Number.class.isAssignableFrom(clazz)
                || Date.class.isAssignableFrom(clazz) || clazz.isEnum() || Class.class.equals(clazz);
    }

    /**
     * 获取字符串中的分割符，按SeparatorCharsEnum声明顺序取第一个出现的
     *
     * @param text 字符串
     * @return 分割符，没有则返回""
     */
    public static String getSeparatorChars(String text) {
        // The first match in declaration order wins, not the separator that appears earliest in
        // the text.
        for (SeparatorCharsEnum separatorCharsEnum : SeparatorCharsEnum.values()) {
            if (StringUtils.contains(text, separatorCharsEnum.getChars())) {
                return separatorCharsEnum.getChars();
            }
        }
        // An empty result makes cryptBySeparator treat the whole text as a single piece.
        return "";
    }

    /**
     * 按分割符（配置的优先，否则取字符串中的）逐段加解密后再拼接
     *
     * @param text            字符串
     * @param cryptProperties 加解密配置
     * @param crypt           单段加解密方法
     * @return 加解密后的字符串
     */
    private static String cryptBySeparator(String text, CryptProperties cryptProperties, Function<String, String> crypt) {
        // A separator set in the properties is used as is, even when the text does not contain it;
        // detection is tried only when none is set.
        String separatorChars = StringUtils.isNotEmpty(cryptProperties.getSeparator()) ? cryptProperties.getSeparator() : getSeparatorChars(text);
        if (StringUtils.isEmpty(separatorChars)) {
            return crypt.apply(text);
        }
        StringBuilder result = new StringBuilder();
        // Empty pieces are kept, so "a,,b" split on "," gives "a", "" and "b", and each is passed
        // to the lambda; the separators keep their positions.
        for (String temp : StringUtils.splitByWholeSeparatorPreserveAllTokens(text, separatorChars)) {
            result.append(crypt.apply(temp)).append(separatorChars);
        }
        // Drops the one trailing separator: "A,B," of length 4 minus a separator of length 1 gives
        // "A,B".
        return StringUtils.substring(result.toString(), 0, result.length() - separatorChars.length());
    }

    /**
     * 对称加密：已以盐起始的字符串视为密文原样返回；按分割符逐段加密，输出盐+大写16进制或URL安全的Base64
     *
     * @param plaintext       原文
     * @param cryptProperties 加解密配置（分割符、编码）
     * @param salt            盐，可为空
     * @param hexEnable       是否16进制输出
     * @param cipher          字节加密方法
     * @return 密文
     */
    public static String encryptBySalt(String plaintext, CryptProperties cryptProperties, String salt, boolean hexEnable, UnaryOperator<byte[]> cipher) {
        // && binds before ||, so blank text is always returned; text that already starts with a
        // non-empty salt, ignoring case, counts as ciphertext and is returned as is.
        if (StringUtils.isBlank(plaintext) || StringUtils.isNotEmpty(salt) && StringUtils.startsWithIgnoreCase(plaintext, salt)) {
            return plaintext;
        }
        // An unknown encoding name throws here, outside any try, so encrypt failures reach the
        // caller.
        Charset charset = Charset.forName(cryptProperties.getEncoding());
        return cryptBySeparator(plaintext, cryptProperties, temp -> {
            byte[] bytes = cipher.apply(temp.getBytes(charset));
            // Each piece gets its own salt, so "a,b" with salt "s:" becomes "s:X,s:Y"; the Base64
            // form is URL-safe and unpadded.
            return salt + (hexEnable ? HexUtil.encodeByteToHexStr(bytes) : Base64.encodeBase64URLSafeString(bytes));
        });
    }

    /**
     * 对称解密：设置了盐而不以盐起始的字符串不是密文，原样返回；解密失败打印异常并返回原值
     *
     * @param ciphertext      密文
     * @param cryptProperties 加解密配置（分割符、编码）
     * @param salt            盐，可为空
     * @param hexEnable       密文是否16进制
     * @param cipher          字节解密方法
     * @return 原文
     */
    public static String decryptBySalt(String ciphertext, CryptProperties cryptProperties, String salt, boolean hexEnable, UnaryOperator<byte[]> cipher) {
        // When a salt is set, only text that starts with it is decrypted; with an empty salt every
        // non-blank text is tried.
        if (StringUtils.isBlank(ciphertext) || StringUtils.isNotEmpty(salt) && !StringUtils.startsWithIgnoreCase(ciphertext, salt)) {
            return ciphertext;
        }
        // Any failure in any piece returns the whole input unchanged, never a partly decrypted
        // string.
        try {
            Charset charset = Charset.forName(cryptProperties.getEncoding());
            return cryptBySeparator(ciphertext, cryptProperties, temp -> {
                // The salt is stripped from each piece before decoding; an empty salt strips
                // nothing.
                String text = StringUtils.removeStartIgnoreCase(temp, salt);
                return new String(cipher.apply(hexEnable ? HexUtil.decodeHexStrToByte(text) : Base64.decodeBase64(text)), charset);
            });
        } catch (Exception e) {
            e.printStackTrace();
            return ciphertext;
        }
    }
}
