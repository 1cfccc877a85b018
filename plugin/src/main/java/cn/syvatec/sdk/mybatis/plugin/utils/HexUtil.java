/*
 * Converts between byte arrays and hexadecimal text using Commons Codec, and tests whether a
 * string consists only of hex digits.
 */
package cn.syvatec.sdk.mybatis.plugin.utils;

import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;

public class HexUtil {

    public static final Pattern HEX = Pattern.compile("^[a-fA-F0-9]+$");

    /**
     * 字节转16进制字符串
     *
     * @param data 待转数据
     * @return 16进制字符串
     */
    public static String encodeByteToHexStr(byte[] data) {
        // Output is always uppercase, so bytes {0x0a, 0xff} become "0AFF"; Locale.ROOT keeps that
        // case mapping independent of the default locale.
        return Hex.encodeHexString(data).toUpperCase(Locale.ROOT);
    }

    /**
     * 16进制字符串转字节
     *
     * @param hexStr 待转数据
     * @return 字节数据
     */
    public static byte[] decodeHexStrToByte(String hexStr) {
        byte[] bytes = null;
        try {
            bytes = Hex.decodeHex(hexStr.toCharArray());
        } catch (DecoderException ignored) {
        }
        // Returns null instead of throwing when the input has an odd length or a non-hex
        // character, so callers have to handle a null result.
        return bytes;
    }

    /**
     * 是否是16进制字符串
     *
     * @param value 验证的字符串
     * @return boolean
     */
    public static boolean isHex(String value) {
        // Null or blank input gives false without matching; otherwise the pattern accepts digits
        // and letters a-f in either case.
        if (StringUtils.isNotBlank(value)) {
            return HEX.matcher(value).matches();
        }
        return false;
    }

}
