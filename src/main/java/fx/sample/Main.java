/*
 * Starts the JavaFX application: launch calls start, which loads home.fxml (with Home as its
 * window's handlers) into a fixed-size titled window sized to its content.
 */
package fx.sample;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class Main extends Application {

    @Override
    public void start(Stage primaryStage) throws Exception {
        Parent root = FXMLLoader.load(getClass().getResource("home.fxml"));
        primaryStage.setTitle("加解密工具 v1.1");
        primaryStage.setScene(new Scene(root, -1, -1));
        primaryStage.setResizable(false);
        primaryStage.show();
    }


    public static void main(String[] args) {
        launch(args);
    }
}
