// Stand-in for the analytics collector (the maker's upload server): listens on this machine at the
// app's upload_url, decrypts each upload with the app's upload_key (both read from the app's
// settings, src/main/res/values/strings.xml), prints its events and answers 200.
package collector;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Collector {
    public static void main(String[] args) throws IOException {
        String settings = new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")), StandardCharsets.UTF_8);
        URI url = URI.create(setting(settings, "upload_url"));
        String key = setting(settings, "upload_key");
        HttpServer server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext(url.getPath(), exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                print(decrypt(body, key));
                exchange.sendResponseHeaders(200, -1);
            } catch (Exception e) {
                System.out.println("bad upload: " + e);
                exchange.sendResponseHeaders(400, -1);
            }
            exchange.close();
        });
        server.start();
        System.out.println("collector listening at " + url);
    }

    private static String setting(String settings, String name) {
        Matcher m = Pattern.compile("<string name=\"" + name + "\">([^<]*)</string>").matcher(settings);
        if (!m.find())
            throw new IllegalStateException("no setting " + name);
        return m.group(1);
    }

    /** Base64(12-byte IV + AES/GCM ciphertext) back to the uploaded text. */
    public static String decrypt(String body, String key) throws Exception {
        byte[] data = Base64.getDecoder().decode(body.trim());
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new GCMParameterSpec(128, data, 0, 12));
        return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
    }

    private static void print(String batch) {
        try {
            JSONArray events = new JSONArray(batch);
            System.out.println("upload: " + events.length() + " events");
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                System.out.println("  " + event.optString("event") + " (userId " + event.optString("userId") + ") "
                        + event.optJSONObject("properties"));
            }
        } catch (JSONException e) {
            System.out.println("upload: " + batch);
        }
    }
}
