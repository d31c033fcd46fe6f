package in.syvitor.passwordninja;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts text under a password with AES/GCM. The key is the SHA-256 of the
 * password, and the result is Base64 of a fresh 12-byte IV followed by the cipher text.
 */
public class AESCrypto {
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    // Empty after a successful call, the error's text after a failed one.
    public static String error_message = "";
    
    public static String encrypt(String password, String text)
    {
        try
        {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            byte[] cipher_text = cipher(Cipher.ENCRYPT_MODE, password, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] result = new byte[IV_LENGTH + cipher_text.length];
            System.arraycopy(iv, 0, result, 0, IV_LENGTH);
            System.arraycopy(cipher_text, 0, result, IV_LENGTH, cipher_text.length);
            error_message = "";
            return Base64.getEncoder().encodeToString(result);
        }catch(Exception e)
        {
            error_message = e.toString();
            return "";
        }
    }
    
    public static String decrypt(String password, String text)
    {
        try
        {
            byte[] data = Base64.getDecoder().decode(text);
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, password, Arrays.copyOf(data, IV_LENGTH));
            String plain = new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
            error_message = "";
            return plain;
        }catch(Exception e)
        {
            error_message = e.toString();
            return "";
        }
    }
    
    private static Cipher cipher(int mode, String password, byte[] iv) throws Exception
    {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        return cipher;
    }
}
