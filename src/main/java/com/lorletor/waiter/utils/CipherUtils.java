/*
 * Hashes a string to a 32-character lowercase hex MD5 digest after placing it between a fixed
 * leading and a fixed trailing salt.
 */
package com.lorletor.waiter.utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CipherUtils {

    public static String encrypt(String string) {
        byte[] digest = new byte[0];

        // String.valueOf on a char array yields its characters as text, so the input sits between
        // the two salt strings.
        String str = String.valueOf(getStartSalt()) + string + String.valueOf(getEndSalt());
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            // getBytes uses the platform default charset, so non-ASCII input is hashed as that
            // charset's bytes.
            md.update(str.getBytes());
            digest = md.digest();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // Signum 1 reads the digest as unsigned; if MD5 were unavailable the digest stays empty,
        // the value is 0 and the result is 32 zeros.
        BigInteger bigInt = new BigInteger(1,digest);
        StringBuilder hashText = new StringBuilder(bigInt.toString(16));
        // Zero-pad to the full 32 hex chars.
        while(hashText.length() < 32 ){
            hashText.insert(0, "0");
        }

        return hashText.toString();
    }

    private static char[] getStartSalt(){
        char salt[] = "START_SALT_PLACEHOLDER".toCharArray();
        return salt;
    }

    private static char[] getEndSalt(){
        char salt[] = "END_SALT_PLACEHOLDER".toCharArray();
        return salt;
    }
}
