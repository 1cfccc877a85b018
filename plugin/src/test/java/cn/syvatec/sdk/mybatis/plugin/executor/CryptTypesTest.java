/*
 * Runs StringCryptHandler's encrypt and decrypt on plain strings, the way the SDK handles a String
 * field that carries @Crypt. The crypt(String) helper reads each @Crypt annotation by reflection
 * from the three fields below. properties(CryptType) builds a CryptProperties in which only the
 * crypt type varies. Each test encrypts, checks the form of the ciphertext (salt prefix, separator
 * pieces, hex or Base64 text), then decrypts back to the input. The expected salt prefix is what
 * marks a value as ciphertext.
 */
package cn.syvatec.sdk.mybatis.plugin.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.syvatec.sdk.mybatis.plugin.annotation.Crypt;
import cn.syvatec.sdk.mybatis.plugin.exception.NoMatchCryptExecutorException;
import cn.syvatec.sdk.mybatis.plugin.handler.CryptProperties;
import cn.syvatec.sdk.mybatis.plugin.handler.StringCryptHandler;
import cn.syvatec.sdk.mybatis.plugin.utils.SaltsEnum;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * Each crypt type through StringCryptHandler, as the SDK calls it for a String with a @Crypt annotation.
 */
class CryptTypesTest {
    @Crypt
    private String configured;
    /**
     * Fixes SM4 on the annotation, so a test can configure AES_CBC and still expect SM4 output.
     */
    @Crypt(CryptType.GM_SM4)
    private String sm4;
    /**
     * Replaces the default comma separator with "||", and each piece between separators is
     * encrypted on its own.
     */
    @Crypt(separator = "||")
    private String customSeparator;

    /**
     * JUnit 5 creates a new test instance for each test method by default, so each test gets its
     * own handler.
     */
    private final StringCryptHandler handler = new StringCryptHandler();

    static Crypt crypt(String field) throws NoSuchFieldException {
        return CryptTypesTest.class.getDeclaredField(field).getAnnotation(Crypt.class);
    }

    /**
     * Salts, hex output and UTF-8 are set after construction, so every test shares the same
     * settings apart from the crypt type.
     */
    static CryptProperties properties(CryptType cryptType) {
        CryptProperties properties = new CryptProperties(true, true, true, cryptType, "standard", false, "standard",
                "", "", "", "", "");
        properties.setAesSaltEnable(true);
        properties.setAesSalt("aes_");
        properties.setSm4SaltEnable(true);
        properties.setSm4Salt("sm4_");
        properties.setAesEncryptHexEnable(true);
        properties.setSm4EncryptHexEnable(true);
        properties.setEncoding("UTF-8");
        return properties;
    }

    private String encrypt(String value, String field, CryptProperties properties) throws Exception {
        return (String) handler.encrypt(value, crypt(field), properties);
    }

    private String decrypt(String value, String field, CryptProperties properties) throws Exception {
        // Each decrypt in this class passes an empty string as the handler's last argument.
        return (String) handler.decrypt(value, crypt(field), properties, "");
    }

    @ParameterizedTest
    @EnumSource(value = CryptType.class, names = {"AES_CBC", "GM_SM4", "GM_SM2"})
    void eachTypeRoundTrips(CryptType cryptType) throws Exception {
        CryptProperties properties = properties(cryptType);
        String cipher = encrypt("张三Alice", "configured", properties);

        // SM2 has no salt in CryptProperties here, so its expected prefix is the fixed one from
        // SaltsEnum.
        String salt = cryptType == CryptType.AES_CBC ? "aes_" : cryptType == CryptType.GM_SM4 ? "sm4_" : SaltsEnum.GM_SM2_SALTS.getSalt();
        assertTrue(cipher.startsWith(salt), cipher);
        // Checks that the ASCII part of the plaintext does not show through the ciphertext.
        assertFalse(cipher.contains("Alice"));
        assertEquals("张三Alice", decrypt(cipher, "configured", properties));
    }

