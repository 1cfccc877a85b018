/*
 * Checks Sm4Util. It round-trips bytes under a generated key and round-trips a string through the
 * salted hex form.
 */
package cn.syvatec.sdk.mybatis.plugin.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.Test;

class Sm4UtilTest {

    @Test
    void generatedKeyEncryptsAndDecrypts() throws Exception {
        byte[] key = Sm4Util.generateKey();
        // A 16-byte key is the 128-bit key size of SM4.
        assertEquals(16, key.length);

        byte[] plain = "张三Alice".getBytes(StandardCharsets.UTF_8);
        byte[] cipher = Sm4Util.encrypt(plain, Hex.encodeHexString(key));
        assertArrayEquals(plain, Sm4Util.decrypt(cipher, Hex.encodeHexString(key)));
    }

    @Test
    void hexStringKeepsTrailingDeng() throws Exception {
        String encoded = Sm4Util.encodeToHexString("Alice");
        assertTrue(encoded.startsWith(Constants.SALTS), encoded);

        assertEquals("Alice", Sm4Util.decodeFromHexString(encoded));
        // A Constants.DENG suffix on the hex text must decode as the plaintext followed by "等".
        assertEquals("Alice等", Sm4Util.decodeFromHexString(encoded + Constants.DENG));
    }
}
