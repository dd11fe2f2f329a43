/*
 * Encrypts and decrypts strings with DES under a key derived from
 * AppSettings.credentialEncryptKey, carrying ciphertext as Base64 text so it can be stored as a
 * string. The constructor builds the key and one Cipher that both methods share and re-initialise
 * on each call, so decrypt(encrypt(s)) gives back s. Because the Cipher is shared, calls on one
 * instance must not run at the same time on different threads.
 */
package com.brisaria.BauliMT.app;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesEncryptor {

    private KeySpec ks;
    private SecretKeyFactory skf;
    private Cipher cipher;
    byte[] arrayBytes;
    /**
     * Field initialisers run before the constructor body, so this value is set when the
     * constructor reads it; DESKeySpec needs at least 8 bytes of it and uses only the first 8.
     */
    private String encryptKey = AppSettings.credentialEncryptKey;
    private String myEncryptionScheme = "DES";

    SecretKey key;

    public DesEncryptor() {

        try {

            arrayBytes = encryptKey.getBytes("UTF8");

            ks = new DESKeySpec(arrayBytes);
            skf = SecretKeyFactory.getInstance(myEncryptionScheme);
            // Only the algorithm name is given, so mode and padding are the provider's defaults.
            cipher = Cipher.getInstance(myEncryptionScheme);
            key = skf.generateSecret(ks);

        } catch (Exception e) {
            // A failure such as a key shorter than 8 bytes leaves the constructor as the original
            // checked exception, thrown unchecked.
            throw sneakyThrow(e);
        }
    }

    public String decrypt(String encryptedString) {
        String decryptedText = null;
        try {
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] encryptedText = Base64.decode(encryptedString, Base64.NO_WRAP);
            byte[] plainText = cipher.doFinal(encryptedText); // doFinal is decrypting operation, when used for decryption

            decryptedText = bytesToString(plainText);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Null, after a printed stack trace, when the input is not valid Base64 or the cipher
        // rejects it.
        return decryptedText;
    }

    public String encrypt(String unencryptedString) {

        String encryptedString = null;

        try {

            cipher.init(Cipher.ENCRYPT_MODE, key);

            byte[] plainText = unencryptedString.getBytes("UTF8");
            byte[] encryptedText = cipher.doFinal(plainText); // doFinal is encrypting operation, when used for encryption
            // NO_WRAP keeps the output on one line, matching the flag decrypt decodes with.
            encryptedString = new String(Base64.encode(encryptedText, Base64.NO_WRAP));


        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return encryptedString;
    }

    private static String bytesToString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    // lets checked exceptions propagate without a throws clause
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The unchecked cast leaves the object unchanged, so the original exception is thrown; the
        // RuntimeException return type only lets callers write throw sneakyThrow(e), and the
        // method never returns normally.
        throw (T) throwable;
    }

}
