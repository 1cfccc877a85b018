/*
 * Wraps Bouncy Castle SM2 on the sm2p256v1 curve: encryption and decryption in a caller-chosen
 * ciphertext layout, signing and verification, certificate-based verification and key-pair
 * generation. String-keyed entry points first go through decodeSM2Key, which reads all-hex text as
 * hex and anything else as Base64. The bytes then pass to decodePublicKeyParams or
 * decodePrivateKeyParams, which try a raw encoding before the JCA key formats. Curve parameters
 * are built once in static fields, and the static block registers the provider that every lookup
 * by the name "BC" needs. Failures inside the try blocks are printed and reported as null or false
 * instead of being thrown.
 */
package cn.syvatec.sdk.mybatis.plugin.utils;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory;
import org.bouncycastle.jcajce.spec.OpenSSHPrivateKeySpec;
import org.bouncycastle.jcajce.spec.OpenSSHPublicKeySpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.util.BigIntegers;

public class SM2Util {
    /**
     * The same curve name drives both the static domain parameters and JCA key generation, so
     * generated keys lie on the curve the decode methods bind raw keys to.
     */
    public final static String SM2_CURVE_NAME = "sm2p256v1";

    /**
     * Curve, base point G and order n are shared by every raw point and scalar decoded below.
     */
    private static X9ECParameters x9ECParameters = GMNamedCurves.getByName(SM2_CURVE_NAME);
    private static ECDomainParameters ecDomainParameters = new ECDomainParameters(x9ECParameters.getCurve(),
            x9ECParameters.getG(), x9ECParameters.getN());

