package cn.syvatec.sdk.mybatis.plugin.utils;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.crypto.engines.SM2Engine;

/**
 * Same API as SM2BcUtil but with C1C3C2 ordering. Ciphertexts from the two classes are not
 * interchangeable, even under the same key pair.
 */
public class SM2StdUtil extends SM2Util {

    /**
     * SM2加密-C1C3C2字节
     *
     * @param msg       待加密数据
     * @param publicKey 公钥
     * @return base64密文
     */
    public static String encryptToBase64String(String msg, String publicKey) {
        byte[] msgBytes = msg.getBytes(StandardCharsets.UTF_8);
        byte[] publicKeyBytes = decodeSM2Key(publicKey);
        // Layout is the 65-byte C1 point, then the 32-byte C3 hash, then C2 as long as the
        // message. A 10-byte message gives 107 bytes.
        return Base64.encodeBase64String(encrypt(msgBytes, publicKeyBytes, SM2Engine.Mode.C1C3C2));
    }

    /**
     * SM2加密-C1C3C2字节
     *
     * @param msg       待加密数据
     * @param publicKey 公钥
     * @return hex密文
     */
    public static String encryptToHexString(String msg, String publicKey) {
        byte[] msgBytes = msg.getBytes(StandardCharsets.UTF_8);
        byte[] publicKeyBytes = decodeSM2Key(publicKey);
        return HexUtil.encodeByteToHexStr(encrypt(msgBytes, publicKeyBytes, SM2Engine.Mode.C1C3C2));
    }

    /**
     * SM2解密-C1C3C2字节
     *
     * @param base64String base64后的密文
     * @param privateKey   密钥
     * @return 原文
     */
    public static String decryptFromBase64String(String base64String, String privateKey) {
        byte[] msgBytes = Base64.decodeBase64(base64String);
        byte[] privateKeyBytes = decodeSM2Key(privateKey);
        return new String(decrypt(msgBytes, privateKeyBytes, SM2Engine.Mode.C1C3C2), StandardCharsets.UTF_8);
    }

    /**
     * SM2解密-C1C3C2字节
     *
     * @param hexString 16进制密文
     * @param privateKey   密钥
     * @return 原文
     */
    public static String decryptFromHexString(String hexString, String privateKey) {
        byte[] msgBytes = HexUtil.decodeHexStrToByte(hexString);
        byte[] privateKeyBytes = decodeSM2Key(privateKey);
        return new String(decrypt(msgBytes, privateKeyBytes, SM2Engine.Mode.C1C3C2), StandardCharsets.UTF_8);
    }

    /**
     * SM2解密-C1C3C2字节
     *
     * @param hexString 16进制密文
     * @param privateKey   base64编码的DER私钥
     * @return 原文
     */
    public static String decryptHefeiSpt(String hexString, String privateKey) {
        //SM2私钥解密
        byte[] msgBytes = HexUtil.decodeHexStrToByte(hexString);
        // Here privateKey is Base64 PKCS#8 DER. The octet string at index 2 of the outer sequence
        // holds the ECPrivateKey sequence, whose element 1 is the octet string of the scalar.
        ASN1Sequence seq = ASN1Sequence
                .getInstance(Base64.decodeBase64(privateKey));
        ASN1OctetString derOctetString = ASN1OctetString.getInstance(seq
                .getObjectAt(2));
        // 拿到私钥
        byte[] derByte = derOctetString.getOctets();
        ASN1Sequence asSeq = ASN1Sequence.getInstance(derByte);
        // decrypt reads the bytes as an unsigned scalar.
        byte[] privateKeyBytes = ASN1OctetString.getInstance(asSeq.getObjectAt(1)).getOctets();
        return new String(decrypt(msgBytes, privateKeyBytes, SM2Engine.Mode.C1C3C2), StandardCharsets.UTF_8);
    }
}
