package in.syvitor.passwordninja;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DataListTest {
    @Test
    void entryRoundTripsUnderItsPassword() throws Exception
    {
        DataList plain = new DataList();
        plain.setData("mail", "p\"ss\\word", "Jan 1, 2026 10:00 AM", "secret");
        String[] fields = plain.getJSON().split("\"");
        assertNotEquals("mail", fields[3]);
        assertEquals("{\"name\":\"" + fields[3] + "\",\"value\":\"" + plain.getEncryptedContent() + "\",\"lmd\":\"Jan 1, 2026 10:00 AM\"}", plain.getJSON());
        DataList loaded = new DataList();
        loaded.setEncryptedData(fields[3], plain.getEncryptedContent(), "Jan 1, 2026 10:00 AM", "secret");
        assertEquals("mail", loaded.getName());
        assertEquals("p\"ss\\word", loaded.getContent());
    }

    @Test
    void wrongPasswordFailsAndKeepsTheEntry() throws Exception
    {
        DataList plain = new DataList();
        plain.setData("mail", "content", "Jan 1, 2026 10:00 AM", "secret");
        String[] fields = plain.getJSON().split("\"");
        DataList loaded = new DataList();
        loaded.setData("old", "old content", "Dec 1, 2025 09:00 AM", "other");
        assertThrows(DataList.EncryptionException.class, () -> loaded.setEncryptedData(fields[3], fields[7], "x", "wrong"));
        assertEquals("old", loaded.getName());
        assertThrows(DataList.EncryptionException.class, () -> loaded.setEncryptedContent("not base64!", "other"));
        assertEquals("old content", loaded.getContent());
        assertEquals("", AESCrypto.decrypt("other", "not base64!"));
        assertNotEquals("", AESCrypto.error_message);
    }
}
