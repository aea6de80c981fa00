/*
 * Drives the app's FXML controllers on the JavaFX thread and checks the visible behaviour: labels
 * per mode, encrypt/decrypt round trips with signing, refusals of empty input, JSON formatting,
 * the history file and the key-derivation windows. Every UI touch goes through get or fx, which
 * queue work on the FX thread and block the test thread until it finishes. Each test loads a fresh
 * Home controller through loadHome into the shared home field. The history file lives in a
 * per-class temp directory, and each test deletes it and hides all windows afterwards, so tests
 * start from an empty history.
 */
package fx.sample;

import com.alibaba.fastjson.JSON;

import fx.utils.DESEncoder;
import fx.utils.EncryptUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Drives the program's own FXML and controllers on the FX thread, under a display. */
class HomeTest {

    /**
     * Sixteen ASCII characters give 16 UTF-8 bytes, a valid AES-128 key length.
     */
    static final String KEY = "1234567890abcdef";
    /**
     * The non-ASCII name lets tests check that it is absent from the ciphertext and present again
     * after decrypting.
     */
    static final String INPUT = "{\"data\":{\"name\":\"张三\",\"age\":18}}";

    @TempDir
    static Path dir;

    Home home;

    @BeforeAll
    static void startFx() {
        // The "fx" subdirectory does not exist yet, so the later read in
        // historyShowsSavedLinesAndDeleteEmptiesIt only works if the parent directory gets
        // created.
        Home.tmpFile = dir.resolve("fx").resolve("history.txt").toString();
        // Without this, hiding the last window after a test would shut the FX runtime down and
        // later runLater calls would never run.
        Platform.setImplicitExit(false);
        // Platform.startup may only be called once per JVM, which is why it sits in a static
        // @BeforeAll.
        Platform.startup(() -> { });
    }