    static {
        // Registers the provider only when it is absent, so loading the class again does not add a
        // second one; without it the KeyPairGenerator, KeyFactory and Signature lookups by "BC"
        // would throw.
        if (null == Security.getProvider("BC")) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * SM2加密
     *
     * @param msgBytes       字节数据
     * @param publicKeyBytes 公钥字节数据
     * @param mode           SM2加密模式
     * @return 密文字节数据
     */
    public static byte[] encrypt(byte[] msgBytes, byte[] publicKeyBytes, SM2Engine.Mode mode) {
        byte[] encryptedBytes = null;
        try {
            ECPublicKeyParameters ecPublicKeyParameters = decodePublicKeyParams(publicKeyBytes);
            SM2Engine sm2Engine = new SM2Engine(mode);
            // Encryption needs randomness for the ephemeral point C1, which is why the key is
            // wrapped in ParametersWithRandom; mode fixes the byte order of the output as C1C2C3
            // or C1C3C2.
            sm2Engine.init(true, new ParametersWithRandom(ecPublicKeyParameters, new SecureRandom()));
            // A key that fails to decode, or a null message, throws inside the try block, so the
            // method prints and returns null.
            encryptedBytes = sm2Engine.processBlock(msgBytes, 0, msgBytes.length);
        } catch (Exception ignored) {
            System.out.println("SM2加密异常");
        }
        return encryptedBytes;
    }

    /**
     * SM2解密
     *
     * @param msgBytes        密文字节数据
     * @param privateKeyBytes 私钥字节数据
     * @param mode            SM2加密模式
     * @return 原文字节数据
     */
    public static byte[] decrypt(byte[] msgBytes, byte[] privateKeyBytes, SM2Engine.Mode mode) {
        byte[] decryptedBytes = null;
        try {
            ECPrivateKeyParameters ecPrivateKeyParameters = decodePrivateKeyParams(privateKeyBytes);
            SM2Engine sm2Engine = new SM2Engine(mode);
            // init(false, ...) selects decryption, and mode must match the one used to encrypt;
            // otherwise the C3 hash check fails, the exception is caught and the result is null.
            sm2Engine.init(false, ecPrivateKeyParameters);
            decryptedBytes = sm2Engine.processBlock(msgBytes, 0, msgBytes.length);
        } catch (Exception ignored) {
            System.out.println("SM2解密异常");
        }
        return decryptedBytes;
    }

    /**
     * SM2签名
     *
     * @param msg        16进制签名原文
     * @param privateKey 密钥
     * @return 16进制的签名值
     */
    public static String sign(String msg, String privateKey) {
        // msg is read as hex text and decoded to raw bytes, not taken as UTF-8.
        byte[] msgBytes = HexUtil.decodeHexStrToByte(msg);
        byte[] privateKeyBytes = decodeSM2Key(privateKey);
        byte[] signBytes = sign(msgBytes, privateKeyBytes);
        return HexUtil.encodeByteToHexStr(signBytes);
    }

    /**
     * SM2签名
     *
     * @param msgBytes        字节签名原文
     * @param privateKeyBytes 密钥字节
     * @return 签名值字节
     */
    public static byte[] sign(byte[] msgBytes, byte[] privateKeyBytes) {
        byte[] signBytes = null;
        try {
            // Uses SM2Signer defaults, including its default user ID in the Z digest, so a
            // verifier must use the same defaults for the signature to match.
            SM2Signer sm2Signer = new SM2Signer();
            ECPrivateKeyParameters ecPrivateKeyParameters = decodePrivateKeyParams(privateKeyBytes);
            sm2Signer.init(true, ecPrivateKeyParameters);
            sm2Signer.update(msgBytes, 0, msgBytes.length);

            // With the default encoding the signature is DER-encoded (r, s).
            signBytes = sm2Signer.generateSignature();
        } catch (Exception ignored) {
            System.out.println("SM2签名异常");
        }

        return signBytes;
    }

    /**
     * SM2验签
     *
     * @param msg       签名原文(hex)
     * @param sign      签名值(hex)
     * @param publicKey 公钥
     * @return 验证结果
     */
    public static boolean verify(String msg, String sign, String publicKey) {
        byte[] msgBytes = HexUtil.decodeHexStrToByte(msg);
        byte[] signBytes = HexUtil.decodeHexStrToByte(sign);
        byte[] publicKeyBytes = decodeSM2Key(publicKey);
        return verify(msgBytes, signBytes, publicKeyBytes);
    }

    /**
     * SM2验签
     *
     * @param msgBytes       签名原文字节
     * @param signBytes      签名值字节
     * @param publicKeyBytes 公钥字节
     * @return 验证结果
     */
    public static boolean verify(byte[] msgBytes, byte[] signBytes, byte[] publicKeyBytes) {
        boolean verified = false;
        try {
            SM2Signer sm2Signer = new SM2Signer();
            ECPublicKeyParameters ecPublicKeyParameters = decodePublicKeyParams(publicKeyBytes);
            sm2Signer.init(false, ecPublicKeyParameters);
            sm2Signer.update(msgBytes, 0, msgBytes.length);

            // false covers both a signature that does not match and any failure, such as a public
            // key that cannot be decoded.
            verified = sm2Signer.verifySignature(signBytes);
        } catch (Exception ignored) {
            System.out.println("SM2验签异常");
        }
        return verified;
    }

    /**
     * 证书验签
     *
     * @param msgBytes  签名原文
     * @param signBytes 签密
     * @param certBytes 证书
     * @return 校验结果
     */
    public static boolean certVerify(byte[] msgBytes, byte[] signBytes, byte[] certBytes) {

        X509Certificate certificate;
        try {
            CertificateFactory factory = new CertificateFactory();
            certificate = (X509Certificate) factory.engineGenerateCertificate(new ByteArrayInputStream(certBytes));

            // The algorithm is taken from the certificate itself, so an SM3withSM2 certificate
            // selects that algorithm from BC, and the certificate's public key checks msgBytes
            // against signBytes.
            Signature signature = Signature.getInstance(certificate.getSigAlgName(), "BC");
            signature.initVerify(certificate);

            signature.update(msgBytes);
            return signature.verify(signBytes);
        } catch (Exception ignored) {
            System.out.println("SM2证书验签异常");
        }

        return false;
    }

    /**
     * 生成16进制公私钥对
     *
     * @return 16进制公私钥
     */
    public static SM2KeyPair generateHexKeyPair() {
        SM2KeyPair sm2KeyPair = new SM2KeyPair();

        KeyPair keyPair = generateKeyPair();

        PublicKey publicKey = keyPair.getPublic();
        if (publicKey instanceof BCECPublicKey) {
            // getEncoded(false) gives the uncompressed point 04||X||Y, 65 bytes on this 256-bit
            // curve, which curve.decodePoint in decodePublicKeyParams accepts directly.
            byte[] publicKeyBytes = ((BCECPublicKey) publicKey).getQ().getEncoded(false);
            sm2KeyPair.setPublicKey(HexUtil.encodeByteToHexStr(publicKeyBytes));
        }
        PrivateKey privateKey = keyPair.getPrivate();
        if (privateKey instanceof BCECPrivateKey) {
            // BigInteger.toByteArray is signed, so the scalar can come out as 33 bytes with a
            // leading zero, or shorter than 32; decodePrivateKeyParams reads it back as unsigned,
            // so it decodes to the same value either way.
            byte[] privateKeyBytes = ((BCECPrivateKey) privateKey).getD().toByteArray();
            sm2KeyPair.setPrivateKey(HexUtil.encodeByteToHexStr(privateKeyBytes));
        }

        return sm2KeyPair;
    }

    /**
     * 生成base64公私钥对
     *
     * @return base64公私钥对
     */
    public static SM2KeyPair generateBase64KeyPair() {
        SM2KeyPair sm2KeyPair = new SM2KeyPair();

        KeyPair keyPair = generateKeyPair();

        // If key generation failed, neither setter is called and the SM2KeyPair is returned with
        // both keys unset.
        if (keyPair != null) {
            PublicKey publicKey = keyPair.getPublic();
            if (publicKey instanceof BCECPublicKey) {
                byte[] publicKeyBytes = ((BCECPublicKey) publicKey).getQ().getEncoded(false);
                sm2KeyPair.setPublicKey(Base64.encodeBase64String(publicKeyBytes));
            }
            PrivateKey privateKey = keyPair.getPrivate();
            if (privateKey instanceof BCECPrivateKey) {
                byte[] privateKeyBytes = ((BCECPrivateKey) privateKey).getD().toByteArray();
                sm2KeyPair.setPrivateKey(Base64.encodeBase64String(privateKeyBytes));
            }
        }
        return sm2KeyPair;
    }

    /**
     * 生成SM2密钥对
     *
     * @return SM2密钥对
     */
    public static KeyPair generateKeyPair() {
        ECGenParameterSpec sm2Spec = new ECGenParameterSpec(SM2_CURVE_NAME);
        KeyPairGenerator keyPairGenerator = null;
        try {
            // A BC EC generator initialised with the named curve yields BCECPublicKey and
            // BCECPrivateKey, the types the instanceof checks in both generate methods look for.
            keyPairGenerator = KeyPairGenerator.getInstance("EC", "BC");
            keyPairGenerator.initialize(sm2Spec, new SecureRandom());
            return keyPairGenerator.generateKeyPair();
        } catch (Exception e) {
            System.out.println("SM2生成秘钥对异常");
        }
        // Reached only after the failure has been printed; callers then receive null.
        return null;
    }

    /**
     * 解码sm2密钥
     *
     * @param strKey the str key
     * @return byte[] byte[]
     */
    public static byte[] decodeSM2Key(String strKey) {
        if (StringUtils.isNotBlank(strKey)) {
            // Text made only of hex digits is decoded as hex and anything else as Base64, so
            // "04AB" becomes the two bytes 0x04 0xAB; a Base64 key whose characters all happen to
            // be hex digits would also be read as hex.
            return HexUtil.isHex(strKey) ? HexUtil.decodeHexStrToByte(strKey) : Base64.decodeBase64(strKey);
        }
        return null;
    }

    /**
     * 解码公钥
     *
     * @param publicKeyBytes the public key bytes
     * @return ec public key params
     */
    public static ECPublicKeyParameters decodePublicKeyParams(byte[] publicKeyBytes) {
        // A null input, for example from a blank key string passed to decodeSM2Key, returns null
        // without printing.
        if(publicKeyBytes == null){
            return null;
        }

        ECPublicKeyParameters ecPublicKeyParameters = null;
        try {
            ECCurve curve = ecDomainParameters.getCurve();
            // Tries the raw SEC1 point first: 04||X||Y uncompressed, or 02/03||X compressed.
            // decodePoint throws on other encodings such as a DER SubjectPublicKeyInfo, which
            // moves control to the fallbacks.
            ecPublicKeyParameters = new ECPublicKeyParameters(curve.decodePoint(publicKeyBytes), ecDomainParameters);
        } catch (Exception ignored) {
            try {
                KeyFactory keyFactory = KeyFactory.getInstance("EC", "BC");
                PublicKey publicKey = null;
                try {
                    // The X.509 SubjectPublicKeyInfo form is tried before the OpenSSH form; if
                    // both fail, the outer catch prints and null is returned.
                    publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(publicKeyBytes));
                } catch (Exception ignored1) {
                    publicKey = keyFactory.generatePublic(new OpenSSHPublicKeySpec(publicKeyBytes));
                }
                ecPublicKeyParameters = (ECPublicKeyParameters) ECUtil.generatePublicKeyParameter(publicKey);

            } catch (Exception ignored2) {
                System.out.println("SM2获取公钥异常");
            }
        }
        return ecPublicKeyParameters;
    }

