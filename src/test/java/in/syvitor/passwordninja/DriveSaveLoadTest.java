package in.syvitor.passwordninja;

import static in.syvitor.passwordninja.Window.fx;
import static org.junit.jupiter.api.Assertions.*;

import com.google.api.client.auth.oauth2.StoredCredential;
import com.google.api.client.util.store.FileDataStoreFactory;
import java.io.File;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import javafx.event.ActionEvent;
import javafx.scene.control.Label;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Save and Load through the Drive stand-in, which the test starts on port 8089. */
class DriveSaveLoadTest {
    private static Process standIn;

    @BeforeAll
    static void startStandIn() throws Exception
    {
        Path home = Files.createTempDirectory("password-ninja-home");
        System.setProperty("user.home", home.toString());
        StoredCredential credential = new StoredCredential().setAccessToken("test-token").setRefreshToken("test-refresh").setExpirationTimeMilliseconds(Long.MAX_VALUE / 2);
        StoredCredential.getDefaultDataStore(new FileDataStoreFactory(new File(home.toFile(), ".store/password_ninja"))).set("user", credential);
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        standIn = new ProcessBuilder(java, "stubs/DriveStandIn.java").redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        for (long deadline = System.currentTimeMillis() + 60000; ; Thread.sleep(200)) {
            try (Socket socket = new Socket("localhost", 8089)) {
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > deadline || !standIn.isAlive())
                    throw new IllegalStateException("the Drive stand-in did not start", e);
            }
        }
    }

    @AfterAll
    static void stopStandIn()
    {
        standIn.destroy();
    }

    private static void awaitStatus(Window window, String expected) throws Exception
    {
        // The task re-enables the buttons from its own thread, so wait for both.
        String status = null;
        boolean disabled = true;
        for (long deadline = System.currentTimeMillis() + 30000; System.currentTimeMillis() < deadline && (disabled || !expected.equals(status)); Thread.sleep(100)) {
            status = fx(() -> window.<Label>find("status").getText());
            disabled = fx(() -> window.find("btnAdd").isDisabled());
        }
        assertEquals(expected, status);
        assertFalse(disabled);
    }

    private static int filesOnDrive() throws Exception
    {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:8089/drive/v3/files")).header("Authorization", "Bearer test-token").build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body().split("\"id\"").length - 1;
    }

    @Test
    void saveThenLoadBringsTheListBack() throws Exception
    {
        Window window = new Window();
        window.type("pass", "right");
        window.press("btnLoad");
        awaitStatus(window, "Unable to read file...");

        window.press("btnAdd");
        window.press("btnAdd");
        window.press("btnSave");
        awaitStatus(window, "File saved!");
        window.select(0);
        window.type("source", "pin \"1234\"");
        window.press("btnAdd");
        window.press("btnSave");
        awaitStatus(window, "File saved!");
        assertEquals(1, filesOnDrive());

        window.press("btnAdd");
        window.type("pass", "wrong");
        window.press("btnLoad");
        awaitStatus(window, "Parsing failed.");
        assertEquals("[New Item3, New Item2, New Item1, New Item0]", window.names());

        Window restarted = new Window();
        restarted.type("pass", "right");
        fx(() -> { restarted.find("pass").fireEvent(new ActionEvent()); return null; });
        awaitStatus(restarted, "Parsing completed.");
        assertEquals("[New Item2, New Item1, New Item0]", restarted.names());
        assertEquals("pin \"1234\"", fx(() -> restarted.list().getItems().get(1).getContent()));
    }
}
