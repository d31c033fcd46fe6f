/*
 * Holds one password entry in two forms: the plain name and content, and their AESCrypto
 * encryptions under a caller-supplied password, plus a last-modified string and a cached JSON
 * fragment built from the encrypted fields. Every mutator first runs its encrypt or decrypt calls
 * and treats a non-empty AESCrypto.error_message after any call as failure, throwing
 * EncryptionException. Only then does it assign fields, so a failure leaves the object as it was.
 * Each mutator ends by rebuilding the JSON fragment, so once a setter has succeeded, getJSON
 * matches the current encrypted values.
 */
package in.syvitor.passwordninja;

import java.util.Date;

public class DataList {    
    private String _item_name;        
    private String _item_content;    
    private String _last_modified_date;
    // Encrypted fields
    private String _item_encrypted_name;
    private String _item_encrypted_content;
    // JSON
    private String _item_json;
    
    /**
     * Non-static inner class, so it can only be created with an enclosing DataList instance; its
     * message is the AESCrypto error text.
     */
    public class EncryptionException extends Exception {    
        public EncryptionException(String message) 
        {
            super(message);
        }
    }
    
    // the list shows the item by its name
    @Override
    public String toString() 
    {
        return _item_name;
    }
    
    // used to encrypt the data for saving purpose
    public void setData(String name, String content, String mLmd, String password) throws EncryptionException
    {
        String enc_name = AESCrypto.encrypt(password, name);
        
        // Checked right after each call, so a failed name encryption skips encrypting the content
        // entirely.
        if(AESCrypto.error_message.length() > 0)
            throw new EncryptionException(AESCrypto.error_message);
        
        String enc_content = AESCrypto.encrypt(password, content);
        
        if(AESCrypto.error_message.length() > 0)
            throw new EncryptionException(AESCrypto.error_message);
        
        this._item_name = name;
        this._item_content = content;  
        // The date is stored exactly as passed in; this method does not stamp the current time
        // itself.
        this._last_modified_date = mLmd;
        this._item_encrypted_name = enc_name;
        this._item_encrypted_content = enc_content;
        // Built last because it reads the encrypted fields and the date assigned just above.
        this._item_json = this.generateJSON();
    }
    
    /**
     * Re-encrypts the current plain name and content under a new password; the plain values and
     * the last-modified date stay unchanged.
     */
    public void updatePassword(String password) throws EncryptionException 
    {        
        String enc_name = AESCrypto.encrypt(password, this._item_name);
        
        if(AESCrypto.error_message.length() > 0)
            throw new EncryptionException(AESCrypto.error_message);
        
        String enc_content = AESCrypto.encrypt(password, this._item_content);
        
        if(AESCrypto.error_message.length() > 0)
            throw new EncryptionException(AESCrypto.error_message);
        
        this._item_encrypted_name = enc_name;
        this._item_encrypted_content = enc_content;  
        this._item_json = this.generateJSON();
    }
    
    // used to set encrypted data in the application
    public void setEncryptedData(String encryptedName, String encryptedContent, String mLmd, String password) throws EncryptionException
    {
        String dec_name = AESCrypto.decrypt(password, encryptedName);
        
        if(AESCrypto.error_message.length() > 0)
            throw new EncryptionException(AESCrypto.error_message);
        
        // Both values are decrypted before any field is assigned. If either call fails, the object
        // keeps all of its previous values.
        String dec_content = AESCrypto.decrypt(password, encryptedContent);
        
        if(AESCrypto.error_message.length() > 0)
            throw new EncryptionException(AESCrypto.error_message);
        
        this._item_encrypted_name = encryptedName;
        this._item_name = dec_name;        
        this._item_encrypted_content = encryptedContent;
        this._item_content = dec_content;  
        this._last_modified_date = mLmd;
        this._item_json = this.generateJSON();
    }
    
    // used to generate JSON from the properties
    private String generateJSON()
    {
        // For encrypted name N, encrypted content C and date D this yields
        // {"name":"N","value":"C","lmd":"D"}, with the values inserted verbatim; these are the
        // keys the controller's loadJSON reads. String.concat throws NullPointerException if any
        // of the three fields is still null.
        return "{\"name\":".concat("\"").concat(_item_encrypted_name).concat("\",\"value\":\"").concat(_item_encrypted_content).concat("\",\"lmd\":\"").concat(this._last_modified_date).concat("\"}");
    }
    
    public String getName() {
        return _item_name;
    }
    
    public String getContent() {
        return _item_content;
    }
    
    public String getLastModified() 
    {
        return _last_modified_date;
    }
    
    public String getEncryptedContent() {
        return _item_encrypted_content;
    }
    
    public String getJSON()
    {
        // Returns the cached fragment, which stays null until one of the setters has succeeded.
        return _item_json;
    }
    
    /**
     * Sets the plain content, encrypts it and stamps the current date.
     */
    public void setContent(String content, String password) throws EncryptionException
    {
        // encrypt the content
        String enc_text = AESCrypto.encrypt(password, content);
        
        // On success the name and its encryption are left untouched and the date becomes the
        // current time.
        if(AESCrypto.error_message.length() > 0)
            throw new EncryptionException(AESCrypto.error_message);
        
        _item_content = content;
        _item_encrypted_content = enc_text;   
        _last_modified_date = currentDate();
        _item_json = this.generateJSON();
    }
    
    /**
     * Sets the encrypted content, decrypts it and stamps the current date.
     */
    public void setEncryptedContent(String encryptedContent, String password) throws EncryptionException
    {
        // decrypt the content
        String dec_text = AESCrypto.decrypt(password, encryptedContent);
        
        if(AESCrypto.error_message.length() > 0)
            throw new EncryptionException(AESCrypto.error_message);
        
        // The given ciphertext is stored as is rather than re-encrypted.
        _item_encrypted_content = encryptedContent;
        _item_content = dec_text; 
        _last_modified_date = currentDate();
        _item_json = this.generateJSON();
    }
    
    /**
     * Used to get the current date time
     */
    public static String currentDate() {
        // Uses the default locale and time zone: abbreviated month, unpadded day, four-digit year,
        // then zero-padded 12-hour hour and minute and an upper-case AM/PM marker from %Tp.
        return String.format("%1$tb %1$te, %1$tY %1$tI:%1$tM %1$Tp", new Date());
    }
}