    /**
     * 解码私钥
     *
     * @param privateKeyBytes the private key bytes
     * @return ec private key parameters
     */
    public static ECPrivateKeyParameters decodePrivateKeyParams(byte[] privateKeyBytes) {
        if(privateKeyBytes == null){
            return null;
        }

        ECPrivateKeyParameters ecPrivateKeyParameters = null;
        try {
            // The bytes are first read as the raw scalar d, unsigned big-endian, so a 33-byte
            // value with a leading zero from the generate methods gives the same d as its 32-byte
            // form.
            ecPrivateKeyParameters = new ECPrivateKeyParameters(BigIntegers.fromUnsignedByteArray(privateKeyBytes), ecDomainParameters);
        } catch (Exception e) {
            try {
                KeyFactory keyFactory = KeyFactory.getInstance("EC", "BC");
                PrivateKey privateKey = null;
                try {
                    // Falls back to PKCS#8 and then OpenSSH; if both fail, null is returned, which
                    // in turn makes sign and decrypt fail inside their own try blocks.
                    privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privateKeyBytes));
                } catch (Exception ignored1) {
                    privateKey = keyFactory.generatePrivate(new OpenSSHPrivateKeySpec(privateKeyBytes));
                }
                ecPrivateKeyParameters = (ECPrivateKeyParameters) ECUtil.generatePrivateKeyParameter(privateKey);
            } catch (Exception ignored2) {
                System.out.println("SM2获取私钥异常");
            }
        }
        return ecPrivateKeyParameters;
    }

}