    @Test
    void annotationTypeWinsOverConfiguredType() throws Exception {
        CryptProperties properties = properties(CryptType.AES_CBC);
        String cipher = encrypt("Alice", "sm4", properties);

        assertTrue(cipher.startsWith("sm4_"), cipher);
        assertEquals("Alice", decrypt(cipher, "sm4", properties));
    }

    @Test
    void saltDecidesWhatIsCiphertext() throws Exception {
        CryptProperties properties = properties(CryptType.GM_SM4);
        String cipher = encrypt("Alice", "configured", properties);

        // Encrypting text that already carries the sm4_ prefix must return it unchanged, so a
        // value is never encrypted twice.
        assertEquals(cipher, encrypt(cipher, "configured", properties));
        assertEquals("Alice", decrypt("Alice", "configured", properties));
        // Has the prefix but a body that does not decrypt, and the test expects it back unchanged
        // rather than an exception.
        assertEquals("sm4_ZZ", decrypt("sm4_ZZ", "configured", properties));
    }

    @Test
    void separatedValueIsEncryptedPieceByPiece() throws Exception {
        CryptProperties properties = properties(CryptType.AES_CBC);
        String cipher = encrypt("Alice,Bob", "configured", properties);
        // The default separator is a comma, so "Alice,Bob" must give exactly two cipher pieces.
        String[] pieces = cipher.split(",");
        assertEquals(2, pieces.length);
        // Expects AES_CBC with these settings to be deterministic: the second piece equals "Bob"
        // encrypted alone.
        assertEquals(encrypt("Bob", "configured", properties), pieces[1]);
        assertEquals("Alice,Bob", decrypt(cipher, "configured", properties));

        String custom = encrypt("Alice||Bob", "customSeparator", properties);
        // The same two pieces, joined with the custom separator instead of a comma.
        assertEquals(pieces[0] + "||" + pieces[1], custom);
        assertEquals("Alice||Bob", decrypt(custom, "customSeparator", properties));

        CryptProperties sm2 = properties(CryptType.GM_SM2);
        String sm2Cipher = encrypt("Alice||Bob", "customSeparator", sm2);
        // The split needs escaped pipes because split takes a regex. Standard SM2 encryption is
        // randomized, so only the piece count is checked.
        assertEquals(2, sm2Cipher.split("\\|\\|").length);
        assertEquals("Alice||Bob", decrypt(sm2Cipher, "customSeparator", sm2));
    }

    @Test
    void base64OutputDecrypts() throws Exception {
        CryptProperties properties = properties(CryptType.GM_SM4);
        // Switches SM4 output from hex to Base64 text.
        properties.setSm4EncryptHexEnable(false);
        String cipher = encrypt("张三张三张三张三张三张三", "configured", properties);

        // substring(4) skips the four-character "sm4_" prefix before checking that the body is not
        // hex.
        assertFalse(cipher.substring(4).matches("[0-9A-F]+"), cipher);
        // Twelve CJK characters are 36 UTF-8 bytes, so the ciphertext spans several blocks. The
        // test expects its text to contain neither '+' nor '/'.
        assertFalse(cipher.contains("/") || cipher.contains("+"), cipher);
        assertEquals("张三张三张三张三张三张三", decrypt(cipher, "configured", properties));
    }

    @Test
    void blankValuePassesThrough() throws Exception {
        // A blank value comes back unchanged instead of being encrypted.
        assertEquals(" ", encrypt(" ", "configured", properties(CryptType.AES_CBC)));
    }

    @Test
    void typeWithoutExecutorThrows() {
        // CryptType.NULL has no matching executor, so encrypt must fail with
        // NoMatchCryptExecutorException.
        assertThrows(NoMatchCryptExecutorException.class, () -> encrypt("Alice", "configured", properties(CryptType.NULL)));
    }
}
