package in.syvitor.passwordninja;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Starts the program: loads the main window's view and hands the stage to its controller.
 */
public class App extends Application {
    @Override
    public void start(Stage stage) throws Exception
    {
        FXMLLoader loader = new FXMLLoader(App.class.getResource("PrimaryView.fxml"));
        stage.setScene(new Scene(loader.load()));
        PrimaryViewController controller = loader.getController();
        controller.setStage(stage);
        stage.setTitle("Password Ninja");
        stage.show();
    }
    
    public static void main(String[] args)
    {
        launch(args);
    }
}
