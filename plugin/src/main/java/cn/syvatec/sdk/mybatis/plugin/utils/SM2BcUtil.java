package cn.syvatec.sdk.mybatis.plugin.utils;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.crypto.engines.SM2Engine;

/**
 * Ciphertext order is C1C2C3, with the C3 hash last. Text encrypted here decrypts only with this
 * class's methods, not with SM2StdUtil's.
 */
public class SM2BcUtil extends SM2Util {

    /**
     * SM2加密-C1C2C3字节
     *
     * @param msg       待加密数据
     * @param publicKey 公钥
     * @return base64密文
     */
    public static String encryptToBase64String(String msg, String publicKey) {
        byte[] msgBytes = msg.getBytes(StandardCharsets.UTF_8);
        byte[] publicKeyBytes = decodeSM2Key(publicKey);
        // A 10-byte message gives 65 (C1) + 10 (C2) + 32 (C3) = 107 bytes before Base64.
        return Base64.encodeBase64String(encrypt(msgBytes, publicKeyBytes, SM2Engine.Mode.C1C2C3));
    }

    /**
     * SM2加密-C1C2C3字节
     *
     * @param msg       待加密数据
     * @param publicKey 公钥
     * @return hex密文
     */
    public static String encryptToHexString(String msg, String publicKey) {
        byte[] msgBytes = msg.getBytes(StandardCharsets.UTF_8);
        byte[] publicKeyBytes = decodeSM2Key(publicKey);
        return HexUtil.encodeByteToHexStr(encrypt(msgBytes, publicKeyBytes, SM2Engine.Mode.C1C2C3));
    }

    /**
     * SM2解密-C1C2C3字节
     *
     * @param base64String base64后的密文
     * @param privateKey   密钥
     * @return 原文
     */
    public static String decryptFromBase64String(String base64String, String privateKey) {
        byte[] msgBytes = Base64.decodeBase64(base64String);
        byte[] privateKeyBytes = decodeSM2Key(privateKey);
        return new String(decrypt(msgBytes, privateKeyBytes, SM2Engine.Mode.C1C2C3), StandardCharsets.UTF_8);
    }

    /**
     * SM2解密-C1C2C3字节
     *
     * @param hexString 16进制密文
     * @param privateKey   密钥
     * @return 原文
     */
    public static String decryptFromHexString(String hexString, String privateKey) {
        // The hex and Base64 variants differ only in the outer encoding. The bytes handed to
        // decrypt are the same.
        byte[] msgBytes = HexUtil.decodeHexStrToByte(hexString);
        byte[] privateKeyBytes = decodeSM2Key(privateKey);
        return new String(decrypt(msgBytes, privateKeyBytes, SM2Engine.Mode.C1C2C3), StandardCharsets.UTF_8);
    }
}
