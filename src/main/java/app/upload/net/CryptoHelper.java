/*
 * Encrypts a text batch with AES-GCM under a key from the app's string resources and wraps the
 * result in a Runnable that POSTs it to the configured upload URL. getInstance builds one helper
 * lazily, so both settings are read once per process. buildUploadTask encrypts on the caller's
 * thread, so a cipher failure is thrown there. The network work happens only when the returned
 * task is run, on whatever thread runs it.
 */
package app.upload.net;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.cocos.game.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密上报数据，并生成上传任务。地址与密钥来自应用设置 (upload_url, upload_key)。
 * 上传内容: Base64(12字节IV + AES/GCM密文)。
 */
public class CryptoHelper {
    private static final String TAG = "CryptoHelper";
    /**
     * Only read and written inside the synchronized getInstance, so two threads cannot create two
     * helpers.
     */
    private static CryptoHelper instance = null;

    private final String uploadUrl;
    private final SecretKeySpec key;
    /**
     * One generator serves every batch, so each call to buildUploadTask draws a fresh IV from it.
     */
    private final SecureRandom random = new SecureRandom();

    private CryptoHelper(Context context) {
        uploadUrl = context.getString(R.string.upload_url);
        // The key is the UTF-8 bytes of upload_key, so that string must encode to 16, 24 or 32
        // bytes. Any other length makes cipher.init throw, and buildUploadTask then raises
        // IllegalStateException.
        key = new SecretKeySpec(context.getString(R.string.upload_key).getBytes(StandardCharsets.UTF_8), "AES");
    }

    public static synchronized CryptoHelper getInstance(Context context) {
        if (instance == null)
            instance = new CryptoHelper(context.getApplicationContext());
        return instance;
    }

    /**
     * The batch is encrypted now and posted when the task runs. A failed POST is logged and the
     * batch dropped.
     */
    public Runnable buildUploadTask(String batch) {
        final String body;
        try {
            // A new random 12-byte IV is used for each batch, because GCM must not reuse an IV
            // under the same key. It is sent in clear ahead of the ciphertext.
            byte[] iv = new byte[12];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            // With a 128-bit tag, doFinal returns the plaintext plus 16 bytes. For example, a
            // 100-byte batch gives 116 bytes, 128 with the IV, and 172 Base64 characters.
            byte[] sealed = cipher.doFinal(batch.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            // NO_WRAP keeps the Base64 text on one line with no line breaks inside the body.
            body = Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        // The task captures body and uploadUrl, so each run posts the same ciphertext, and running
        // it twice posts twice.
        return new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(uploadUrl).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(10000);
                    // A connect or read timeout raises an IOException, which lands in the catch
                    // below.
                    conn.setReadTimeout(10000);
                    conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                    try (OutputStream os = conn.getOutputStream()) {
                        os.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                    // Reading the response code waits for the server's answer. Only 200 counts as
                    // success, and any other code is logged once with no retry.
                    int code = conn.getResponseCode();
                    conn.disconnect();
                    if (code != HttpURLConnection.HTTP_OK)
                        Log.e(TAG, "upload failed: HTTP " + code);
                } catch (IOException e) {
                    Log.e(TAG, "upload failed: " + e);
                }
            }
        };
    }
}
