package fx.utils;

import cn.hutool.core.map.MapUtil;
import cn.hutool.crypto.SecureUtil;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public class DesEncryptUtil {

    /**
     * AES加密，秘钥取UTF-8字节，结果为十六进制
     * @param sSrc 报文
     * @param sKey 秘钥
     * @return
     */
    public static String aesEncryptSDK(String sSrc, String sKey) {
        // AES accepts only 16, 24 or 32 key bytes; a 16-character ASCII secret such as the tests'
        // key gives 16.
        return SecureUtil.aes(sKey.getBytes(StandardCharsets.UTF_8)).encryptHex(sSrc, StandardCharsets.UTF_8);
    }

    /**
     * AES解密
     * @param sSrc 密文
     * @param sKey 秘钥
     * @return
     */
    public static String aesDecrypt(String sSrc, String sKey) {
        return SecureUtil.aes(sKey.getBytes(StandardCharsets.UTF_8)).decryptStr(sSrc, StandardCharsets.UTF_8);
    }

    /**
     * 封装加密返回参数
     * @param result
     * @param appsecret
     * @return
     */
    public static Map<String, Object> getEncryptResultSDKV2(Object result, String appsecret) {
        // The result is turned into JSON first, and the hex cipher is the map's only entry, under
        // encryptScript.
        return MapUtil.<String, Object>of("encryptScript", aesEncryptSDK(JSONObject.toJSONString(result), appsecret));
    }
}
