/*
 * AOP Alliance method interceptor that handles methods annotated with @Crypt while encryption is
 * enabled. It encrypts the first Map argument before the call and decrypts the return value after
 * it. Each constructor stores its switches and keys and folds them into one CryptProperties
 * object. invoke asks getCachedMethodCryptMetaData for a MethodCryptMetadata, which
 * MethodAopCryptMetaDataBuilder builds from those properties, the Method and the Map argument;
 * that one metadata object performs both the encryption and the decryption. Built metadata can be
 * kept in a static map that every instance of the class shares.
 */
package cn.syvatec.sdk.mybatis.plugin;

import cn.syvatec.sdk.mybatis.plugin.adapter.MethodAopCryptMetaDataBuilder;
import cn.syvatec.sdk.mybatis.plugin.adapter.MethodCryptMetadata;
import cn.syvatec.sdk.mybatis.plugin.annotation.Crypt;
import cn.syvatec.sdk.mybatis.plugin.executor.CryptType;
import cn.syvatec.sdk.mybatis.plugin.handler.CryptProperties;
import cn.syvatec.sdk.mybatis.plugin.utils.SaltsEnum;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class AopCryptMethodInterceptor implements MethodInterceptor {

    private boolean cryptEnable;

    private boolean encryptWithAnnotation;

    private boolean decryptWithAnnotation;

    private CryptType cryptType;
    /**
     * 系统版本
     */
    private String systemVersion;

    private String parentSystemVersion;

    private String encrypySm4CryptKey;

    private String encryptPrivatekey;

    private String sm4Key;

    private String aesKey;

    private String aesModel;

    private boolean aesSaltEnable;

    private String aesSalt;

    private boolean aesEncryptHexEnable;

    private boolean sm4SaltEnable;

    private String sm4Salt;

    private boolean sm4EncryptHexEnable;

    private String encoding;

    private CryptProperties cryptProperties;

    /**
     * Takes only switches and versions: the key arguments of CryptProperties are passed as empty
     * strings, salts come from SaltsEnum with salting on, hex output is on and the encoding is
     * UTF-8.
     */
    public AopCryptMethodInterceptor(boolean cryptEnable, boolean encryptWithAnnotation, boolean decryptWithAnnotation,
            CryptType cryptType, String systemVersion, String parentSystemVersion) {
        this.cryptEnable = cryptEnable;
        this.encryptWithAnnotation = encryptWithAnnotation;
        this.decryptWithAnnotation = decryptWithAnnotation;
        this.cryptType = cryptType;
        this.systemVersion = systemVersion;
        this.parentSystemVersion = parentSystemVersion;
        // The sixth argument is the metadata-cache switch, the same slot
        // EnAndDecryptInterceptor.setProperties fills from cacheMethodCryptMetadataEnable; here it
        // is fixed to false.
        this.cryptProperties = new CryptProperties(cryptEnable, encryptWithAnnotation, decryptWithAnnotation,
                cryptType, systemVersion, false, parentSystemVersion, "", "", "", "", "");
        cryptProperties.setAesSalt(SaltsEnum.SALTS.getSalt());
        cryptProperties.setAesSaltEnable(true);
        cryptProperties.setSm4Salt(SaltsEnum.GM_SM4_SALTS.getSalt());
        cryptProperties.setSm4SaltEnable(true);
        cryptProperties.setAesEncryptHexEnable(true);
        cryptProperties.setSm4EncryptHexEnable(true);
        cryptProperties.setEncoding("UTF-8");
    }

    /**
     * Same salt, hex and encoding defaults as the six-argument constructor, but it forwards the
     * SM4 crypt key and the private key; the AES key, SM4 key and AES mode stay empty strings.
     */
    public AopCryptMethodInterceptor(boolean cryptEnable, boolean encryptWithAnnotation, boolean decryptWithAnnotation,
            CryptType cryptType, String systemVersion, String parentSystemVersion, String encrypySm4CryptKey,
            String encryptPrivatekey) {
        this.cryptEnable = cryptEnable;
        this.encryptWithAnnotation = encryptWithAnnotation;
        this.decryptWithAnnotation = decryptWithAnnotation;
        this.cryptType = cryptType;
        this.systemVersion = systemVersion;
        this.parentSystemVersion = parentSystemVersion;
        this.encrypySm4CryptKey = encrypySm4CryptKey;
        this.encryptPrivatekey = encryptPrivatekey;
        this.cryptProperties = new CryptProperties(cryptEnable, encryptWithAnnotation, decryptWithAnnotation,
                cryptType, systemVersion, false, parentSystemVersion, encrypySm4CryptKey, encryptPrivatekey, "", "",
                "");
        cryptProperties.setAesSalt(SaltsEnum.SALTS.getSalt());
        cryptProperties.setAesSaltEnable(true);
        cryptProperties.setSm4Salt(SaltsEnum.GM_SM4_SALTS.getSalt());
        cryptProperties.setSm4SaltEnable(true);
        cryptProperties.setAesEncryptHexEnable(true);
        cryptProperties.setSm4EncryptHexEnable(true);
        cryptProperties.setEncoding("UTF-8");
    }

    /**
     * Every setting is taken explicitly and none is defaulted, so the salts and encoding given
     * here are passed on to CryptProperties unchanged.
     */
    public AopCryptMethodInterceptor(boolean cryptEnable, boolean encryptWithAnnotation, boolean decryptWithAnnotation,
            CryptType cryptType, String systemVersion, String parentSystemVersion, String encrypySm4CryptKey,
            String encryptPrivatekey, String aesKey, String aesModel, boolean aesSaltEnable, String aesSalt,
            boolean aesEncryptHexEnable, String sm4Key, boolean sm4SaltEnable, String sm4Salt, boolean sm4EncryptHexEnable,
            String encoding) {
        this.cryptEnable = cryptEnable;
        this.encryptWithAnnotation = encryptWithAnnotation;
        this.decryptWithAnnotation = decryptWithAnnotation;
        this.cryptType = cryptType;
        this.systemVersion = systemVersion;
        this.parentSystemVersion = parentSystemVersion;
        this.encrypySm4CryptKey = encrypySm4CryptKey;
        this.encryptPrivatekey = encryptPrivatekey;
        this.aesKey = aesKey;
        this.aesModel = aesModel;
        this.aesSaltEnable = aesSaltEnable;
        this.aesSalt = aesSalt;
        this.aesEncryptHexEnable = aesEncryptHexEnable;
        this.sm4Key = sm4Key;
        this.sm4SaltEnable = sm4SaltEnable;
        this.sm4Salt = sm4Salt;
        this.sm4EncryptHexEnable = sm4EncryptHexEnable;
        this.encoding = encoding;
        // The constructor order differs from this parameter list: aesKey, sm4Key and aesModel
        // follow the private key in that order.
        this.cryptProperties = new CryptProperties(cryptEnable, encryptWithAnnotation, decryptWithAnnotation,
                cryptType, systemVersion, false, parentSystemVersion, encrypySm4CryptKey, encryptPrivatekey, aesKey, sm4Key, aesModel);
        cryptProperties.setAesSalt(this.aesSalt);
        cryptProperties.setAesSaltEnable(this.aesSaltEnable);
        cryptProperties.setSm4Salt(this.sm4Salt);
        cryptProperties.setSm4SaltEnable(this.sm4SaltEnable);
        cryptProperties.setAesEncryptHexEnable(this.aesEncryptHexEnable);
        cryptProperties.setSm4EncryptHexEnable(this.sm4EncryptHexEnable);
        cryptProperties.setEncoding(this.encoding);
    }

    /**
     * 存放方法的加解密数据
     */
    public static final ConcurrentHashMap<String, MethodCryptMetadata> METHOD_ENCRYPT_MAP = new ConcurrentHashMap<>();

    @Override
    public Object invoke(MethodInvocation methodInvocation) throws Throwable {
        Method method = methodInvocation.getMethod();
        //注解加密
        if (method.isAnnotationPresent(Crypt.class) && cryptEnable) {
            Object[] args = methodInvocation.getArguments();
            // Metadata is resolved before encryption, so the builder sees the plain Map argument
            // rather than its encrypted form.
            MethodCryptMetadata methodCryptMetadata = this.getCachedMethodCryptMetaData(args, method);
            // Only the first Map argument is encrypted, and the loop stops there, so other
            // arguments, including later Maps, pass through untouched. The encrypted value is
            // written back into the argument array in place.
            if (encryptWithAnnotation && ArrayUtils.isNotEmpty(args)) {
                for (int i = 0; i < args.length; i++) {
                    if (args[i] instanceof Map) {
                        args[i] = methodCryptMetadata.encrypt(args[i]);
                        break;
                    }
                }
            }
            // If the target throws, the exception propagates and no decryption is attempted.
            Object returnValue = methodInvocation.proceed();
            // The encryption and decryption switches are independent, so either step can run
            // alone; the returned object is handed to decrypt as is.
            if (decryptWithAnnotation) {
                return methodCryptMetadata.decrypt(returnValue);
            }
            return returnValue;
        }
        return methodInvocation.proceed();
    }

    /**
     * 构造方法加解密元数据，当中包含缓存机制
     *
     * @param args   拦截方法参数
     * @param method 拦截方法
     */
    private MethodCryptMetadata getCachedMethodCryptMetaData(Object[] args, Method method) {
        // The lookup key is this local literal and is not derived from the method, so every
        // intercepted method looks up the same key.
        String sqlId = "";
        if (METHOD_ENCRYPT_MAP.containsKey(sqlId)) {
            return METHOD_ENCRYPT_MAP.get(sqlId);
        }
        // The builder receives the same first Map argument that invoke will encrypt, or null when
        // no argument is a Map or args is empty.
        Object param = null;
        if (ArrayUtils.isNotEmpty(args)) {
            for (int i = 0; i < args.length; i++) {
                if (args[i] instanceof Map) {
                    param = args[i];
                    break;
                }
            }
        }
        MethodCryptMetadata methodCryptMetadata = new MethodAopCryptMetaDataBuilder(sqlId, cryptProperties, method, param).build();
        // Metadata is stored only under a non-blank key. Otherwise the freshly built metadata is
        // returned uncached, and the next call builds it again.
        if (StringUtils.isNotBlank(sqlId)) {
            METHOD_ENCRYPT_MAP.put(sqlId, methodCryptMetadata);
        }
        return methodCryptMetadata;
    }

}
