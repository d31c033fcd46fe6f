package in.syvitor.passwordninja;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;

/** The main window, started through App as the program does, driven on the FX thread. */
class Window {
    private static boolean started;
    final Scene scene;

    Window() throws Exception
    {
        synchronized (Window.class) {
            if (!started)
                Platform.startup(() -> {});
            started = true;
        }
        scene = fx(() -> {
            Stage stage = new Stage();
            new App().start(stage);
            return stage.getScene();
        });
    }

    static <T> T fx(Callable<T> action) throws Exception
    {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    @SuppressWarnings("unchecked")
    <T extends Node> T find(String id)
    {
        return (T) scene.lookup("#" + id);
    }

    void press(String id) throws Exception
    {
        fx(() -> { this.<Button>find(id).fire(); return null; });
    }

    void type(String id, String text) throws Exception
    {
        fx(() -> { this.<TextInputControl>find(id).setText(text); return null; });
    }

    void select(int index) throws Exception
    {
        fx(() -> { list().getSelectionModel().select(index); return null; });
    }

    ListView<DataList> list()
    {
        return find("list_items");
    }

    String names() throws Exception
    {
        return fx(() -> list().getItems().toString());
    }
}
