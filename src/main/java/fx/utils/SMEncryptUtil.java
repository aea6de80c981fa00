/*
 * SM3 signatures and SM4 encryption: checkSDKV3Sign calls getSDKV3Sign, which builds a string with
 * getSignContent and hashes it with SM3 into a hex string. encryptHex and decryptStr use SM4 in
 * ECB mode with zero padding, keyed by the UTF-8 bytes of the given key string.
 * getEncryptResultSDKV3 turns a result into JSON and encrypts it with encryptHex.
 */
package fx.utils;

import cn.hutool.core.util.CharsetUtil;
import cn.hutool.crypto.Mode;
import cn.hutool.crypto.Padding;
import cn.hutool.crypto.SmUtil;
import cn.hutool.crypto.symmetric.SM4;
import cn.hutool.crypto.symmetric.SymmetricCrypto;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SMEncryptUtil {

    /**
     * sdk验签，例如：注册，登录，充值
     * @param params 参数
     * @param appsecret appSecrt秘钥
     * @param appSign 与服务器计算的签名进行比较
     * @param values 秘钥加在参数最后，进行签名的值
     * @return
     */
    public static boolean checkSDKV3Sign(Map<String, Object> params, String appsecret, String appSign, String... values) {
        String result = getSDKV3Sign(params, appsecret,  values);
        // A null signature, from a null map or a blank secret, fails the check here.
        if (StringUtils.isEmpty(result)) {
            return false;
        }
        // Exact, case-sensitive string match; a null appSign gives false.
        return result.equals(appSign);
    }

    /**
     * 计算签名只返回签名值，例如：下单，退款等
     * @param params 参数
     * @param appsecret appSecrt秘钥
     * @param values 秘钥加在参数最后，进行签名的值
     * @return
     */
    public static String getSDKV3Sign(Map<String, Object> params, String appsecret, String... values){
        String stringA = getSignContent(params, appsecret, values);
        return stringA == null ? null : SmUtil.sm3(stringA);
    }

    /**
     * 签名串：参数值按key排序(忽略大小写)拼接，再拼values和秘钥；Md5EncryptUtil同用
     */
    static String getSignContent(Map<String, Object> params, String appsecret, String... values){
        // A null map or a blank secret gives null, which the callers treat as no signature.
        if (params == null || StringUtils.isBlank(appsecret)) {
            return null;
        }
        StringBuffer stringA = new StringBuffer();
        // Sorting a copied list leaves the caller's map untouched.
        List<Map.Entry<String, Object>> mappingList = new ArrayList<Map.Entry<String, Object>>(params.entrySet());
        // 通过ArrayList构造函数把map.entrySet()转换成list
        Collections.sort(mappingList, new Comparator<Map.Entry<String, Object>>() {
            // 通过比较器实现比较排序
            @Override
            public int compare(Map.Entry<String, Object> mappingF,
                               Map.Entry<String, Object> mappingS) {
                // Keys are ordered ignoring case, so keys "b" and "A" sort as A, b. Keys that
                // differ only in case compare equal and keep their map order.
                return mappingF.getKey().toLowerCase()
                        .compareTo(mappingS.getKey().toLowerCase());
            }
        });

        // Only values are joined, with no keys or separators. For {b:"2", A:"1"}, values "x" and
        // secret "s", the result is "12xs". A null value adds nothing.
        for (Map.Entry<String, Object> mapping : mappingList) {
            //key没有参与sign签名
            stringA.append(mapping.getValue() == null ? "" : mapping.getValue());
        }
        for (String value : values) {
            stringA.append(value);
        }
        stringA.append(appsecret);
        return stringA.toString();
    }

    public static String decryptStr(String sSrc, String sKey) {
        //参数分别代表  加密模式   填充方式   秘钥
        SymmetricCrypto sm4 = new SM4(Mode.ECB, Padding.ZeroPadding, sKey.getBytes(StandardCharsets.UTF_8));
        String result = null;
        // On any failure the message is printed and null is returned; nothing is thrown.
        try {
            result = sm4.decryptStr(sSrc,CharsetUtil.CHARSET_UTF_8);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return result;
    }

    public static String encryptHex(String sSrc, String sKey) {
        //参数分别代表  加密模式   填充方式   秘钥
        SymmetricCrypto sm4 = new SM4(Mode.ECB,  Padding.ZeroPadding, sKey.getBytes(StandardCharsets.UTF_8));
        String result = null;
        try {
            result = sm4.encryptHex(sSrc,CharsetUtil.CHARSET_UTF_8);
        } catch (Exception e) {
            System.out.println(e.getMessage());
            // Unlike decryptStr, failures are rethrown to the caller after printing.
            throw e;
        }
        return result;
    }

    /**
     * 封装加密返回参数
     * @param result
     * @param appsecret
     * @return
     */
    public static Map<String, Object> getEncryptResultSDKV3(Object result, String appsecret){
        // If encryption fails, the caller gets an empty map with no "encryptScript" entry.
        Map<String, Object> resultMap = new HashMap<>();
        try {
            // The app secret doubles as the SM4 key here.
            String encryptResult = encryptHex(JSONObject.toJSONString(result), appsecret);
            resultMap.put("encryptScript", encryptResult);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return resultMap;
    }

    public static void main(String[] args){
        System.out.println(decryptStr("0f7f4ab83f7cc409cdb2d1bf8d5e3020","SM4_KEY_PLCHLDR0"));
        System.out.println(encryptHex("adasd","SM4_KEY_PLCHLDR0"));
    }
}
