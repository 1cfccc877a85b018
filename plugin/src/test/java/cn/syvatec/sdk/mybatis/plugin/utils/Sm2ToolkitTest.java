/*
 * Checks the SM2 helpers. Keys are generated in hex and in Base64. Encryption round trips run
 * through SM2BcUtil and SM2StdUtil in both text encodings. Signatures are checked against raw keys
 * and against an X.509 certificate. Decryption is also tried with a PKCS#8 private key. Every key
 * comes from SM2Util, so each test checks that its generator's keys work with the util under test.
 */
package cn.syvatec.sdk.mybatis.plugin.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class Sm2ToolkitTest {

    @Test
    void keyPairsComeInHexAndBase64() {
        SM2KeyPair hex = SM2Util.generateHexKeyPair();
        assertTrue(HexUtil.isHex(hex.getPublicKey()));
        // 130 hex characters are 65 bytes: an uncompressed point, one prefix byte plus 32-byte X
        // and Y coordinates.
        assertEquals(130, hex.getPublicKey().length());

        SM2KeyPair base64 = SM2Util.generateBase64KeyPair();
        // The same 65-byte public key, this time as Base64. The Std util's Base64 methods must
        // accept keys in that form.
        assertEquals(65, Base64.decodeBase64(base64.getPublicKey()).length);
        assertEquals("Alice", SM2StdUtil.decryptFromBase64String(
                SM2StdUtil.encryptToBase64String("Alice", base64.getPublicKey()), base64.getPrivateKey()));
    }

    @Test
    void bothCiphertextOrdersRoundTripInHexAndBase64() {
        // One hex key pair serves both util classes, so their ciphertexts differ only in layout,
        // not in keys.
        SM2KeyPair pair = SM2Util.generateHexKeyPair();
        String pub = pair.getPublicKey();
        String pri = pair.getPrivateKey();

        assertEquals("张三", SM2BcUtil.decryptFromHexString(SM2BcUtil.encryptToHexString("张三", pub), pri));
        assertEquals("张三", SM2BcUtil.decryptFromBase64String(SM2BcUtil.encryptToBase64String("张三", pub), pri));
        assertEquals("张三", SM2StdUtil.decryptFromHexString(SM2StdUtil.encryptToHexString("张三", pub), pri));
        assertEquals("张三", SM2StdUtil.decryptFromBase64String(SM2StdUtil.encryptToBase64String("张三", pub), pri));
    }

    @Test
    void signatureVerifiesOnlyForItsMessage() {
        SM2KeyPair pair = SM2Util.generateHexKeyPair();
        String sign = SM2Util.sign("A1B2C3", pair.getPrivateKey());

        assertTrue(SM2Util.verify("A1B2C3", sign, pair.getPublicKey()));
        // Only the last character differs from the signed message, and verification must fail.
        assertFalse(SM2Util.verify("A1B2C4", sign, pair.getPublicKey()));
    }

    @Test
    void certificateVerifiesSignature() throws Exception {
        // Uses a JCA KeyPair instead of string keys because the certificate builder needs a
        // PublicKey object.
        KeyPair keyPair = SM2Util.generateKeyPair();
        X500Name name = new X500Name("CN=Security test");
        // Builds a self-signed certificate, with the same name as issuer and subject. It is valid
        // for 86400000 ms (one day) and signed with SM3withSM2 through the "BC" provider.
        byte[] cert = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L),
                name, keyPair.getPublic()).build(new JcaContentSignerBuilder("SM3withSM2").setProvider("BC").build(keyPair.getPrivate())).getEncoded();
        // BigInteger.toByteArray gives the private scalar in minimal two's-complement form. It can
        // be 33 bytes with a leading zero or shorter than 32, and sign has to take it as given.
        byte[] privateKey = ((BCECPrivateKey) keyPair.getPrivate()).getD().toByteArray();
        byte[] msg = "Alice".getBytes(StandardCharsets.UTF_8);
        byte[] sign = SM2Util.sign(msg, privateKey);

        assertTrue(SM2Util.certVerify(msg, sign, cert));
        assertFalse(SM2Util.certVerify("Bob".getBytes(StandardCharsets.UTF_8), sign, cert));
    }

    @Test
    void decryptHefeiSptReadsPkcs8PrivateKey() throws Exception {
        KeyPair keyPair = SM2Util.generateKeyPair();
        // Encodes the public key as an uncompressed hex point, the same form the generated hex key
        // pairs use.
        String publicKey = HexUtil.encodeByteToHexStr(((BCECPublicKey) keyPair.getPublic()).getQ().getEncoded(false));
        // A JCA private key's getEncoded gives PKCS#8 DER, which is passed here as Base64 text.
        String derKey = Base64.encodeBase64String(keyPair.getPrivate().getEncoded());

        assertEquals("张三", SM2StdUtil.decryptHefeiSpt(SM2StdUtil.encryptToHexString("张三", publicKey), derKey));
    }
}