    @AfterEach
    void closeWindowsAndHistory() throws Exception {
        // emptyInputOrKeyIsRefused asserts that no history file exists, so a file left by an
        // earlier test would break it.
        Files.deleteIfExists(Path.of(Home.tmpFile));
        // Copied first because hiding a window removes it from the live list returned by
        // getWindows while forEach walks it.
        fx(() -> new ArrayList<>(Window.getWindows()).forEach(Window::hide));
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so test bodies can call methods
     * declared throws Exception.
     */
    interface Action {
        void run() throws Exception;
    }

    /**
     * An assertion failing inside action reaches the test thread as the cause of the
     * ExecutionException thrown by task.get.
     */
    static void fx(Action action) throws Exception {
        get(() -> {
            action.run();
            return null;
        });
    }

    static <T> T get(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        // Throws TimeoutException if the FX thread has not run the task within 20 seconds.
        return task.get(20, TimeUnit.SECONDS);
    }

    Home loadHome() throws Exception {
        return get(() -> {
            // The resource path is relative to Home's package; loading injects the controls into
            // the controller without putting them in a window.
            FXMLLoader loader = new FXMLLoader(Home.class.getResource("home.fxml"));
            loader.load();
            return loader.getController();
        });
    }

    /** Runs an action that opens a window and returns that window's root. */
    static Parent opened(Action action) throws Exception {
        return get(() -> {
            // Snapshot taken inside the same FX task, so the only windows not in it are those the
            // action opened.
            List<Window> before = new ArrayList<>(Window.getWindows());
            action.run();
            // orElseThrow fails with NoSuchElementException if the action opened no window.
            return Window.getWindows().stream().filter(w -> !before.contains(w))
                    .findFirst().orElseThrow().getScene().getRoot();
        });
    }

    String submit(String input, String secret) throws Exception {
        // Setting the fields, firing and reading out happen in one FX task, and fire runs the
        // action handler synchronously, so out already holds the result.
        return get(() -> {
            home.in.setText(input);
            home.secret.setText(secret);
            home.submit.fire();
            return home.out.getText();
        });
    }

    @Test
    void mainWindowHasEveryControl() throws Exception {
        Stage stage = get(() -> {
            Stage s = new Stage();
            new Main().start(s);
            return s;
        });
        assertEquals("加解密工具 v1.1", stage.getTitle());
        // lookup matches node ids, which FXMLLoader sets from fx:id; the id is passed as the
        // failure message to name a missing control.
        for (String id : new String[]{"decode", "encode", "text1", "text2", "text4", "sign", "secret", "submit",
                "out", "SM", "AES", "sdk", "web", "in", "isSign", "signResult", "signTitle"}) {
            assertNotNull(stage.getScene().getRoot().lookup("#" + id), id);
        }
        assertFalse(stage.isResizable());
    }

    @Test
    void modesSetLabelsAndSignKey() throws Exception {
        home = loadHome();
        fx(() -> {
            home.decode.fire();
            assertEquals("待解密内容", home.text1.getText());
            assertEquals("是否验签", home.isSign.getText());
            assertEquals("验签结果", home.text4.getText());
            // Web mode is expected to show the sign-key field and disable the SM choice; switching
            // back to sdk reverses both and clears the secret.
            home.web.fire();
            assertTrue(home.sign.isVisible());
            assertTrue(home.SM.isDisabled());
            home.encode.fire();
            home.sdk.fire();
            assertEquals("加密结果", home.text2.getText());
            assertEquals("加签结果", home.text4.getText());
            assertFalse(home.sign.isVisible());
            assertFalse(home.SM.isDisabled());
            assertEquals("", home.secret.getText());
        });
    }

    @Test
    void sdkEncryptThenDecryptWithSign() throws Exception {
        home = loadHome();
        // Runs the same encrypt-then-decrypt round once with AES selected and once with SM.
        for (Runnable cipher : new Runnable[]{() -> home.AES.fire(), () -> home.SM.fire()}) {
            fx(() -> {
                cipher.run();
                home.encode.fire();
                // With signing on, encryption also writes a signature into signResult.
                home.isSign.setSelected(true);
            });
            String encrypted = submit(INPUT, KEY);
            String sign = home.signResult.getText();
            assertFalse(encrypted.contains("张三"), encrypted);
            assertFalse(sign.isEmpty());

            fx(() -> {
                home.decode.fire();
                // Cleared so the success text checked afterwards can only come from the decrypt
                // run.
                home.signResult.setText("");
            });
            String decrypted = submit(encrypted, KEY);
            assertEquals("张三", JSON.parseObject(decrypted).getJSONObject("data").getString("name"));
            // The decrypted JSON is expected to carry the encryption-time signature in its sign
            // field.
            assertEquals(sign, JSON.parseObject(decrypted).getString("sign"));
            assertEquals("验签成功", home.signResult.getText());
        }
    }

    @Test
    void webSignKeyAndWrongKey() throws Exception {
        home = loadHome();
        fx(() -> {
            home.web.fire();
            home.sign.setText("signKey");
            home.isSign.setSelected(true);
        });
        String encrypted = submit(INPUT, KEY);
        // Web-mode output must decrypt directly with EncryptUtil using type "0" and contain a
        // createTime field.
        assertTrue(JSON.parseObject(EncryptUtil.decrypt(encrypted, KEY, "0")).containsKey("createTime"));

        fx(() -> home.decode.fire());
        assertTrue(submit(encrypted, KEY).contains("张三"));
        assertEquals("验签成功", home.signResult.getText());

        // Changing only the sign key after encrypting must still decrypt, but verification must
        // now fail.
        fx(() -> home.sign.setText("otherKey"));
        assertTrue(submit(encrypted, KEY).contains("张三"));
        assertEquals("验签失败", home.signResult.getText());

        // A wrong secret of the same length yields the text 解密失败 in out and also a failed
        // verification.
        assertEquals("解密失败", submit(encrypted, "fedcba0987654321"));
        assertEquals("验签失败", home.signResult.getText());
    }

    @Test
    void decryptsAnEncryptScriptWrapper() throws Exception {
        home = loadHome();
        // Builds the {"encryptScript": cipher} wrapper with type "1"; in SM decode mode Home must
        // unwrap it and decrypt the inner JSON.
        String wrapped = JSON.toJSONString(EncryptUtil.getEncryptResultSDKV3(Map.of("code", 200), KEY, "1"));
        fx(() -> {
            home.SM.fire();
            home.decode.fire();
        });
        assertEquals(200, JSON.parseObject(submit(wrapped, KEY)).getIntValue("code"));
    }

    @Test
    void emptyInputOrKeyIsRefused() throws Exception {
        home = loadHome();
        // Preset so the test can check that refused submissions leave the output untouched.
        fx(() -> home.out.setText("old"));
        Parent alert = opened(() -> {
            home.in.setText("");
            home.secret.setText(KEY);
            home.submit.fire();
        });
        // An Alert's scene root is its DialogPane, which holds the message text.
        assertEquals("输入不能为空！", ((DialogPane) alert).getContentText());
        alert = opened(() -> {
            home.in.setText(INPUT);
            home.secret.setText("");
            home.submit.fire();
        });
        assertEquals("秘钥不能为空！", ((DialogPane) alert).getContentText());
        assertEquals("old", home.out.getText());
        assertFalse(new File(Home.tmpFile).exists());
    }

    @Test
    void formatPrettyPrintsJsonOnly() throws Exception {
        home = loadHome();
        fx(() -> {
            home.out.setText("{\"a\":{\"b\":null}}");
            // The handler ignores its event here, so null is passed.
            home.format(null);
            // Nested objects indent one tab per level and keep null values, e.g. {"a":{"b":null}}
            // becomes four lines with b two tabs deep.
            assertEquals("{\n\t\"a\":{\n\t\t\"b\":null\n\t}\n}", home.out.getText());
            home.out.setText("not json");
            home.format(null);
            assertEquals("not json", home.out.getText());
        });
    }

    @Test
    void historyShowsSavedLinesAndDeleteEmptiesIt() throws Exception {
        home = loadHome();
        String encrypted = submit(INPUT, KEY);
        fx(() -> home.decode.fire());
        // A deliberate decryption failure, which must still be recorded in history.
        submit("bad cipher", KEY);
        fx(() -> home.encode.fire());
        submit("{\n\t\"a\": 1\n}", KEY);
        List<String> lines = Files.readAllLines(Path.of(Home.tmpFile));
        assertEquals(3, lines.size());
        // Fields are separated by |: mode, then the key in both of the next two fields, the input,
        // the output, and further fields after that.
        assertTrue(lines.get(0).startsWith("加密|" + KEY + "|" + KEY + "|" + INPUT + "|" + encrypted + "|"));
        assertTrue(lines.get(1).contains("|解密失败|"), lines.get(1));

        Parent root = opened(() -> home.showHistory(null));
        TableView<?> table = (TableView<?>) root.lookup(".table-view");
        assertEquals(3, table.getItems().size());
        // Line breaks and tabs in the input are shown as spaces: "{\n\t\"a\": 1\n}" becomes "{
        // \"a\": 1 }", each "\n\t" or "\n" turning into one space.
        assertEquals("{ \"a\": 1 }", ((Map<?, ?>) table.getItems().get(2)).get("in"));
        assertEquals("解密失败", ((Map<?, ?>) table.getItems().get(1)).get("out"));
        // The first node with style class button in the history window must delete the history
        // file.
        fx(() -> ((Button) root.lookup(".button")).fire());
        assertFalse(new File(Home.tmpFile).exists());
    }

    Parent projectWindow(Action open, String projectId) throws Exception {
        Parent root = opened(open);
        fx(() -> ((TextField) root.lookup("#projectId")).setText(projectId));
        return root;
    }

    String submitProject(Parent root) throws Exception {
        return get(() -> {
            ((Button) root.lookup(".button")).fire();
            return ((TextArea) root.lookup("#out")).getText();
        });
    }

    @Test
    void projectWindowsDeriveTheKeys() throws Exception {
        home = loadHome();
        // Any project id works, since the test derives the expected values from it.
        String projectId = "P20260001";
        Parent root = projectWindow(() -> home.project(null), projectId);
        fx(() -> {
            ((TextField) root.lookup("#encryptedPubKey")).setText(DESEncoder.encode(projectId, "projectKey01"));
            ((TextField) root.lookup("#userId")).setText("user-001");
        });
        String out = submitProject(root);
        assertTrue(out.contains("解密得到项目密钥：projectKey01"), out);
        // The window must DES-decrypt the public key with the project id, then DES-encrypt the
        // user id with the recovered project key.
        assertTrue(out.endsWith("加密得到用户密钥：" + DESEncoder.encode("projectKey01", "user-001")), out);

        Parent cert = projectWindow(() -> home.privateCert(null), projectId);
        // The certificate window hides the second input row.
        assertFalse(cert.lookup("#item2").isVisible());
        assertTrue(submitProject(cert).endsWith("私有云证书秘钥(data)：" + EncryptUtil.getCertificateKey(projectId)));

        Parent db = projectWindow(() -> home.privateDataBase(null), projectId);
        assertTrue(submitProject(db).endsWith("私有云数据库秘钥(data)：" + EncryptUtil.getKeyByProjectId(projectId)));
    }
}
