/*
 * MyBatis plugin that wraps Executor update and query calls, encrypting the parameter object
 * before the statement runs and decrypting the result afterwards. setProperties reads every switch
 * from the plugin properties. intercept then looks up, or builds and caches, one
 * MethodCryptMetadata per mapped statement id. It calls that metadata's encrypt on the parameter
 * and its decrypt on the result. Each switch is off unless set, so without cryptEnable the plugin
 * only passes calls through.
 */
package cn.syvatec.sdk.mybatis.plugin;

import cn.syvatec.sdk.mybatis.plugin.adapter.MethodCryptMetadata;
import cn.syvatec.sdk.mybatis.plugin.adapter.MethodCryptMetadataBuilder;
import cn.syvatec.sdk.mybatis.plugin.executor.CryptType;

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

@SuppressWarnings({"unchecked", "rawtypes"})
@Intercepts({
        // Both signatures put the MappedStatement at args[0] and the parameter object at args[1],
        // which intercept and the cache lookup rely on; only the four-argument query overload is
        // caught.
        @Signature(type = Executor.class, method = "update", args = {MappedStatement.class, Object.class}),
        @Signature(type = Executor.class, method = "query", args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class})
})
public class EnAndDecryptInterceptor implements Interceptor {

    /**
     * 是否开启加密功能
     */
    private boolean cryptEnable;

    /**
     * 是否开启入参注解加密
     */
    private boolean encryptWithAnnotation;

    /**
     * 是否开启出参注解解密
     */
    private boolean decryptWithAnnotation;

    /**
     * 加密类型，默认AES_CBC
     */
    private CryptType cryptType;

    /**
     * 当前项目版本，默认standard
     */
    private String systemVersion;

    /**
     * 自定义加密字段
     */
    private String encryptColumns;

    /**
     * 自定义加密类
     */
    private String defaultClassName;

    //保存Method方法的加解密元数据
    public static final ConcurrentHashMap<String, MethodCryptMetadata> METHOD_ENCRYPT_MAP = new ConcurrentHashMap<>();

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        if (cryptEnable) {
            Object[] args = invocation.getArgs();
            MethodCryptMetadata methodCryptMetadata = getCachedMethodCryptMetaData(args);
            if (encryptWithAnnotation) {
                // The encrypted value replaces the parameter in the args array, so proceed runs
                // the statement with it.
                args[1] = methodCryptMetadata.encrypt(args[1]);
            }

            Object returnValue = invocation.proceed();
            // For update calls, decrypt receives the executor's update result rather than rows.
            if (decryptWithAnnotation) {
                return methodCryptMetadata.decrypt(returnValue);
            } else {
                return returnValue;
            }
        } else {
            return invocation.proceed();
        }
    }

    private MethodCryptMetadata getCachedMethodCryptMetaData(Object[] args) {
        MappedStatement mappedStatement = (MappedStatement) args[0];
        Class entityClass = null;

        // An entityClass entry in a Map parameter names the entity used to build the metadata; any
        // other parameter gives null.
        if (args[1] instanceof Map && ((Map) args[1]).containsKey("entityClass")) {
            entityClass = (Class) ((Map) args[1]).get("entityClass");
        }
        // Metadata is keyed only by statement id, so the entity class seen on the first call for
        // an id is the one kept for later calls. Two threads that miss at the same time may each
        // build metadata, and the later put wins.
        if (METHOD_ENCRYPT_MAP.containsKey(mappedStatement.getId()) && METHOD_ENCRYPT_MAP.get(mappedStatement.getId()) != null) {
            return METHOD_ENCRYPT_MAP.get(mappedStatement.getId());
        } else {
            // encryptColumns goes to the builder as the raw property string.
            MethodCryptMetadata methodCryptMetadata = new MethodCryptMetadataBuilder(mappedStatement.getId(), entityClass, cryptType, encryptWithAnnotation, decryptWithAnnotation, systemVersion,encryptColumns).build();
            METHOD_ENCRYPT_MAP.put(mappedStatement.getId(), methodCryptMetadata);
            return methodCryptMetadata;
        }
    }

    @Override
    public Object plugin(Object target) {
        // Plugin.wrap proxies the target only if it implements a type named in @Intercepts, here
        // Executor.
        return Plugin.wrap(target, this);
    }

    @Override
    public void setProperties(Properties properties) {
        // Boolean.valueOf gives true only for the text true in any case; any other value turns the
        // switch off.
        this.cryptEnable = Boolean.valueOf(properties.getProperty("cryptEnable", "false"));
        this.encryptWithAnnotation = Boolean.valueOf(properties.getProperty("encryptWithAnnotation", "false"));
        this.decryptWithAnnotation = Boolean.valueOf(properties.getProperty("decryptWithAnnotation", "false"));
        // EnumUtils.getEnum returns null for a name that is not a CryptType constant, so a
        // misspelt cryptType leaves the field null.
        this.cryptType = EnumUtils.getEnum(CryptType.class, properties.getProperty("cryptType", "AES_CBC"));
        this.systemVersion = properties.getProperty("systemVersion", "standard");
        this.encryptColumns = properties.getProperty("encryptColumns", "");
        // This field is read from the key defaultClassNames, with a trailing s.
        this.defaultClassName = properties.getProperty("defaultClassNames", "");
    }

    public boolean isCryptEnable() {
        return cryptEnable;
    }

    public void setCryptEnable(boolean cryptEnable) {
        this.cryptEnable = cryptEnable;
    }

    public boolean isEncryptWithAnnotation() {
        return encryptWithAnnotation;
    }

    public void setEncryptWithAnnotation(boolean encryptWithAnnotation) {
        this.encryptWithAnnotation = encryptWithAnnotation;
    }

    public boolean isDecryptWithAnnotation() {
        return decryptWithAnnotation;
    }

    public void setDecryptWithAnnotation(boolean decryptWithAnnotation) {
        this.decryptWithAnnotation = decryptWithAnnotation;
    }

    public CryptType getCryptType() {
        return cryptType;
    }

    public void setCryptType(CryptType cryptType) {
        this.cryptType = cryptType;
    }

    public String getSystemVersion() {
        return systemVersion;
    }

    public void setSystemVersion(String systemVersion) {
        this.systemVersion = systemVersion;
    }

    public String getEncryptColumns() {
        return encryptColumns;
    }

    public void setEncryptColumns(String encryptColumns) {
        this.encryptColumns = encryptColumns;
    }

    public String getDefaultClassName() {
        return defaultClassName;
    }

    public void setDefaultClassName(String defaultClassName) {
        this.defaultClassName = defaultClassName;
    }
}
