/*
 * Controller for the main encryption window: submit checks the input and secret, encrypts or
 * decrypts through EncryptUtil with optional signing or signature checking, shows the result in
 * out and appends a record to the history file. The radio buttons decide the path: encode or
 * decode picks the direction, AES or not picks the cipher type code, and sdk or web picks which
 * time field and which part of the JSON is signed. Each operation appends one '|'-separated line
 * to tmpFile; showHistory reads those lines back through generateDataInMap into a table. Other
 * handlers open extra windows from project.fxml and history.fxml.
 */
package fx.sample;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.system.SystemUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import fx.utils.EncryptUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.MapValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;

public class Home {
    public RadioButton decode;
    public RadioButton encode;
    public Label text1;
    public Label text2;
    public TextField sign;
    public TextField secret;
    public Button submit;
    public TextArea out;
    public RadioButton SM;
    public RadioButton AES;
    public RadioButton sdk;
    public RadioButton web;
    public TextArea in;
    public Label text4;
    public CheckBox isSign;
    public TextField signResult;
    public Label signTitle;

    /**
     * Field separator for history lines; generateDataInMap splits on the same character, so a
     * secret, key, input or output containing it shifts every later column on read-back.
     */
    static String split = "|";
    /**
     * Shared by saveData (append), generateDataInMap (read) and History.del (delete), so all three
     * always work on this one path under the user temp directory.
     */
    public static String tmpFile = SystemUtil.getUserInfo().getTempDir() + "fx\\history.txt";

    /**
     * Map keys for the history table: "no" is generated from the line position, and the other six
     * take the six separated fields in the order saveData writes them.
     */
    String[] key = {"no", "type", "secret", "sign", "in", "out", "time"};


    //格式化
    public void format(ActionEvent actionEvent) {
        String text = out.getText();
        JSONObject json = null;
        try {
            json = JSON.parseObject(text);
        } catch (Exception e) {
            try {
                json = JSON.parseObject(text);
            } catch (Exception jsonException) {
                // Text that is not a JSON object leaves out unchanged.
                return;
            }
        }
        String pretty = JSON.toJSONString(json, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat);
        out.setText(pretty);
    }

    //私有项目证书查询
    public void privateCert(ActionEvent actionEvent) throws IOException {
        GridPane root = FXMLLoader.load(getClass().getResource("project.fxml"));
        Node item1 = root.lookup("#item1");
        Node item2 = root.lookup("#item2");
        Node item3 = root.lookup("#item3");
        // project.submit branches on the accessible text of its item1, where "2" selects the
        // certificate-key query.
        item1.setAccessibleText("2");
        // The "2" and "3" branches of project.submit read only projectId, so these two rows are
        // hidden.
        item2.setVisible(false);
        item3.setVisible(false);

        // Negative width and height make the scene take the root's preferred size.
        Scene scene = new Scene(root, -1, -1);
        Stage stage = new Stage();
        stage.setResizable(false);
        stage.setScene(scene);
        stage.show();
    }

    //私有项目数据库秘钥查询
    public void privateDataBase(ActionEvent actionEvent) throws IOException {
        Parent root = FXMLLoader.load(getClass().getResource("project.fxml"));
        Node item1 = root.lookup("#item1");
        Node item2 = root.lookup("#item2");
        Node item3 = root.lookup("#item3");
        // "3" selects the database-key query in project.submit.
        item1.setAccessibleText("3");
        item2.setVisible(false);
        item3.setVisible(false);

        Scene scene = new Scene(root, -1, -1);
        Stage stage = new Stage();
        stage.setResizable(false);
        stage.setScene(scene);
        stage.show();
    }

    private static void handle(TableColumn.CellEditEvent<Map, String> t) {
    }

    //展示历史记录
    public void showHistory(ActionEvent actionEvent) throws IOException {
        // The rows are read once here, so records saved while the window is open only show after
        // reopening it.
        TableView table = new TableView(generateDataInMap());
        Parent root = FXMLLoader.load(getClass().getResource("history.fxml"));
        Stage stage = new Stage();
        stage.setTitle("历史记录");
        table.setEditable(true);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        List<TableColumn> columns = Arrays.asList(new TableColumn("序号"),
                new TableColumn("类型"),
                new TableColumn("秘钥"),
                new TableColumn("签名秘钥"),
                new TableColumn("输入"),
                new TableColumn("输出"),
                new TableColumn("时间"));
        table.getColumns().addAll(columns);
        // Relies on key and columns having the same length and order; a mismatch shows data under
        // the wrong header or throws.
        for (int i = 0; i < key.length; i++) {
            columns.get(i).setCellFactory(TextFieldTableCell.forTableColumn());
            columns.get(i).setCellValueFactory(new MapValueFactory(key[i]));
        }
        VBox vbox = new VBox();
        vbox.setPrefWidth(995d);
        vbox.setPadding(new Insets(2, 0, 0, 5));
        vbox.getChildren().addAll(table);
        Scene scene = new Scene(root, -1, -1);
        // history.fxml must contain a Pane with id "pane"; otherwise lookup returns null and
        // adding the table fails.
        Pane p = (Pane) root.lookup("#pane");
        p.getChildren().add(vbox);
        stage.setResizable(false);
        stage.setScene(scene);
        stage.show();
    }


