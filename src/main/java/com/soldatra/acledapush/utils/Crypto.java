package com.soldatra.acledapush.utils;

import android.content.Context;
import android.util.Base64;

import com.soldatra.acledapush.R;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;

import javax.crypto.Cipher;

/**
 * Request and response protection with the server's certificate (res/raw/axiomprotect): fields are
 * encrypted for the server alone, and its answers carry its signature.
 */
public class Crypto {
    private final PublicKey serverKey;

    public Crypto(Context context) throws Exception {
        try (InputStream in = context.getResources().openRawResource(R.raw.axiomprotect)) {
            serverKey = CertificateFactory.getInstance("X.509").generateCertificate(in).getPublicKey();
        }
    }

    public String Encrypt4Server(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, serverKey);
        return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    /**
     * The server recomputes this over the fields it decrypted, joined in the same order.
     */
    public String HashToCheckIntegrity(String text) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(hash, Base64.NO_WRAP);
    }

    public boolean ServerVerify(String data, String sign) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(serverKey);
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.decode(sign, Base64.NO_WRAP));
        } catch (Exception e) {
            return false;
        }
    }
}
