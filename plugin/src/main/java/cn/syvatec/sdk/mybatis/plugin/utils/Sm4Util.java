/*
 * Encrypts and decrypts strings with SM4 in ECB mode with PKCS5 padding through the Bouncy Castle
 * provider, which the static block registers when the class loads. encodeToHexString and
 * decodeFromHexString wrap the byte-level encrypt and decrypt, adding or stripping the SALTS
 * prefix and hex encoding. Every path ends in the private sm4 helper, which builds a new Cipher on
 * each call. Keys are hex strings that StrUtil.hexToBin turns into bytes, and SM4_KEY is used when
 * no key is given.
 */
package cn.syvatec.sdk.mybatis.plugin.utils;

import java.security.SecureRandom;
import java.security.Security;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class Sm4Util {
    private static final String ALGORITHM_NAME = "SM4";

    private static final String ALGORITHM_ECB_PKCS5PADDING = "SM4/ECB/PKCS5Padding";
    private static final String SM4_KEY = "e69eb39f545f5de065f6195a9977f759";
    private static final int DEFAULT_KEY_SIZE = 128;

    static {
        // Adding the provider only when it is absent avoids registering it twice; the getInstance
        // calls that name the provider depend on this registration.
        if (null == Security.getProvider(BouncyCastleProvider.PROVIDER_NAME)) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private Sm4Util() {
    }

    public static String encodeToHexString(String data) {
        try {
            // The result is SALTS followed by the lowercase hex of the ciphertext. On any
            // exception the input is returned unchanged, so a failed encryption yields the
            // plaintext.
            return Constants.SALTS + Hex.encodeHexString(encrypt(data));
        } catch (Exception e) {
            return data;
        }
    }

    public static String decodeFromHexString(String data) throws DecoderException {
        try {
            // The prefix is matched ignoring case. Without the prefix, the whole string is treated
            // as hex.
            if(StringUtils.startsWithIgnoreCase(data, Constants.SALTS)) {
                // For SALTS + hex + DENG, the prefix and suffix are both stripped, the hex is
                // decrypted, and DENG is appended again, so the result is plaintext + DENG.
                if(StringUtils.endsWith(data, Constants.DENG)){
                    String hex = StringUtils.removeEnd(StringUtils.removeStartIgnoreCase(data, Constants.SALTS), Constants.DENG);
                    byte[] bytes = Hex.decodeHex(hex.toCharArray());
                    return new String(decrypt(bytes, SM4_KEY)) + Constants.DENG;
                }
                byte[] bytes = Hex.decodeHex(StringUtils.removeStartIgnoreCase(data, Constants.SALTS).toCharArray());
                return new String(decrypt(bytes, SM4_KEY));
            }
            return new String(decrypt(Hex.decodeHex(data.toCharArray()), SM4_KEY));
        } catch (Exception e) {
            e.printStackTrace();
            return data;
        }
    }


    /**
     * 生成SM4密钥
     *
     * @return byte[]
     * @throws Exception Exception
     */
    public static byte[] generateKey() throws Exception {
        KeyGenerator kg = KeyGenerator.getInstance(ALGORITHM_NAME, BouncyCastleProvider.PROVIDER_NAME);
        // This gives 128 bits, that is 16 bytes, which is the only key size SM4 uses.
        kg.init(DEFAULT_KEY_SIZE, new SecureRandom());
        return kg.generateKey().getEncoded();
    }


    /**
     * sm4加密
     *
     * @param data    data
     * @return 加密后的字符
     * @throws Exception exception
     */
    public static byte[] encrypt(String data) throws Exception {
        // getBytes uses the platform default charset, so the decrypting side must use the same
        // charset.
        return encrypt(data.getBytes(), SM4_KEY);
    }

    /**
     * sm4加密
     *
     * @param data    data
     * @param key     key
     * @return 加密后的字符
     * @throws Exception exception
     */
    public static byte[] encrypt(byte[] data, String key) throws Exception {
        // A null key falls back to SM4_KEY. Any key given must be hex for 16 bytes, or cipher
        // initialisation throws.
        if(Objects.nonNull(key)) {
            return sm4(data, StrUtil.hexToBin(key), Cipher.ENCRYPT_MODE);
        }
        return sm4(data, StrUtil.hexToBin(SM4_KEY), Cipher.ENCRYPT_MODE);
    }


    /**
     * 解密
     * @param data 密文
     * @return byte[]
     * @throws Exception Exception
     */
    public static byte[] decrypt(String data) throws Exception {
        // The string's bytes are used directly as ciphertext, with no hex decoding.
        return decrypt(data.getBytes(), SM4_KEY);
    }


    /**
     * SM4解密
     *
     * @param data   密文
     * @param key    秘钥
     * @return byte[]
     * @throws Exception Exception
     */
    public static byte[] decrypt(byte[] data, String key) throws Exception {
        if(Objects.nonNull(key)) {
            return sm4(data, StrUtil.hexToBin(key), Cipher.DECRYPT_MODE);
        }
        return sm4(data, StrUtil.hexToBin(SM4_KEY), Cipher.DECRYPT_MODE);
    }


    /**
     * SM4 ECB 加解密
     *
     * @param input input
     * @param key   key
     * @param mode  模式
     * @return byte[]
     * @throws Exception Exception
     */
    private static byte[] sm4(byte[] input, byte[] key, int mode) throws Exception {
        SecretKeySpec sm4Key = new SecretKeySpec(key, ALGORITHM_NAME);
        Cipher cipher = Cipher.getInstance(ALGORITHM_ECB_PKCS5PADDING, BouncyCastleProvider.PROVIDER_NAME);
        cipher.init(mode, sm4Key);

        // Encryption pads the output up to the next multiple of 16, so 16 input bytes become 32.
        // Decryption throws on bad padding or a length that is not a multiple of 16.
        return cipher.doFinal(input);
    }

}
