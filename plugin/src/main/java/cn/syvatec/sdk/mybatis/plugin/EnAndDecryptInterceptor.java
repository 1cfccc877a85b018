/*
 * MyBatis plugin that wraps Executor.update and Executor.query so that statement parameters are
 * encrypted before execution and results are decrypted afterwards. MyBatis configures it through
 * setProperties, which reads all switches, keys and salts and packs them into one CryptProperties.
 * On each call, intercept gets a MethodCryptMetadata keyed by the mapped statement id and replaces
 * the parameter with its encrypted form. It then lets the executor run and passes the result
 * through decryption. Built metadata is kept in a map owned by each instance and is read back only
 * when metadata caching is switched on.
 */
package cn.syvatec.sdk.mybatis.plugin;

import cn.syvatec.sdk.mybatis.plugin.adapter.MethodCryptMetadata;
import cn.syvatec.sdk.mybatis.plugin.adapter.MethodCryptMetadataBuilder;
import cn.syvatec.sdk.mybatis.plugin.executor.CryptType;
import cn.syvatec.sdk.mybatis.plugin.handler.CryptProperties;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.EnumUtils;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;

/**
 * Both signatures put the MappedStatement at args[0] and the parameter object at args[1], the
 * positions that intercept and getCachedMethodCryptMetaData rely on.
 */
@Intercepts({@Signature(type = Executor.class, method = "update", args = {MappedStatement.class, Object.class}),
        @Signature(type = Executor.class, method = "query", args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class})})
public class EnAndDecryptInterceptor implements Interceptor {
    private boolean cryptEnable;

    private boolean encryptWithAnnotation;

    private boolean decryptWithAnnotation;

    private CryptType cryptType;
    /**
     * 系统版本
     */
    private String systemVersion;

    private boolean cacheMethodCryptMetadataEnable;

    private String parentSystemVersion;

    private String encrypySm4CryptKey;

    private String encryptPrivatekey;

    private String sm4Key;

    private boolean sm4SaltEnable;

    private String sm4Salt;

    private boolean sm4EncryptHexEnable;

    private String aesKey;

    private String aesModel;

    private boolean aesSaltEnable;

    private String aesSalt;

    private boolean aesEncryptHexEnable;

    private String encoding;

    private CryptProperties cryptProperties;

    /**
     * 存放方法的加解密数据，每个拦截器实例各有一份，按其配置构建
     */
    public final ConcurrentHashMap<String, MethodCryptMetadata> METHOD_ENCRYPT_MAP = new ConcurrentHashMap<>();

