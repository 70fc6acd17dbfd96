/*
 * Stand-in for the Ruanko services' DES helper, which the project does not have: real DES
 * (javax.crypto), keyed by "des_key" of the client's settings file (koala.properties), with the
 * cipher text in Base64. The stand-in server decrypts and encrypts with this same class.
 */
package com.ruanko;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class MyDes {

    public static String encrypt(String text) throws Exception {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(String text) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = MyDes.class.getResourceAsStream("/koala.properties")) {
            properties.load(in);
        }
        DESKeySpec spec = new DESKeySpec(properties.getProperty("des_key").getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(spec));
        return cipher;
    }
}
