package fx.utils;

import cn.hutool.crypto.SecureUtil;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class Md5EncryptUtil {

    /**
     * sdk验签，例如：注册，登录，充值
     * @param params 参数
     * @param appsecret appSecrt秘钥
     * @param appSign 与服务器计算的签名进行比较
     * @param values 秘钥加在参数最后，进行签名的值
     * @return
     */
    public static boolean checkSDKV3Sign(Map<String, Object> params, String appsecret, String appSign, String... values) {
        String result = getSDKV3Sign(params, appsecret, values);
        // An empty or null computed signature is refused even when appSign is empty too, so a
        // missing signature never passes.
        return StringUtils.isNotEmpty(result) && result.equals(appSign);
    }

    /**
     * 计算签名只返回签名值，签名串同国密算法，摘要为MD5
     * @param params 参数
     * @param appsecret appSecrt秘钥
     * @param values 秘钥加在参数最后，进行签名的值
     * @return
     */
    public static String getSDKV3Sign(Map<String, Object> params, String appsecret, String... values) {
        String stringA = SMEncryptUtil.getSignContent(params, appsecret, values);
        // A null sign string passes through as null instead of being hashed.
        return stringA == null ? null : SecureUtil.md5(stringA);
    }
}
