/*
 * Turns an auth key of the form "left.right" into a PaymentsAndServicesInfo. The right part is
 * Base64 RSA ciphertext, decrypted with the embedded PKCS#8 private key. Its plaintext, plus
 * pieces of the device id, forms the AES key that decrypts the left part into JSON. Gson then maps
 * that JSON onto the result. Each crypto failure returns null instead of throwing, so callers must
 * check for null.
 */
package com.lorletor.waiter.crypto;

import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.lorletor.waiter.utils.LogManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

    private final static String TAG = "CryptoUtils";
    private static final String SEPARATOR = ".";
    private static final String PRIVATE_KEY_PKCS1 = "YOUR_PKCS1_PRIVATE_KEY";
    private static final String PRIVATE_KEY_PKCS8 = "YOUR_PKCS8_PRIVATE_KEY";

    /**
     * deviceId must have at least five characters, or the substring calls that build the AES key
     * throw.
     */
    public static PaymentsAndServicesInfo decodeAuthKey(String authKey, String deviceId) {
        String leftPart;
        String rightPart;
        String aesKey;
        PrivateKey privateKey;

        LogManager.print(TAG, "authKey -> " + authKey);
        LogManager.print(TAG, "deviceId -> " + deviceId);

        if (TextUtils.isEmpty(authKey)) {
            return null;
        }

        // The key is split at the first dot only, so "abc.def" gives left "abc" and right "def". A
        // key with no dot returns null.
        int pointIndex = authKey.indexOf(SEPARATOR);
        if (pointIndex == -1) {
            return null;
        }
        leftPart = authKey.substring(0, pointIndex);
        rightPart = authKey.substring(pointIndex + 1);

        LogManager.print(TAG, "leftPart -> " + leftPart);
        LogManager.print(TAG, "rightPart -> " + rightPart);

        privateKey = getPrivateKey();

        //decrypt right part
        String decryptedRightPart = decryptRSA(Base64.decode(rightPart, Base64.DEFAULT), privateKey);
        if (decryptedRightPart == null) {
            return null;
        }
        // AES key: decrypted right part plus the first five and the last four chars of the device id
        aesKey = decryptedRightPart + deviceId.substring(0, 5) + deviceId.substring(deviceId.length() - 4);


        //decrypt left part
        String decryptedJson = decryptAES(leftPart, aesKey);
        if (decryptedJson == null) {
            return null;
        }
        // Removes every character outside 0x00–0x7F before parsing, including any inside JSON
        // string values.
        decryptedJson = decryptedJson.replaceAll("[^\\x00-\\x7F]", "");
        LogManager.print(TAG, decryptedJson);

        return new Gson().fromJson(decryptedJson, PaymentsAndServicesInfo.class);
    }

    /**
     * Decrypts 256-byte blocks, the size of a 2048-bit RSA modulus, each with its own doFinal
     * call, and joins the plaintexts; 512 input bytes give two blocks. The bytes are read with the
     * platform default charset.
     */
    private static String decryptRSA(byte[] dataBytes, PrivateKey privateKey) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            final int keyByteSize = 2048 / 8;
            int blockSize = keyByteSize;

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            cipher.init(Cipher.DECRYPT_MODE, privateKey);

            for (int offSet = 0; offSet < dataBytes.length; offSet += blockSize) {
                // A trailing chunk shorter than 256 bytes is passed to doFinal at its own length.
                if ((dataBytes.length - offSet) < blockSize) {
                    blockSize = dataBytes.length - offSet;
                }
                byte[] decryptBytes = cipher.doFinal(dataBytes, offSet, blockSize);
                bout.write(decryptBytes);
            }
            return new String(bout.toByteArray());
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException | InvalidKeyException | IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only the first 32 characters become the key, so 32 ASCII characters give 256-bit AES. A
     * right part that decrypts to 23 characters gives 23 + 5 + 4 = 32. A shorter key makes
     * substring throw, and that exception is not caught here.
     */
    private static String decryptAES(String dataEncoded, String keyAES) {
        String localkeyAES = keyAES.substring(0, 32);
        LogManager.print(TAG, "Data -> " + dataEncoded);

        byte[] dataBytes = Base64.decode(dataEncoded.getBytes(), Base64.DEFAULT);
        try {
            // ECB mode uses no IV, so dataEncoded holds only ciphertext.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
            SecretKeySpec secretKeySpec = new SecretKeySpec(localkeyAES.getBytes(StandardCharsets.UTF_8), "AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            byte[] resultBytes = cipher.doFinal(dataBytes);
            String resultText = new String(resultBytes, StandardCharsets.UTF_8);
            return resultText;
        } catch (NoSuchAlgorithmException | BadPaddingException | InvalidKeyException | NoSuchPaddingException | IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Parses the Base64 PKCS#8 constant on every call. Returns null if the algorithm is missing or
     * the key spec is rejected.
     */
    private static PrivateKey getPrivateKey(){
        PrivateKey privateKey = null;
        PKCS8EncodedKeySpec spec =
                new PKCS8EncodedKeySpec(Base64.decode(PRIVATE_KEY_PKCS8.getBytes(), Base64.DEFAULT));
        KeyFactory kf;
        try {
            kf = KeyFactory.getInstance("RSA");
            privateKey = kf.generatePrivate(spec);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return privateKey;
    }
}
