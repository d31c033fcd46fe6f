/*
 * A JavaFX controller that edits a list of DataList entries and syncs them with Google Drive as
 * one encrypted file. setStage must run after FXML injection: it shows filterList, a search-driven
 * view over the backing dataList, in list_items and installs the selection listener. That listener
 * writes edits back into the previously selected item and loads the newly selected one into the
 * editors. Save and load each run in a Task on a daemon thread, authorize through OAuth, look the
 * file up by name and hand results back to the FX thread. The password field's text is the key for
 * both the whole-file encryption and each item's own encryption.
 */
package in.syvitor.passwordninja;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonParser;
import com.google.api.client.json.JsonToken;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveRequest;
import com.google.api.services.drive.model.FileList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Group;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class PrimaryViewController 
{
    private final String APPLICATION_NAME = "Password Ninja";
    private final String FILE_NAME = "PasswordNinja.json";
    private final String MIME_TYPE = "text/plain";
    /**
     * Restricts the list response to these file fields; only the id is read afterwards.
     */
    private final String FIELD_LIST = "files(id, name, trashed, mimeType)";
    /**
     * An environment variable can redirect all Drive calls to another endpoint; it is read once
     * per controller instance.
     */
    private final String DRIVE_ROOT_URL = System.getenv().getOrDefault("DRIVE_ROOT_URL", Drive.DEFAULT_ROOT_URL);
    /**
     * FileDataStoreFactory persists OAuth tokens here under the user's home directory, so later
     * authorizations can reuse them.
     */
    private final File DATA_STORE_DIR = new File(System.getProperty("user.home"), ".store/password_ninja");
    /**
     * This and httpTransport are recreated on the background thread at the start of every save and
     * load.
     */
    private FileDataStoreFactory dataStoreFactory;
    private HttpTransport httpTransport;
    private final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();  
    /**
     * Rebuilt with fresh credentials on every save and load.
     */
    private Drive drive;
    @FXML
    private ListView<DataList> list_items;
    
    @FXML
    private TextField name;    
    
    @FXML
    private TextField searchText;    
    
    @FXML
    private TextArea source;
    
    @FXML
    private PasswordField pass;
    
    @FXML
    private Label status;
    
    @FXML 
    private Label num_chars;
    
    @FXML
    private Label lmd;    
    
    @FXML
    private Button btnLoad;
    
    @FXML
    private Button btnSave;
    
    @FXML
    private Button btnAdd;
    
    @FXML
    private Button btnRemove;    
    
    @FXML
    private Button btnUpdatePass;
    
    @FXML
    private Button btnUp;   
    
    @FXML
    private Button btnDown;    
    
    @FXML
    private Button btnExport;
       
    // This block is for Google drive auth
    private Credential authorize() throws Exception {
        // load client secrets
        GoogleClientSecrets clientSecrets = GoogleClientSecrets.load(JSON_FACTORY, new InputStreamReader(PrimaryViewController.class.getResourceAsStream("/client_secrets_password_ninja.json")));
        // set up authorization code flow
        GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(httpTransport, JSON_FACTORY, clientSecrets, Collections.singleton("https://www.googleapis.com/auth/drive.file")).setDataStoreFactory(dataStoreFactory).setAuthorizationServerEncodedUrl(clientSecrets.getDetails().getAuthUri()).setTokenServerUrl(new GenericUrl(clientSecrets.getDetails().getTokenUri())).build();
        // authorize
        return new AuthorizationCodeInstalledApp(flow, new LocalServerReceiver()).authorize("user");
    }
    
    
    public void setStage(Stage stage)
    {    
        // Fires on every text change, including the programmatic setText calls made by the
        // selection listener and export.
        source.textProperty().addListener((ObservableValue<? extends String> observable, String oldvalue, String newvalue) -> {
                num_chars.setText(Integer.toString(newvalue.length()).concat(" characters"));
        });
        
        Label labelUp = new Label("V");
        // The same "V" rotated half a turn serves as the up arrow.
        labelUp.setRotate(180);
        
        Label labelDown = new Label("V");
        
        // Wrapping in a Group makes layout use the rotated bounds, because a Group's layout bounds
        // include its children's transforms.
        this.btnDown.setGraphic(new Group(labelDown));  
        this.btnUp.setGraphic(new Group(labelUp));
                
        // The list shows the filtered view, so list_items indices are positions in that view; they
        // match dataList indices only when no filter is active, which is why reordering and
        // removal are disabled during a search.
        this.list_items.setItems(this.filterList);
        
        // search text filters the list and locks reordering/removal while active
        filterList.predicateProperty().bind(Bindings.createObjectBinding(() -> {
            String text = searchText.getText();
            
            // A null predicate makes the FilteredList show every item. The binding recomputes on
            // each searchText change, and toggling the three buttons is a side effect of that
            // recomputation.
            if(text == null || text.isEmpty())
            {                   
                btnUp.setDisable(false);
                btnDown.setDisable(false);           
                btnRemove.setDisable(false);
                return null;
            }else{
                btnUp.setDisable(true);
                btnDown.setDisable(true);           
                btnRemove.setDisable(true);
            }
            
            String lowerCaseFilter = text.toLowerCase();
            
            // Case-insensitive substring match on the plain name; for example, a filter of "AN"
            // keeps an item named "Bank".
            return data -> data.getName().toLowerCase().contains(lowerCaseFilter);
        }, searchText.textProperty()));
        
        this.list_items.getSelectionModel().selectedItemProperty().addListener(new ChangeListenerImpl());
        
        // Pressing Enter in the password field starts a load.
        this.pass.setOnAction((ActionEvent t) -> {
            doLoadFile(t);
        });
        
        this.pass.requestFocus();
    }    
    
    /**
     * The backing list: every add, remove and reorder goes here, and filterList follows it
     * automatically.
     */
    ObservableList<DataList> dataList = FXCollections.observableArrayList();
    FilteredList<DataList> filterList = new FilteredList<>(this.dataList);
    
    @FXML 
    public void moveUp(ActionEvent event)
    {
        int selectedIndex = this.list_items.getSelectionModel().getSelectedIndex();
        
        // The selected index comes from the displayed view, and it equals the dataList index only
        // while no filter is active.
        if(selectedIndex > 0) // For up we simply need to Selected Index - 1
        {
            swapItems(selectedIndex, selectedIndex - 1);
        }
    }
    
    @FXML
    public void moveDown(ActionEvent event)
    {
        int selectedIndex = this.list_items.getSelectionModel().getSelectedIndex();
        
        // Excludes -1 (nothing selected) and the last row, which has nowhere to move down to.
        if(selectedIndex >= 0 && selectedIndex < (this.list_items.getItems().size() - 1))
        {
            swapItems(selectedIndex, selectedIndex + 1);
        }
    }
    
    @FXML
    public void doUpdatePassword(ActionEvent event)
    {
        // Re-encrypts every item under the current password field text; the Drive file itself only
        // changes on the next save. The loop stops at the first failure, so earlier items keep the
        // new encryption and later ones keep the old.
        this.disableButtons(true);
        String newPass = this.pass.getText();
        
        for (DataList dataItem : this.dataList) 
        {
            try
            {
                dataItem.updatePassword(newPass);
            }catch(DataList.EncryptionException e)
            {
                status.setText("Error updating password...");
                this.disableButtons(false);
                return;
            }
        }
        
        status.setText("Password updated for all items...");
        this.disableButtons(false);
    } 
    
    /**
     * Exports the data in JSON format to the text area
     */
    @FXML
    public void doExportData(ActionEvent event)
    {
        // Clearing the search shows all items. Clearing the selection fires the selection listener
        // with no new item, which writes pending edits back into the old item and empties the
        // editors.
        this.searchText.setText("");
        this.list_items.getSelectionModel().clearSelection();
        StringBuilder json = new StringBuilder();
        json.append("[");
        boolean init = false;
        // Each exported id is the item's position in export order, starting at 0.
        int iCount = 0;
        
        for (DataList dataItem : this.list_items.getItems()) 
        {
            // The first item gets no leading comma, and every later one is preceded by one.
            if(init)
                json.append(",");
            else
                init = true;
            
            // Backslashes are escaped before quotes, tabs and new lines. Reversing the order would
            // double the backslashes added for the others.
            json.append("{\"id\":").append(iCount).append(",\"title\":\"").append(dataItem.getName().replace("\\", "\\\\").replace("\"", "\\\"")).append("\",\"data\":\"").append(dataItem.getContent().replace("\\", "\\\\").replace("\"", "\\\"").replace("\t", "\\t").replace("\n", "\\n")).append("\",\"lmd\":\"").append(dataItem.getLastModified()).append("\"}");
            iCount++;
        }
        
        json.append("]");
        // Since nothing is selected, this text is never saved into an item: the next selection
        // change has no old item to write it to.
        this.source.setText(json.toString());
    }
    
    @FXML
    public void createNewItem(ActionEvent event) throws Exception 
    {        
        // Goes to the top of the list with the current list size appended to its name, so with
        // three items the new one is "New Item3". It is encrypted with the password field text,
        // because the unencrypted path of createItem ignores the empty password argument.
        this.createItem("New Item", "New Item Content goes here", false, DataList.currentDate(), "", true);
    }
    
    @FXML
    void removeCurrentItem(ActionEvent event)
    {
        DataList currentItem = this.list_items.getSelectionModel().getSelectedItem();
        if(currentItem != null)
        {
            // Removes by identity from the backing list; the button is disabled while a search is
            // active.
            this.dataList.remove(currentItem);
        }
    }
    
    @FXML 
    private void doSaveFile(ActionEvent event)
    {
        this.disableButtons(true);
        // Clearing the search and then the selection commits pending editor edits and makes the
        // list show every item before the payload is built.
        this.searchText.setText("");
        this.list_items.getSelectionModel().clearSelection();
        Task<Void> task = new Task<Void>() {
            @Override 
            protected Void call() throws Exception
            {
                try 
                {
                    // The whole payload is built on the FX thread, which owns the list and the
                    // password field, and is encrypted with the text currently in that field.
                    FutureTask<String> payload = new FutureTask<>(() -> generateJSON());
                    Platform.runLater(payload);
                    // Blocks this background thread until the FX thread has run generateJSON; an
                    // exception thrown there surfaces here as an ExecutionException and becomes
                    // the status text.
                    String file_content = payload.get();
                    httpTransport = GoogleNetHttpTransport.newTrustedTransport();
                    dataStoreFactory = new FileDataStoreFactory(DATA_STORE_DIR);
                    updateMessage("Trying to get authorization...");
                    Credential credential = authorize();
                    updateMessage("Authorization complete...");
                    drive = new Drive.Builder(httpTransport, JSON_FACTORY, credential).setApplicationName(APPLICATION_NAME).setRootUrl(DRIVE_ROOT_URL).build();
                    // Yields name = 'PasswordNinja.json' and trashed = false and mimeType =
                    // 'text/plain'.
                    String query = "name = '".concat(FILE_NAME).concat("' and trashed = false and mimeType = '").concat(MIME_TYPE).concat("'");
                    Drive.Files.List list = drive.files().list();
                    list.setQ(query);
                    list.setFields(FIELD_LIST);
                    ByteArrayContent fileContent = ByteArrayContent.fromString(MIME_TYPE, file_content);
                    com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                    fileMetadata.setName(FILE_NAME);
                    fileMetadata.setMimeType(MIME_TYPE);                
                    StringProperty fileId = new SimpleStringProperty();
                    updateMessage("Searching for file...");
                    FileList files = list.execute();
                    DriveRequest<com.google.api.services.drive.model.File> saveHandle;
                    
                    // With no match a new file is created; otherwise the existing file's content
                    // is replaced.
                    if(files.getFiles().isEmpty())
                    {
                        saveHandle = drive.files().create(fileMetadata, fileContent);
                        updateMessage("File not found!, creating new one..");
                    }else{
                        // this function will set value for fileId variable
                        files.getFiles().forEach(fl -> {
                            fileId.setValue(fl.getId());
                        });
                        saveHandle = drive.files().update(fileId.getValue(), fileMetadata, fileContent);
                        updateMessage("File found!, overwritting it..");
                    }
                    
                    MediaHttpUploader uploader = saveHandle.getMediaHttpUploader();
                    // Sends the content in a single request instead of a resumable upload.
                    uploader.setDirectUploadEnabled(true);                
                    saveHandle.execute();

                    updateMessage("File saved!");
                }catch(IOException e)
                {
                    updateMessage(e.getLocalizedMessage());
                }
                catch(Exception e)
                {
                    updateMessage(e.getLocalizedMessage());
                }
                
                // Re-enables the buttons on the FX thread whether or not the save worked. Because
                // call always returns normally, onSucceeded also fires and unbinds status.
                Platform.runLater(() -> disableButtons(false));
                return null;
            }
        };
        
        status.textProperty().bind(task.messageProperty());
        // A bound property cannot be set, so status must be unbound before later setText calls
        // such as those in the selection listener.
        task.setOnSucceeded (e -> status.textProperty().unbind());

        Thread thread = new Thread(task);
        // Daemon, so an unfinished transfer does not keep the JVM alive after the window closes.
        thread.setDaemon(true);
        thread.start();
    }
    
    @FXML 
    private void doLoadFile(ActionEvent event)
    {    
        this.disableButtons(true);
        Task<String> task = new Task<String>() {
            @Override 
            protected String call() throws Exception
            {
                String returnValue = null;
                try 
                {
                    httpTransport = GoogleNetHttpTransport.newTrustedTransport();
                    dataStoreFactory = new FileDataStoreFactory(DATA_STORE_DIR);
                    updateMessage("Trying to get authorization...");
                    Credential credential = authorize();
                    updateMessage("Authorization complete...");
                    drive = new Drive.Builder(httpTransport, JSON_FACTORY, credential).setApplicationName(APPLICATION_NAME).setRootUrl(DRIVE_ROOT_URL).build();
                    String query = "name = '".concat(FILE_NAME).concat("' and trashed = false and mimeType = '").concat(MIME_TYPE).concat("'");
                    Drive.Files.List list = drive.files().list();
                    list.setQ(query);
                    list.setFields(FIELD_LIST);
                    StringProperty fileId = new SimpleStringProperty();
                    updateMessage("Searching for file...");
                    FileList files = list.execute();                

                    if(files.getFiles().isEmpty())
                    {                        
                        updateMessage("File not found!");
                        Platform.runLater(() -> disableButtons(false));
                        // Returning null makes onSucceeded replace this message with "Unable to
                        // read file...".
                        return null;
                    }
                    // this function will set value for fileId variable
                    files.getFiles().forEach(fl -> {
                        fileId.setValue(fl.getId());
                    });

                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    Drive.Files.Get load = drive.files().get(fileId.getValue());

                    updateMessage("Downloading file...");
                    load.executeMediaAndDownloadTo(out);
                    updateMessage("Download complete...");
                    // The downloaded text is still the whole-file ciphertext; loadJSON decrypts
                    // it.
                    returnValue = out.toString("UTF-8");
                    
                }catch(IOException e)
                {
                    updateMessage(e.getLocalizedMessage());
                }
                catch(Exception e)
                {
                    updateMessage(e.getLocalizedMessage());
                }
                
                Platform.runLater(() -> disableButtons(false));
                return returnValue;
            }
        };
        
        status.textProperty().bind(task.messageProperty());
        // Runs on the FX thread, so loadJSON can safely replace dataList and read the password
        // field.
        task.setOnSucceeded(e -> {
            status.textProperty().unbind();
            String value = task.getValue();
            if(value != null)
            {
                if(loadJSON(value))
                    status.setText("Parsing completed.");
                else
                    status.setText("Parsing failed.");
            }
            else
            {
                status.setText("Unable to read file...");
            }
        });

        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }    
    
    private void swapItems(int item1, int item2)
    {
        // Remove-then-insert amounts to a swap for adjacent indices: with item1 = 2 and item2 = 1,
        // the item leaves index 2 and reenters at 1. Selecting item2 keeps the selection on the
        // moved item.
        DataList temp = this.dataList.get(item1);
        this.dataList.remove(item1);
        this.dataList.add(item2, temp);
        this.list_items.getSelectionModel().select(item2);
    }
    
    /**
     * When isEncrypted is true, name and content are ciphertext, which is decrypted with the given
     * password. Otherwise the plain values get the list size appended to the name and are
     * encrypted with the password field text. isNew inserts at the top instead of the end. On an
     * EncryptionException nothing is added, and the message is rewrapped with an "Error ! "
     * prefix.
     */
    private void createItem(String name, String content, boolean isEncrypted, String mLmd, String password, boolean isNew) throws Exception
    {
        DataList dl = new DataList();
        int iNumber = this.dataList.size();
        
        try 
        {
            if(isEncrypted)
                dl.setEncryptedData(name, content, mLmd, password);
            else
                dl.setData(name.concat(Integer.toString(iNumber)), content, mLmd, this.pass.getText());
            
            if(isNew)
                this.dataList.add(0, dl);
            else
                this.dataList.add(dl);
        } 
        catch (DataList.EncryptionException e) 
        {
            throw new Exception("Error ! ".concat(e.getMessage()));
        }
    }
    
    private String generateJSON() throws Exception
    {
        StringBuilder json = new StringBuilder();
        String password = this.pass.getText();
        json.append("{\"items\":[");
        boolean init = false;
        
        // Iterates the displayed view, which equals the full list only because doSaveFile clears
        // the search first.
        for (DataList dataItem : this.list_items.getItems()) 
        {
            if(init)
                json.append(",");
            else
                init = true;
            
            json.append(dataItem.getJSON());
        }
        
        json.append("]}");
        // With two items the plaintext is {"items":[{...},{...}]}, whose item values are already
        // ciphertext. The whole string is then encrypted again under the password field text.
        String encryptedJson = AESCrypto.encrypt(password, json.toString());
        
        if(AESCrypto.error_message.length() > 0)
            throw new Exception("Error ! ".concat(AESCrypto.error_message));
        
        return encryptedJson;
    }
    
    // Used by the button handlers to disable or enable button. Up, down and Remove stay disabled
    // while a search is active.
    void disableButtons(boolean disabled) 
    {
        // Reads the live search text, so the result depends on whether a caller cleared the search
        // before this call.
        boolean searching = this.searchText.getLength() > 0;
        this.btnUp.setDisable(disabled || searching);
        this.btnDown.setDisable(disabled || searching);
        this.btnAdd.setDisable(disabled);
        this.btnRemove.setDisable(disabled || searching);
        this.btnLoad.setDisable(disabled);
        this.btnSave.setDisable(disabled);              
        this.btnUpdatePass.setDisable(disabled);
        this.btnExport.setDisable(disabled);
    }
    
    private boolean loadJSON(String sourceJSON)
    {
        String itemName = "";
        String itemContent = "";
        String itemLMD = "";
        // The same password decrypts the whole file and then each item inside it.
        String password = this.pass.getText();
        // Decrypt the contents first
        String plainSourceJSON = AESCrypto.decrypt(password, sourceJSON);
        
        // Returns before the list is cleared, so a wrong password leaves the current items in
        // place.
        if(AESCrypto.error_message.length() > 0)
            return false;
        
        // iCounter is the current object nesting depth; the outermost object closing at depth 0
        // ends the parse.
        int iCounter = 0;
        // itemComplete goes false at "name" and true at "lmd". An object that closes while it is
        // false still yields an item, built from the last seen name and value and the previous
        // date.
        boolean itemComplete = true;
        this.dataList.clear();
        
        try 
        {
            JsonParser jParser = JSON_FACTORY.createJsonParser(plainSourceJSON);
            
            while(true)
            {
                JsonToken jToken = jParser.nextToken();
                
                if(jToken == JsonToken.START_OBJECT)
                {
                    iCounter++;
                }
                
                if(jToken == JsonToken.END_OBJECT)
                {
                    if(!itemComplete)
                        this.createItem(itemName, itemContent, true, itemLMD, password, false);
                    iCounter--;
                    // the outermost object has been closed
                    if(iCounter == 0)
                        return true;
                }
                
                if(jToken == JsonToken.FIELD_NAME)
                {                    
                    String fieldName = jParser.getText();                    
                    // Moves to the value token so that getText returns the field's value instead
                    // of its name.
                    jToken = jParser.nextToken();
                    
                    if(fieldName.equalsIgnoreCase("name"))
                    {
                        itemName = jParser.getText();
                        itemComplete = false;
                    }
                    
                    if(fieldName.equalsIgnoreCase("value"))
                    {
                        itemContent = jParser.getText();
                    }
                    
                    if(fieldName.equalsIgnoreCase("lmd"))
                    {
                        itemLMD = jParser.getText();                        
                        itemComplete = true;
                        // Creates the item as soon as "lmd" is read, so "name" and "value" must
                        // come before it in each object, as DataList's JSON writes them. Trace:
                        // {"items":[{"name":"N","value":"V","lmd":"D"}]} reaches depth 2, adds one
                        // item at "lmd", then closes to depth 1 and 0 and returns true.
                        this.createItem(itemName, itemContent, true, itemLMD, password, false);
                    }
                }
            }            
        } catch (IOException ex) {
            // A failure partway through leaves the items parsed so far in dataList.
            System.getLogger(PrimaryViewController.class.getName(), null).log(System.Logger.Level.ERROR, ex.getLocalizedMessage());
            return false;
        }   
        catch (Exception e) {
            System.getLogger(PrimaryViewController.class.getName(), null).log(System.Logger.Level.ERROR, e.getLocalizedMessage());
            return false;
        }        
    }
    
    private class ChangeListenerImpl implements ChangeListener<DataList>
    {
        public ChangeListenerImpl()
        {}

        @Override
        public void changed(ObservableValue<? extends DataList> observable, DataList oldValue, DataList newValue) 
        {
            if(oldValue != null)
            {
                try 
                {                    
                    // Re-encrypts and restamps the date only when the editor text differs, so
                    // merely browsing leaves dates unchanged.
                    if(!oldValue.getContent().equals(source.getText()) || !oldValue.getName().equals(name.getText()))
                        oldValue.setData(name.getText(), source.getText(), DataList.currentDate(), pass.getText());
                    
                    // Redraws the cells so a renamed item shows its new name, which comes from
                    // toString.
                    list_items.refresh();
                } catch (DataList.EncryptionException ex) {
                    // On failure the old item keeps its previous values, and the editors still
                    // switch to the new item, discarding the unsaved edits.
                    status.setText("Error : ".concat(ex.getMessage()));                    
                }
            }
            if(newValue != null)
            {
                name.setText(newValue.getName());
                // Setting the text also updates the character count through the listener added in
                // setStage.
                source.setText(newValue.getContent());
                lmd.setText("Last modified on: ".concat(newValue.getLastModified()));
            }
            else
            {
                name.clear();
                source.clear();
                lmd.setText("");
            }
        }
    }
}
