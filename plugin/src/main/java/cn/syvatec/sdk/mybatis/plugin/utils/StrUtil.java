package cn.syvatec.sdk.mybatis.plugin.utils;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.util.Strings;
import org.bouncycastle.util.encoders.Hex;

public class StrUtil {
    /**
     * 十六进制转二进制
     *
     * @param hex 需要转换的
     * @return 转换后的
     */
    public static byte[] hexToBin(String hex) {
        return Hex.decode(hex);
    }

    /**
     * Byte To Str
     *
     * @param bytes 需要转换的
     * @return 转换后的
     */
    public static String binToStr(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Str To UTF8 Byte Array
     *
     * @param str 需要转换的
     * @return 转换后的
     */
    public static byte[] strToBin(String str) {
        return Strings.toUTF8ByteArray(str);
    }
}
