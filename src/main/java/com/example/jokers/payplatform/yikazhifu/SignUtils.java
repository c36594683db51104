/*
 * Turns a Base64 private key and some text into a one-line Base64 signature that the matching
 * public key verifies, as PayRulesTest checks.
 */
package com.example.jokers.payplatform.yikazhifu;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

public class SignUtils {

    /**
     * RSA签名(SHA1withRSA), 私钥为Base64的pkcs8格式, 返回一行Base64, 失败时返回null
     * */
    public static String sign(String content, String privateKey) {
        try {
            // Decoding with Base64.DEFAULT also accepts a key split over several lines.
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(keySpec));
            signature.update(content.getBytes(Charset.forName("UTF-8")));
            // NO_WRAP keeps the output on one line; DEFAULT would add a line break every 76
            // characters.
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