    private ObservableList<Map> generateDataInMap() {
        ObservableList<Map> allData = FXCollections.observableArrayList();
        try {
            // If reading fails, the outer catch prints the trace and an empty list is returned.
            List<String> list = FileUtil.readLines(FileUtil.file(tmpFile), Charset.defaultCharset());
            for (int i = 0; i < list.size(); i++) {
                try {
                    String tmp = list.get(i);
                    // Blank lines are skipped but still counted, so lines "A", "", "B" are
                    // numbered 1 and 3.
                    if (StringUtils.isNotEmpty(tmp)) {
                        // The bar is escaped because split takes a regex, where a bare bar means
                        // alternation; this local shadows the static field.
                        String[] split = tmp.split("\\|");
                        Map<String, String> dataRow = new HashMap<>();
                        dataRow.put("no", i + 1 + "");
                        // Field j-1 goes to key[j]: for "加密|k|s|hi|c|t", type=加密, secret=k,
                        // sign=s, in=hi, out=c, time=t.
                        for (int j = 1; j < key.length; j++) {
                            dataRow.put(key[j], split[j - 1]);
                        }
                        allData.add(dataRow);
                    }
                } catch (Exception e) {

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allData;
    }

    public void encodeType(ActionEvent actionEvent) {
        // One handler serves all four radio buttons; the event source tells which one fired.
        if (actionEvent.getSource().equals(decode)) {
            text1.setText("待解密内容");
            text2.setText("解密结果");
            isSign.setText("是否验签");
            text4.setText("验签结果");
        }
        if (actionEvent.getSource().equals(encode)) {
            text1.setText("待加密内容");
            text2.setText("加密结果");
            isSign.setText("是否加签");
            text4.setText("加签结果");
        }
        // Web mode prefills both keys, shows the separate sign key and disables SM; sdk mode
        // reverses this.
        if (actionEvent.getSource().equals(web)) {
            secret.setText("YOUR_SECRET_KEY");
            sign.setText("YOUR_SIGN_KEY");
            SM.setDisable(true);
            sign.setVisible(true);
            signTitle.setVisible(true);
        }
        if (actionEvent.getSource().equals(sdk)) {
            // Under sdk the sign key is hidden because submit copies the secret into it.
            secret.setText("");
            sign.setText("");
            sign.setVisible(false);
            signTitle.setVisible(false);
            SM.setDisable(false);
        }
    }

    public void submit(ActionEvent actionEvent) {

        String text = in.getText();
        // Empty input or secret stops here with an alert; nothing is encrypted or saved.
        if (StringUtils.isEmpty(text)) {
            new Alert(Alert.AlertType.NONE, "输入不能为空！", ButtonType.CLOSE).show();
            return;
        }
        if (StringUtils.isEmpty(secret.getText())) {
            new Alert(Alert.AlertType.NONE, "秘钥不能为空！", ButtonType.CLOSE).show();
            return;
        }
        String type;
        // The type code is passed unchanged to EncryptUtil to select the cipher.
        if (AES.isSelected()) {//aes
            type = EncryptUtil.AES;
        } else {//国密
            type = EncryptUtil.SMS;
        }
        // In sdk mode the signing key equals the secret, and copying it here also makes saveData
        // record it in the sign column.
        if (sdk.isSelected()) {
            sign.setText(secret.getText());
        }
        // If neither direction is selected, out is cleared and no history line is written.
        String result = "";
        if (decode.isSelected()) {//解码
            result = decodeData(type);
            saveData("解密", text, result);
        }
        if (encode.isSelected()) {//加密
            result = encodeData(type);
            saveData("加密", text, result);
        }
        out.setText(result);
    }

    /*
     * 加密加签
     */
    private String encodeData(String type) {
        String s = "";
        try {
            String text = this.in.getText();
            JSONObject in = new JSONObject();
            try {
                in = JSON.parseObject(text);
            } catch (Exception e) {
                // Input that is not a JSON object is wrapped as {"data": text} so it can be signed
                // and serialised the same way.
                in.put("data", text);
            }

            String sign = "";
            if (isSign.isSelected()) {
                // Time source order: "timestamp", then "createTime", then the current epoch
                // milliseconds.
                String timestamp = in.getString("timestamp");
                if (StringUtils.isEmpty(timestamp)) {
                    timestamp = in.getString("createTime");
                }
                if (StringUtils.isEmpty(timestamp)) {
                    timestamp = System.currentTimeMillis() + "";
                }
                // The old time, time-field and sign entries are removed so the signature is
                // computed without them; the time is re-added afterwards under the mode's own
                // field name.
                in.remove("timestamp");
                in.remove("createTime");
                in.remove("sign");
                // Example: {"data":{"a":1},"timestamp":"123"} signs {"a":1} with time "123", then
                // becomes {"data":{"a":1},"timestamp":"123","sign":...}.
                if (sdk.isSelected()) {
                    try {
                        //data类型不确定，不是对象时对整体加签
                        if (null == in.getJSONObject("data")) {
                            sign = EncryptUtil.getSDKV3Sign(in, this.sign.getText(), type, timestamp);
                        } else {
                            sign = EncryptUtil.getSDKV3Sign(in.getJSONObject("data"), this.sign.getText(), type, timestamp);
                        }
                    } catch (Exception e) {
                        sign = EncryptUtil.getSDKV3Sign(in, this.sign.getText(), type, timestamp);
                    }
                    in.put("timestamp", timestamp);
                }
                if (web.isSelected()) {
                    // Web mode signs the whole object and stores the time as "createTime" instead.
                    sign = EncryptUtil.getSDKV3Sign(in, this.sign.getText(), type, timestamp);
                    in.put("createTime", timestamp);
                }

                // The signature is embedded before encryption, so the ciphertext carries the
                // payload, its time field and its sign together.
                in.put("sign", sign);
                this.signResult.setText(sign);
            }
            s = EncryptUtil.encrypt(in.toJSONString(), secret.getText(), type);
        } catch (Exception e) {
            // Any failure, in parsing, signing or encrypting, yields this text, which submit also
            // saves to history.
            s = "加密失败！";
            this.signResult.setText("加签失败");
        }
        return s;
    }

    /*
     * 解密验签
     */
    private String decodeData(String type) {
        String result = "";
        try {
            String text = this.in.getText();
            try {
                // A JSON input is read as a wrapper whose "encryptScript" holds the ciphertext; a
                // JSONException means raw ciphertext was pasted and is used as it is.
                text = JSON.parseObject(text).getString("encryptScript");
            } catch (JSONException e) {
            }
            String decrypt = EncryptUtil.decrypt(text, secret.getText(), type);
            // An empty decryption result is thrown to reach the failure branch below.
            if (StringUtils.isEmpty(decrypt)) {
                throw new Exception("");
            }
            JSONObject json = JSON.parseObject(decrypt);

            if (isSign.isSelected()) {
                String sign = json.getString("sign");
                JSONObject signData = new JSONObject();

                // This mirrors encodeData: sign and the mode's time field are taken out, and sdk
                // checks the "data" object when present, so the checked data matches what was
                // signed.
                json.remove("sign");
                String time = "";
                if (web.isSelected()) {
                    time = json.getString("createTime");
                    signData.putAll(json);
                    signData.remove("createTime");
                } else if (sdk.isSelected()) {
                    time = json.getString("timestamp");
                    try {
                        if (null == json.getJSONObject("data")) {
                            signData.putAll(json);
                        } else {
                            signData.putAll(json.getJSONObject("data"));
                        }
                    } catch (Exception e) {
                        signData.putAll(json);
                    }
                    signData.remove("timestamp");
                }

                if (!EncryptUtil.checkSDKV3Sign(signData, this.sign.getText(), sign, type, time)) {
                    this.signResult.setText("验签失败");
                } else {
                    this.signResult.setText("验签成功");
                }
                // The signature is put back so the displayed result still shows it.
                json.put("sign", sign);
            }
            // An "allData" value holding JSON text is replaced by the parsed object so the pretty
            // print nests it.
            String allData = json.getString("allData");
            if (StringUtils.isNotEmpty(allData)) {
                JSONObject tmp = JSON.parseObject(allData);
                json.put("allData", tmp);
            }
            String pretty = JSON.toJSONString(json, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat);
            result += pretty;
        } catch (Exception e) {
            // submit saves this failure text as the output, and saveData keeps it as it is because
            // it is not JSON.
            result += "解密失败";
            if (isSign.isSelected()) {
                this.signResult.setText("验签失败");
            }
        }
        return result;
    }

    //保存数据
    private void saveData(String type, String in, String out) {
        if ("解密".equals(type) && JSON.isValidObject(out)) {
            // Decrypted output is compacted to one line so it fits one history line; the failure
            // text is not JSON and is saved as it is.
            out = JSON.parseObject(out).toJSONString();
        }
        File file = FileUtil.file(tmpFile);
        // Only the parent directory is created here, so the append has a folder to write into.
        if (!file.exists()) {
            FileUtil.mkdir(file.getParent());
        }
        // Field order must match key[1..6] in generateDataInMap; line breaks in the input are
        // joined with a space so one record stays on one line.
        in = in.replaceAll("\\s*\\R\\s*", " ");
        String content = type + split + secret.getText() + split + sign.getText() + split + in + split + out + split + DateUtil.format(DateUtil.date(), "yyyy-MM-dd HH:mm:ss");
        FileUtil.appendLines(Arrays.asList(content), file, Charset.defaultCharset());
    }

    public void project(ActionEvent actionEvent) throws IOException {
        // Unlike privateCert and privateDataBase, this opens the form without setting #item1's
        // accessible text or hiding #item2 and #item3.
        Parent root = FXMLLoader.load(getClass().getResource("project.fxml"));
        Scene scene = new Scene(root, -1, -1);
        Stage stage = new Stage();
        stage.setResizable(false);
        stage.setScene(scene);
        stage.show();
    }
}
