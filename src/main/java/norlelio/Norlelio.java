/*
 * Starts the JavaFX application by loading the FXML layout, handing the stage to the controller
 * the loader created, and then showing the window.
 */
package norlelio;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class Norlelio extends Application {

    @Override
    public void start(Stage stage) throws Exception {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("FXMLDocument.fxml"));
        Parent root = loader.load();
        FXMLDocumentController controller = loader.getController();
        // The controller exists only after load(), and it gets the stage before the window is
        // shown.
        controller.setStageAndSetupListeners(stage);
        stage.setScene(new Scene(root));
        stage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
