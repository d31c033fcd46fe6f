package in.syvitor.passwordninja;

import static in.syvitor.passwordninja.Window.fx;
import static org.junit.jupiter.api.Assertions.*;

import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PrimaryViewTest {
    private Window window;

    @BeforeEach
    void open() throws Exception
    {
        window = new Window();
    }

    private String text(String id) throws Exception
    {
        return fx(() -> {
            Object node = window.find(id);
            return node instanceof Label ? ((Label) node).getText() : ((TextInputControl) node).getText();
        });
    }

    private void add(int times) throws Exception
    {
        for (int i = 0; i < times; i++)
            window.press("btnAdd");
    }

    private DataList entry(int index) throws Exception
    {
        return fx(() -> window.list().getItems().get(index));
    }

    @Test
    void addPutsNewEntryOnTopEncryptedUnderThePassword() throws Exception
    {
        window.type("pass", "pw");
        add(2);
        assertEquals("[New Item1, New Item0]", window.names());
        assertEquals("New Item Content goes here", AESCrypto.decrypt("pw", entry(0).getEncryptedContent()));
    }

    @Test
    void editIsCommittedWhenAnotherEntryIsSelected() throws Exception
    {
        window.type("pass", "pw");
        add(2);
        window.select(0);
        assertTrue(text("lmd").startsWith("Last modified on: "));
        window.type("name", "Bank");
        window.type("source", "pin 1234");
        assertEquals("8 characters", text("num_chars"));
        window.select(1);
        assertEquals("[Bank, New Item0]", window.names());
        assertEquals("pin 1234", entry(0).getContent());
        assertEquals("pin 1234", AESCrypto.decrypt("pw", entry(0).getEncryptedContent()));
        assertEquals("New Item0", text("name"));
        assertEquals("26 characters", text("num_chars"));
    }

    @Test
    void removeTakesTheSelectedEntryOut() throws Exception
    {
        add(2);
        window.press("btnRemove");
        assertEquals("[New Item1, New Item0]", window.names());
        window.select(0);
        window.press("btnRemove");
        assertEquals("[New Item0]", window.names());
    }

    @Test
    void upAndDownSwapWithTheNeighbourAndKeepTheSelection() throws Exception
    {
        add(3);
        window.select(0);
        window.press("btnUp");
        assertEquals("[New Item2, New Item1, New Item0]", window.names());
        window.press("btnDown");
        assertEquals("[New Item1, New Item2, New Item0]", window.names());
        assertEquals(1, fx(() -> window.list().getSelectionModel().getSelectedIndex()));
        window.press("btnDown");
        window.press("btnDown");
        assertEquals("[New Item1, New Item0, New Item2]", window.names());
        window.press("btnUp");
        assertEquals("[New Item1, New Item2, New Item0]", window.names());
        assertEquals("New Item2", text("name"));
    }

    @Test
    void searchFiltersByNameAndLocksReordering() throws Exception
    {
        add(2);
        window.type("searchText", "item1");
        assertEquals("[New Item1]", window.names());
        assertTrue(fx(() -> window.find("btnUp").isDisabled() && window.find("btnDown").isDisabled() && window.find("btnRemove").isDisabled()));
        window.type("searchText", "");
        assertEquals("[New Item1, New Item0]", window.names());
        assertFalse(fx(() -> window.find("btnUp").isDisabled() || window.find("btnDown").isDisabled() || window.find("btnRemove").isDisabled()));
    }

    @Test
    void updatePasswordReencryptsEveryEntryEvenDuringASearch() throws Exception
    {
        window.type("pass", "old");
        add(2);
        window.type("pass", "new");
        window.type("searchText", "item1");
        window.press("btnUpdatePass");
        assertEquals("Password updated for all items...", text("status"));
        window.type("searchText", "");
        for (int i = 0; i < 2; i++) {
            assertEquals("New Item Content goes here", AESCrypto.decrypt("new", entry(i).getEncryptedContent()));
            AESCrypto.decrypt("old", entry(i).getEncryptedContent());
            assertNotEquals("", AESCrypto.error_message);
        }
    }

    @Test
    void exportWritesTheListAsEscapedJson() throws Exception
    {
        add(1);
        window.select(0);
        window.type("name", "Say \"hi\"");
        window.type("source", "a\"b\\c\td\ne");
        window.type("searchText", "nothing matches");
        window.press("btnExport");
        assertEquals("", text("searchText"));
        assertEquals("[{\"id\":0,\"title\":\"Say \\\"hi\\\"\",\"data\":\"a\\\"b\\\\c\\td\\ne\",\"lmd\":\"" + entry(0).getLastModified() + "\"}]", text("source"));
    }
}
