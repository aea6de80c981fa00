package fx.utils;

import cn.hutool.crypto.SecureUtil;

import java.nio.charset.StandardCharsets;

public class DESEncoder {

    /**
     * DES加密，秘钥取UTF-8字节，结果为十六进制
     * @param key 秘钥
     * @param data 明文
     * @return
     */
    public static String encode(String key, String data) {
        // The key is used as its UTF-8 bytes, so its byte length, not its character count, is what
        // DES gets.
        return SecureUtil.des(key.getBytes(StandardCharsets.UTF_8)).encryptHex(data, StandardCharsets.UTF_8);
    }

    /**
     * DES解密
     * @param key 秘钥
     * @param data 密文
     * @return
     */
    public static String decode(String key, String data) {
        return SecureUtil.des(key.getBytes(StandardCharsets.UTF_8)).decryptStr(data, StandardCharsets.UTF_8);
    }
}
