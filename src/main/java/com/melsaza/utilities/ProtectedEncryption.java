/*
 * Encrypts and decrypts small files with AES-GCM, using a key derived by PBKDF2 from a password
 * salted with a phone number and a device tag. saveFile encrypts a string and writes it to disk,
 * and decodeFile(File, key) reads it back through readFile and the byte-level decodeFile. Each
 * encrypted blob is a 12-byte IV followed by the ciphertext and its tag, so reading a file back
 * needs a key derived again from the same three inputs. The file and string methods catch every
 * exception and return null on failure.
 */
package com.melsaza.utilities;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import opt.log.OmLogger;

public class ProtectedEncryption {
    private static String algorithm = "AES";   // ENCRYPTION ALGORITHM
    private static String mode = "AES/GCM/NoPadding";   // ENCRYPTION MODE: A NEW RANDOM IV FOR EACH FILE, STORED BEFORE ITS DATA
    /**
     * algorithm, mode and ivLength are static and used by both encodeFile and decodeFile, so data
     * encrypted under one setting can only be decrypted under the same setting.
     */
    private static int ivLength = 12;

    // GENERATE KEY FOR ENCRYPTION AND DECRYPTION
    public static SecretKey generateKey(String password, String deviceTag, String phoneNumber) throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] key=new byte[0];
        try {
            // The salt is the UTF-8 bytes of phoneNumber followed by deviceTag; for "123" and "ab"
            // it is the 5 bytes of "123ab", and a null argument is concatenated as the text
            // "null".
            key = (phoneNumber+deviceTag).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        OmLogger.logger.info("HomeActivity","Key ===="+key);
        // PBKDF2 OVER THE PASSWORD, SALTED WITH THE ACCOUNT AND DEVICE TAG ABOVE (HMAC-SHA1: THE FORM EVERY SUPPORTED ANDROID VERSION HAS)
        key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec(password.toCharArray(), key, 10000, 128)).getEncoded();
        // 128 bits of PBKDF2 output give a 16-byte AES-128 key, and the same password, device tag
        // and phone number always rebuild the same key.
        SecretKey secretKey = new SecretKeySpec(key, "AES");

        return secretKey;
    }

    // GENERATE ENCRYPTED FILE

    public static byte[] encodeFile(SecretKey key, byte[] fileData) throws Exception {

        byte[] data = key.getEncoded();
        SecretKeySpec secretKey = new SecretKeySpec(data, 0, data.length, algorithm);
        Cipher cipher = Cipher.getInstance(mode);
        byte[] iv = new byte[ivLength];
        // A new random IV on every call means encrypting the same data twice gives different
        // output.
        new SecureRandom().nextBytes(iv);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(128, iv));
        // The buffer holds the IV in its first 12 bytes, with room after it for the ciphertext
        // plus the 16-byte tag; for 100 bytes of input, getOutputSize gives 116 and the result is
        // 128 bytes.
        byte[] secretData = Arrays.copyOf(iv, ivLength + cipher.getOutputSize(fileData.length));
        cipher.doFinal(fileData, 0, fileData.length, secretData, ivLength);
        return secretData;
    }
    //GENERATE DECRYPTED FILE

    public static byte[] decodeFile(SecretKey key, byte[] fileData) throws Exception {

        byte[] data = key.getEncoded();
        SecretKeySpec secretKey = new SecretKeySpec(data, 0, data.length, algorithm);
        Cipher cipher = Cipher.getInstance(mode);
        // The IV is read from the first ivLength bytes of the input, matching the layout
        // encodeFile writes.
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, fileData, 0, ivLength));
        // doFinal checks the 128-bit tag before returning, so a wrong key or altered bytes throw
        // an exception instead of returning wrong plaintext.
        byte[] decryptedData = cipher.doFinal(fileData, ivLength, fileData.length - ivLength);
        return decryptedData;
    }



    // SAVE ENCRYPTED FILE AND RETURN THE FILE CONTENT ( BYTE )

    public static byte[] saveFile(String data, File file, SecretKey key) {
        byte[] encryptedByte = null;

        BufferedOutputStream bufferedOutputStream = null;

        try {
            // Opening the stream creates or empties the file before encryption runs, so if a later
            // step fails the file is left empty and null is returned.
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
            // getBytes() uses the platform default charset, the same one the decodeFile overloads
            // use when new String(...) turns bytes back into text.
            encryptedByte = encodeFile(key, data.getBytes());
            bufferedOutputStream.write(encryptedByte);
            bufferedOutputStream.flush();
            bufferedOutputStream.close();
            return encryptedByte;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    //DECODE FILE CONTENT  (FROM ENCRYPTED)  AND RETURN IN STRING FORMAT, OR NULL WHEN IT CAN'T BE DECODED



    public static String decodeFile(File file, SecretKey key) {
        byte[] decodedData = null;
        String decodedDataString = null;

        try {
            // If readFile returns null, the inner decodeFile throws, the exception is caught, and
            // the method returns null.
            decodedData = decodeFile(key, readFile(file));
            decodedDataString = new String(decodedData);
            Log.e("MainActivity", "DECODED FILE LENGTH : " + decodedDataString.length());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return decodedDataString;
    }

    public static String decodeFile(byte[] data, SecretKey key) {
        byte[] decodedData = null;
        String decodedDataString = null;

        try {
            decodedData = decodeFile(key, data);
            decodedDataString = new String(decodedData);
            Log.e("MainActivity", "DECODED FILE LENGTH : " + decodedDataString.length());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return decodedDataString;
    }



    //READ ENCRYPTED FILE AND RETURN THE CONTENT IN BYTE FORMAT, OR NULL WHEN IT CAN'T BE READ

    public static byte[] readFile(File file) {
        // The whole file is read into one array sized by its length cast to int.
        int size = (int) file.length();
        OmLogger.logger.info("MainActivity", "Decrypting file size ===" + size);

        byte[] bytes = new byte[size];

        try {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
            try {
                buf.read(bytes, 0, bytes.length);
                buf.close();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        return bytes;
    }

}
