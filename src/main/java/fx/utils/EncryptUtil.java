package fx.utils;

import cn.hutool.core.codec.BCD;
import cn.hutool.crypto.digest.SM3;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

/**
 * Dispatches on type: only the exact string "1" selects the SM3/SM4 routines; "0", null or any
 * other value falls through to the DES/MD5 utilities.
 */
public class EncryptUtil {

    /**
     * 国密算法
     */
    public static final String SMS ="1";
    /**
     * AES算法
     */
    public static final String AES ="0";

    /**
     * 证书算法前缀
     */
    private static final String CERTIFICATE_PREFIX = "CERT_PREFIX_PLACEHOLDER";


    /**
     * 解密
     * @param sSrc 密文
     * @param sKey 秘钥
     * @param type 加密方式
     * @return
     * @throws Exception
     */
    public static String decrypt(String sSrc, String sKey, String type) throws Exception {
        if(SMS.equals(type)){
            return SMEncryptUtil.decryptStr(sSrc, sKey);
        }
        return DesEncryptUtil.aesDecrypt(sSrc,sKey);
    }

    /**
     * 加密
     * @param sSrc 报文
     * @param sKey 秘钥
     * @param type 加密方式
     * @return
     * @throws Exception
     */
    public static String encrypt(String sSrc, String sKey, String type) throws Exception {
        if(SMS.equals(type)){
            return SMEncryptUtil.encryptHex(sSrc, sKey);
        }
        return DesEncryptUtil.aesEncryptSDK(sSrc, sKey);
    }

    /**
     * sdk验签，例如：注册，登录，充值
     * @param params 参数
     * @param appsecret appSecrt秘钥
     * @param appSign 与服务器计算的签名进行比较
     * @param type 加密方式
     * @param values 秘钥加在参数最后，进行签名的值
     * @return
     */
    public static boolean checkSDKV3Sign(Map<String, Object> params, String appsecret, String appSign, String type, String... values){
        if(SMS.equals(type)){
            return SMEncryptUtil.checkSDKV3Sign(params, appsecret, appSign, values);
        }
        return Md5EncryptUtil.checkSDKV3Sign(params, appsecret, appSign, values);
    }


    /**
     * 计算签名只返回签名值，例如：下单，退款等
     * @param params 参数
     * @param appsecret appSecrt秘钥
     * @param type 加密方式
     * @param values 秘钥加在参数最后，进行签名的值
     * @return
     */
    public static String getSDKV3Sign(Map<String, Object> params, String appsecret, String type, String... values){
        if(SMS.equals(type)){
            return SMEncryptUtil.getSDKV3Sign(params, appsecret, values);
        }
        return Md5EncryptUtil.getSDKV3Sign(params, appsecret, values);
    }

    /**
     * 封装加密返回参数
     * @param result
     * @param appsecret
     * @param type
     * @return
     */
    public static Map<String, Object> getEncryptResultSDKV3(Object result, String appsecret, String type){
        if(SMS.equals(type)){
            return SMEncryptUtil.getEncryptResultSDKV3(result, appsecret);
        }
        // The non-SM path returns the V2 result shape from DesEncryptUtil, so the map's layout
        // depends on type.
        return DesEncryptUtil.getEncryptResultSDKV2(result, appsecret);
    }

    /**
     * 根据projectId生成秘钥
     * @param projectId
     * @return
     */
    public static String getKeyByProjectId(String projectId){
        // The UTF-8 bytes of projectId are turned into a BCD digit string with two characters per
        // byte, then SM3-hashed to 64 hex characters. The first 16 are kept and uppercased, which
        // gives the 16-byte key SM4 needs. A null projectId throws.
        String key = BCD.bcdToStr(projectId.getBytes(StandardCharsets.UTF_8));
        key = new SM3().digestHex(key);
        key = key.substring(0,16);
        key = key.toUpperCase(Locale.ROOT);
        return key;
    }

    /**
     * 根据projectId生成证书秘钥
     * @param projectId
     * @return
     */
    public static String getCertificateKey(String projectId){
        String key = BCD.bcdToStr(projectId.getBytes(StandardCharsets.UTF_8));
        // Same steps as getKeyByProjectId, but the prefix is prepended before hashing, so a
        // project's certificate key never equals its ordinary key.
        key = new SM3().digestHex(CERTIFICATE_PREFIX + key);
        key = key.substring(0,16);
        key = key.toUpperCase(Locale.ROOT);
        return key;
    }
}