    // Until setProperties runs, cryptEnable is false, so every call passes straight through.
    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        //加解密
        if (cryptEnable) {
            Object[] args = invocation.getArgs();
            MethodCryptMetadata methodCryptMetadata = this.getCachedMethodCryptMetaData(args);
            if (encryptWithAnnotation) {
                // Metadata was fetched first, so it was built from the plain parameter. The
                // parameter is then replaced in the invocation's argument array, so the executor
                // runs with the encrypted object.
                args[1] = methodCryptMetadata.encrypt(args[1]);
            }
            Object returnValue = invocation.proceed();
            if (decryptWithAnnotation) {
                // For update the returned value is the row count and for query it is the result
                // list; either is handed to decrypt unchanged.
                return methodCryptMetadata.decrypt(returnValue);
            }
            return returnValue;
        }
        return invocation.proceed();
    }

    /**
     * 构造方法加解密元数据，当中包含缓存机制
     *
     * @param args Invocation 拦截方法参数
     */
    private MethodCryptMetadata getCachedMethodCryptMetaData(Object[] args) {
        // The entity class comes from the parameter Map's entityClass entry and falls back to the
        // runtime class of its record entry; a parameter that is not a Map leaves it null.
        MappedStatement mappedStatement = (MappedStatement) args[0];
        Class entityClass = null;
        if (args[1] instanceof Map && ((Map) args[1]).containsKey("entityClass")) {
            entityClass = (Class) ((Map) args[1]).get("entityClass");
        }
        if (entityClass == null && (args[1] instanceof Map && ((Map) args[1]).containsKey("record"))) {
            entityClass = ((Map) args[1]).get("record").getClass();
        }
        // The cache is read only when cacheMethodCryptMetadataEnable is true and the stored entry
        // is non-null. With caching on, the first call for a statement id such as a mapper's
        // insert fixes its metadata, and later calls with other parameters reuse it.
        if (cacheMethodCryptMetadataEnable && METHOD_ENCRYPT_MAP.containsKey(mappedStatement.getId())) {
            if (METHOD_ENCRYPT_MAP.get(mappedStatement.getId()) != null) {
                return METHOD_ENCRYPT_MAP.get(mappedStatement.getId());
            }
        }
        MethodCryptMetadata methodCryptMetadata = new MethodCryptMetadataBuilder(mappedStatement.getId(), entityClass, cryptProperties, args[1]).build();
        // The entry is stored even when caching is off. In that case it is overwritten on each
        // call and never read.
        METHOD_ENCRYPT_MAP.put(mappedStatement.getId(), methodCryptMetadata);
        return methodCryptMetadata;
    }

    @Override
    public Object plugin(Object target) {
        // Plugin.wrap returns a proxy only for targets that implement Executor, the type named in
        // @Intercepts; any other object comes back unchanged.
        return Plugin.wrap(target, this);
    }

    @Override
    public void setProperties(Properties properties) {
        // Every property has a default. The exception is cryptType: EnumUtils.getEnum returns null
        // for a name that matches no CryptType constant.
        cryptEnable = Boolean.parseBoolean(properties.getProperty("cryptEnable", "false"));
        encryptWithAnnotation = Boolean.parseBoolean(properties.getProperty("encryptWithAnnotation", "false"));
        decryptWithAnnotation = Boolean.parseBoolean(properties.getProperty("decryptWithAnnotation", "false"));
        cryptType = EnumUtils.getEnum(CryptType.class, properties.getProperty("cryptType", "AES_CBC"));
        systemVersion = properties.getProperty("systemVersion", "standard");
        cacheMethodCryptMetadataEnable = Boolean.parseBoolean(properties.getProperty("cacheMethodCryptMetadataEnable", "false"));
        parentSystemVersion = properties.getProperty("parentSystemVersion", "standard");
        encrypySm4CryptKey = properties.getProperty("encrypySm4CryptKey", "");
        encryptPrivatekey = properties.getProperty("encryptPrivatekey", "");
        sm4Key = properties.getProperty("sm4Key", "");
        aesKey = properties.getProperty("aesKey", "");
        aesModel = properties.getProperty("aesModel", "");
        aesSaltEnable = Boolean.parseBoolean(properties.getProperty("aesSaltEnable", "true"));
        aesSalt = properties.getProperty("aesSalt", "apmtg04b");
        sm4SaltEnable = Boolean.parseBoolean(properties.getProperty("sm4SaltEnable", "true"));
        sm4EncryptHexEnable = Boolean.parseBoolean(properties.getProperty("sm4EncryptHexEnable", "true"));
        sm4Salt = properties.getProperty("sm4Salt", "4mspamtg");
        aesEncryptHexEnable = Boolean.parseBoolean(properties.getProperty("aesEncryptHexEnable", "true"));
        encoding = properties.getProperty("encoding", "UTF-8");
        // As in AopCryptMethodInterceptor, aesKey, sm4Key and aesModel follow the private key
        // here, and the salt, hex and encoding values are applied through setters afterwards.
        cryptProperties = new CryptProperties(cryptEnable, encryptWithAnnotation, decryptWithAnnotation,
                cryptType, systemVersion, cacheMethodCryptMetadataEnable, parentSystemVersion, encrypySm4CryptKey, encryptPrivatekey, aesKey, sm4Key, aesModel);
        cryptProperties.setAesSalt(aesSalt);
        cryptProperties.setAesSaltEnable(aesSaltEnable);
        cryptProperties.setSm4Salt(sm4Salt);
        cryptProperties.setSm4SaltEnable(sm4SaltEnable);
        cryptProperties.setAesEncryptHexEnable(aesEncryptHexEnable);
        cryptProperties.setSm4EncryptHexEnable(sm4EncryptHexEnable);
        cryptProperties.setEncoding(encoding);
    }

}
