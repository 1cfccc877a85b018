/*
 * Holds the settings the crypt handlers read: the on/off switches, the chosen CryptType, version
 * strings, AES and SM4 keys, salts, hex flags, separator and encoding. The twelve-argument
 * constructor assigns its arguments and then derives state: it may replace sm4Key with a key
 * decrypted from encrypySm4CryptKey, and it sets userSm4KeyEnable and userAesKeyEnable from
 * whether the final keys are blank. The no-arg constructor and the setters derive nothing, so a
 * bean filled through setters must set those two flags itself. getParsedAesSalt and
 * getParsedSm4Salt gate each salt behind its enable flag.
 */
package cn.syvatec.sdk.mybatis.plugin.handler;

import cn.syvatec.sdk.mybatis.plugin.executor.CryptType;
import cn.syvatec.sdk.mybatis.plugin.utils.GmSm2Util;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class CryptProperties implements Serializable{

    /**
     * Fixed serial version so instances serialized with this field layout can be read back while
     * the layout stays compatible.
     */
    private static final long serialVersionUID = 2652984500430364053L;

    private boolean cryptEnable; // 是否开启加解密
    private boolean encryptWithAnnotation; // 是否基于注解加密
    private boolean decryptWithAnnotation; // 是否基于注解解密
    private CryptType cryptType; // 加密策略
    private String systemVersion; // 系统版本号
    private boolean cacheMethodCryptMetadataEnable; // 是否开启缓存注解元数据
    /**
     * Only stored and returned here; no logic in this class reads it.
     */
    private String parentSystemVersion;

    /**
     * SM4 key in encrypted form; the full constructor decrypts it with encryptPrivatekey into
     * sm4Key.
     */
    private String encrypySm4CryptKey;
    /**
     * Read only by parseEncryptSm4Crypt, as the key for decrypting encrypySm4CryptKey.
     */
    private String encryptPrivatekey;
    /**
     * Either the value passed in or, when decryption runs, the decrypted key that overwrites it.
     */
    private String sm4Key;
    /**
     * Derived in the full constructor from the final sm4Key; setUserSm4KeyEnable sets it without
     * checking sm4Key.
     */
    private boolean userSm4KeyEnable;

    private String aesKey;
    private String aesModel;
    /**
     * Derived in the full constructor from aesKey; setAesKey does not update it.
     */
    private boolean userAesKeyEnable;

    /**
     * When false, getParsedAesSalt returns an empty string whatever aesSalt holds.
     */
    private boolean aesSaltEnable;
    private String aesSalt; // AES加密参数混淆
    /**
     * When false, getParsedSm4Salt returns an empty string whatever sm4Salt holds.
     */
    private boolean sm4SaltEnable;
    private String sm4Salt; // SM4加密参数混淆

    private boolean aesEncryptHexEnable;//AES加密后是否需要进行十六进制转换
    private boolean sm4EncryptHexEnable;//SM4加密后是否需要进行十六进制转换

    /**
     * Neither separator nor encoding is a constructor parameter, so both stay null unless their
     * setters are called.
     */
    private String separator;//参数切割的符号
    private String encoding;//编码格式


    public boolean getCryptEnable() {
        return cryptEnable;
    }

    public void setCryptEnable(boolean cryptEnable) {
        this.cryptEnable = cryptEnable;
    }

    public boolean getEncryptWithAnnotation() {
        return encryptWithAnnotation;
    }

    public void setEncryptWithAnnotation(boolean encryptWithAnnotation) {
        this.encryptWithAnnotation = encryptWithAnnotation;
    }

    public boolean getDecryptWithAnnotation() {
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

    public boolean getCacheMethodCryptMetadataEnable() {
        return cacheMethodCryptMetadataEnable;
    }

    public void setCacheMethodCryptMetadataEnable(boolean cacheMethodCryptMetadataEnable) {
        this.cacheMethodCryptMetadataEnable = cacheMethodCryptMetadataEnable;
    }

    public String getParentSystemVersion() {
        return parentSystemVersion;
    }

    public void setParentSystemVersion(String parentSystemVersion) {
        this.parentSystemVersion = parentSystemVersion;
    }

    public String getEncrypySm4CryptKey() {
        return encrypySm4CryptKey;
    }

    public void setEncrypySm4CryptKey(String encrypySm4CryptKey) {
        this.encrypySm4CryptKey = encrypySm4CryptKey;
    }

    public String getEncryptPrivatekey() {
        return encryptPrivatekey;
    }

    public void setEncryptPrivatekey(String encryptPrivatekey) {
        this.encryptPrivatekey = encryptPrivatekey;
    }

    public String getSeparator() {
        return separator;
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

    public String getAesKey() {
        return aesKey;
    }

    public void setAesKey(String aesKey) {
        this.aesKey = aesKey;
    }

    public boolean isUserAesKeyEnable() {
        return userAesKeyEnable;
    }

    public void setUserAesKeyEnable(boolean userAesKeyEnable) {
        this.userAesKeyEnable = userAesKeyEnable;
    }

    public String getAesModel() {
        return aesModel;
    }

    public void setAesModel(String aesModel) {
        this.aesModel = aesModel;
    }

    /**
     * Reads the same field as getCryptEnable; the other paired get/is accessors below also share
     * one field each.
     */
    public boolean isCryptEnable() {
        return cryptEnable;
    }

    public boolean isEncryptWithAnnotation() {
        return encryptWithAnnotation;
    }

    public boolean isDecryptWithAnnotation() {
        return decryptWithAnnotation;
    }

    public boolean isCacheMethodCryptMetadataEnable() {
        return cacheMethodCryptMetadataEnable;
    }

    public void setSm4Key(String sm4Key) {
        this.sm4Key = sm4Key;
    }

    public void setUserSm4KeyEnable(boolean userSm4KeyEnable) {
        this.userSm4KeyEnable = userSm4KeyEnable;
    }

    public boolean isAesSaltEnable() {
        return aesSaltEnable;
    }

    public void setAesSaltEnable(boolean aesSaltEnable) {
        this.aesSaltEnable = aesSaltEnable;
    }

    public String getAesSalt() {
        return aesSalt;
    }

    public void setAesSalt(String aesSalt) {
        this.aesSalt = aesSalt;
    }

    public boolean isSm4SaltEnable() {
        return sm4SaltEnable;
    }

    public void setSm4SaltEnable(boolean sm4SaltEnable) {
        this.sm4SaltEnable = sm4SaltEnable;
    }

    public String getSm4Salt() {
        return sm4Salt;
    }

    public void setSm4Salt(String sm4Salt) {
        this.sm4Salt = sm4Salt;
    }

    public boolean getAesEncryptHexEnable() {
        return aesEncryptHexEnable;
    }

    public void setAesEncryptHexEnable(boolean aesEncryptHexEnable) {
        this.aesEncryptHexEnable = aesEncryptHexEnable;
    }

    public boolean isAesEncryptHexEnable() {
        return aesEncryptHexEnable;
    }

    public boolean getSm4EncryptHexEnable() {
        return sm4EncryptHexEnable;
    }

    public void setSm4EncryptHexEnable(boolean sm4EncryptHexEnable) {
        this.sm4EncryptHexEnable = sm4EncryptHexEnable;
    }

    /**
     * Leaves every flag false and every string null; no key decryption or flag derivation runs.
     */
    public CryptProperties(){

    }

    public String getSm4Key() {
        return sm4Key;
    }

    public boolean isUserSm4KeyEnable() {
        return userSm4KeyEnable;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * Salts, salt flags, hex flags, separator and encoding are not parameters here and keep their
     * defaults.
     */
    public CryptProperties(boolean cryptEnable, boolean encryptWithAnnotation, boolean decryptWithAnnotation,
                           CryptType cryptType, String systemVersion, boolean cacheMethodCryptMetadataEnable, String parentSystemVersion,
                           String encrypySm4CryptKey, String encryptPrivatekey,
                           String aesKey, String sm4Key, String aesModel) {
        this.cryptEnable = cryptEnable;
        this.encryptWithAnnotation = encryptWithAnnotation;
        this.decryptWithAnnotation = decryptWithAnnotation;
        this.cryptType = cryptType;
        this.systemVersion = systemVersion;
        this.cacheMethodCryptMetadataEnable = cacheMethodCryptMetadataEnable;
        this.parentSystemVersion = parentSystemVersion;
        this.encrypySm4CryptKey = encrypySm4CryptKey;
        this.encryptPrivatekey= encryptPrivatekey;
        this.aesKey = aesKey;
        this.sm4Key = sm4Key;
        this.aesModel = aesModel;

        // Must come after sm4Key and both encrypted-key fields are assigned, because it may
        // overwrite sm4Key and then reads it to set userSm4KeyEnable.
        parseEncryptSm4Crypt(); //SM4加密的秘钥进行解密
        // Whitespace-only or null aesKey gives false; any non-blank key gives true.
        userAesKeyEnable = StringUtils.isNotBlank(this.aesKey);
    }

    /**
     * SM4加密的秘钥进行解密
     */
    private void parseEncryptSm4Crypt() {
        // Both values must be non-blank; if either is blank, the sm4Key passed to the constructor
        // is kept unchanged.
        if(StringUtils.isNotBlank(encrypySm4CryptKey) && StringUtils.isNotBlank(encryptPrivatekey)) {
            sm4Key = GmSm2Util.decrypt(encrypySm4CryptKey, encryptPrivatekey, "");
        }
        // Runs whether or not decryption happened, so the flag reflects the final sm4Key, e.g. a
        // blank sm4Key with no encrypted key gives false.
        userSm4KeyEnable = StringUtils.isNotBlank(sm4Key);
    }

    // 获取AES解析过的混淆字符串
    public String getParsedAesSalt() {
        // Example: aesSaltEnable false and aesSalt "abc" gives ""; enabled with aesSalt null gives
        // null.
        return aesSaltEnable ? aesSalt : "";
    }

    // 获取SM4解析过的混淆字符串
    public String getParsedSm4Salt() {
        // Same rule as the AES variant, using sm4SaltEnable and sm4Salt.
        return sm4SaltEnable ? sm4Salt : "";
    }

}
