/*
 * Decrypts Base64 text with a cipher whose transformation, key and IV are all read from string
 * resources on each call. Separately, it reports whether the device has a connected network. The
 * instance keeps only the Context, which it needs for those resources.
 */
package com.soldatra.acledapush.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.soldatra.acledapush.R;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the QR codes that the server encrypts with the app's AES key.
 */
public class AESUtil {
    private final Context context;

    public AESUtil(Context context) {
        this.context = context;
    }

    public String decrypt(String text) throws Exception {
        // The key and IV are the UTF-8 bytes of their resource strings, so those byte lengths must
        // suit AES. Wrong key bytes, bad padding or invalid Base64 input make decrypt throw.
        Cipher cipher = Cipher.getInstance(context.getString(R.string.aes));
        cipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(context.getString(R.string.key).getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(context.getString(R.string.iv).getBytes(StandardCharsets.UTF_8)));
        return new String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No ConnectivityManager and no active network both count as offline. LoginTest reaches
        // the offline case by setting the active network to null.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
