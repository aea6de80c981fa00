/*
 * Checks the EncryptUtil entry points for both cipher types in TYPES: encrypt/decrypt round trips
 * that fail with a different key, SDK signatures that break when any signed input changes, the
 * encryptScript result wrapper, and the hex keys derived from a project id.
 */
package fx.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EncryptUtilTest {

    static final String KEY = "1234567890abcdef";
    /**
     * Each loop over TYPES runs the same checks once for each cipher type.
     */
    static final String[] TYPES = {EncryptUtil.AES, EncryptUtil.SMS};

    @Test
    void encryptThenDecryptGivesTheTextBackOnlyWithTheKey() throws Exception {
        String text = "{\"name\":\"张三\",\"age\":18}";
        for (String type : TYPES) {
            String cipher = EncryptUtil.encrypt(text, KEY, type);
            assertNotEquals(text, cipher);
            assertEquals(text, EncryptUtil.decrypt(cipher, KEY, type), type);
            String back;
            // A wrong key may throw or return other text; both count as refusal, and null never
            // equals the plaintext.
            try {
                back = EncryptUtil.decrypt(cipher, "fedcba0987654321", type);
            } catch (Exception e) {
                back = null;
            }
            assertNotEquals(text, back, type);
        }
    }

    @Test
    void signIsAcceptedAndRefusedWhenAParamChanges() {
        // Mixed-case keys and a null value test signing on varied params.
        JSONObject params = JSON.parseObject("{\"b\":\"2\",\"A\":\"1\",\"c\":null}");
        for (String type : TYPES) {
            // The trailing varargs value is signed too, so changing its last digit must fail
            // verification.
            String sign = EncryptUtil.getSDKV3Sign(params, KEY, type, "1700000000000");
            assertTrue(EncryptUtil.checkSDKV3Sign(params, KEY, sign, type, "1700000000000"), type);
            assertFalse(EncryptUtil.checkSDKV3Sign(params, KEY, sign, type, "1700000000001"), type);
            JSONObject changed = (JSONObject) params.clone();
            changed.put("b", "3");
            assertFalse(EncryptUtil.checkSDKV3Sign(changed, KEY, sign, type, "1700000000000"), type);
            // An empty secret with a null expected signature must never verify.
            assertFalse(EncryptUtil.checkSDKV3Sign(params, "", null, type), type);
        }
        // 32 hex characters hold a 128-bit digest; the SMS type's 64 hold 256 bits.
        assertEquals(32, EncryptUtil.getSDKV3Sign(params, KEY, EncryptUtil.AES).length());
        assertEquals(64, EncryptUtil.getSDKV3Sign(params, KEY, EncryptUtil.SMS).length());
        assertNull(EncryptUtil.getSDKV3Sign(null, KEY, EncryptUtil.AES));
    }

    @Test
    void encryptResultHoldsTheCipherOfTheJson() throws Exception {
        Map<String, Object> result = Map.of("code", 0, "msg", "成功");
        for (String type : TYPES) {
            Map<String, Object> wrapped = EncryptUtil.getEncryptResultSDKV3(result, KEY, type);
            String json = EncryptUtil.decrypt((String) wrapped.get("encryptScript"), KEY, type);
            // Compared as JSON objects, so key order in the decrypted text does not matter.
            assertEquals(new JSONObject(result), JSON.parseObject(json), type);
        }
    }

    @Test
    void projectKeysAreSixteenHexCharacters() {
        String projectId = "P20260001";
        String dbKey = EncryptUtil.getKeyByProjectId(projectId);
        String certKey = EncryptUtil.getCertificateKey(projectId);
        // Both derived keys are 16 uppercase hex characters, and they differ by key kind and by
        // project id.
        assertTrue(dbKey.matches("[0-9A-F]{16}"), dbKey);
        assertTrue(certKey.matches("[0-9A-F]{16}"), certKey);
        assertNotEquals(dbKey, certKey);
        assertNotEquals(dbKey, EncryptUtil.getKeyByProjectId("P20260002"));
    }
}
