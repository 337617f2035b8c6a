// Stand-in for the bank's PushConnectorV2 server, which can't be had here: a small HTTPS server on
// this machine that does the work the app's tasks ask of it. See README.md.
// Start it from the project's root: java stubs/server/pushconnector/PushConnectorV2.java [port]
package pushconnector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves form-encoded POSTs under /PushConnectorV2/ over HTTPS on localhost, with the key pair, QR
 * key and users.csv read from DIR, so it must be started from the project's root. IssueTransaction
 * makes a push for a user with a registered device and returns its data with the AES-encrypted QR
 * text. Every other endpoint RSA-decrypts its fields, checks a SHA-256 over them plus _authId, and
 * answers with JSON signed over result, message, code, timestamp and auth ID. Calls depend on
 * shared in-memory state, so order matters: ResendActivationCode issues a code that
 * ValidateRegistrationCode checks and ActivatePushAuthentication consumes within three minutes
 * while recording the device. UpdateTransactionStatus needs a transaction from IssueTransaction,
 * the same device ID and an answer within 60 seconds. Any thrown exception gives status 400 with
 * an empty body.
 */
public class PushConnectorV2 {
    static final String DIR = "stubs/server/";
    static final long CODE_VALIDITY_MS = 3 * 60 * 1000;
    static final int EXPIRY_SECONDS = 60;
    static final String CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private final HttpsServer server;
    private final PrintStream log;
    private final PrivateKey privateKey;
    private final Properties qrKey = new Properties();
    private final SecureRandom random = new SecureRandom();
    /** user ID to {phone, e-mail}, from users.csv */
    private final Map<String, String[]> users = new HashMap<>();
    /** user ID to {code, issued at} */
    private final Map<String, String[]> codes = new HashMap<>();
    /** user ID to {device ID, push token} */
    private final Map<String, String[]> devices = new HashMap<>();
    /** transaction ID to {user ID, issued at, status} */
    private final Map<String, String[]> transactions = new HashMap<>();

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8443, System.out);
    }

    public static PushConnectorV2 start(int port, PrintStream log) throws Exception {
        return new PushConnectorV2(port, log);
    }

    private PushConnectorV2(int port, PrintStream log) throws Exception {
        this.log = log;
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR + "pushconnector.p12")) {
            keyStore.load(in, password);
        }
        privateKey = (PrivateKey) keyStore.getKey("server", password);
        try (InputStream in = new FileInputStream(DIR + "qr-key.properties")) {
            qrKey.load(in);
        }
        for (String line : Files.readAllLines(Paths.get(DIR + "users.csv"))) {
            String[] row = line.split(",");
            if (!line.startsWith("#") && row.length == 3) {
                users.put(row[0], new String[]{row[1], row[2]});
            }
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/PushConnectorV2/", this::handle);
        server.start();
        log.println("PushConnectorV2 stand-in listening on https://localhost:" + port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String endpoint = exchange.getRequestURI().getPath().substring("/PushConnectorV2/".length());
        String response;
        int status = 200;
        try {
            if (endpoint.equals("IssueTransaction")) {
                Map<String, String> data = issue(form.get("userid"), form.getOrDefault("action", "L"), form.get("message"),
                        form.getOrDefault("location", "Unknown"), form.getOrDefault("ip", exchange.getRemoteAddress().getAddress().getHostAddress()));
                response = data == null ? "{\"error\":\"no device is registered for this user\"}"
                        : "{\"fcm\":" + json(data) + ",\"qr\":" + quote(qr(data)) + "}";
            } else {
                response = answer(endpoint, form);
            }
        } catch (Exception e) {
            log.println(endpoint + ": " + e);
            response = "";
            status = 400;
        }
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Decrypts the request's fields, checks its integrity value over them, joined in the order the
     * app joins them, and answers signed.
     */
    private synchronized String answer(String endpoint, Map<String, String> form) throws Exception {
        String[] fields;
        switch (endpoint) {
            case "GetUserBy": fields = new String[]{"userid", "devicePayload", "phoneNo", "email"}; break;
            case "ResendActivationCode": fields = new String[]{"userid", "category", "subcategory", "type"}; break;
            case "ValidateRegistrationCode": fields = new String[]{"userid", "regCode", "deviceid", "tokenType"}; break;
            case "ActivatePushAuthentication": fields = new String[]{"userid", "regCode", "devicePayload", "_devicetoken"}; break;
            case "ResetUser": fields = new String[]{"userid", "type"}; break;
            case "UpdateTransactionStatus": fields = new String[]{"transactionId", "devicepayload"}; break;
            default: throw new IllegalArgumentException("unknown endpoint");
        }
        Map<String, String> in = new HashMap<>();
        StringBuilder joined = new StringBuilder();
        for (String field : fields) {
            // ResetUser sends its type as it is
            String value = endpoint.equals("ResetUser") && field.equals("type") ? form.get(field) : decrypt(form.get(field));
            in.put(field, value);
            joined.append(value);
        }
        String authId = decrypt(form.get("_authId"));
        joined.append(authId);
        if (!hash(joined.toString()).equals(form.get("_in"))) {
            return signed("failed", "Integrity check failed.", "-1", authId);
        }
        String userId = in.get("userid");
        String[] user = userId == null ? null : users.get(userId);
        if (userId != null && user == null) {
            return signed("failed", "User ID " + userId + " is not found.", "-1", authId);
        }
        switch (endpoint) {
            case "GetUserBy":
                if (!user[0].equals(in.get("phoneNo"))) {
                    return signed("success", "Phone number does not match.", "-1299", authId);
                }
                if (!user[1].equalsIgnoreCase(in.get("email"))) {
                    return signed("success", "E-mail does not match.", "-1300", authId);
                }
                return signed("success", "User found.", "0", authId);
            case "ResendActivationCode":
                StringBuilder code = new StringBuilder();
                for (int i = 0; i < 8; i++) {
                    code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
                }
                codes.put(userId, new String[]{code.toString(), String.valueOf(System.currentTimeMillis())});
                String to = in.get("type").equals("1") ? "SMS to " + user[0]
                        : in.get("type").equals("4") ? "e-mail to " + user[1] : "SMS to " + user[0] + " and e-mail to " + user[1];
                log.println("Registration code for " + userId + " by " + to + ": " + code);
                return signed("success", "Registration code sent.", "0", authId);
            case "ValidateRegistrationCode":
                String invalid = checkCode(userId, in.get("regCode"));
                return invalid != null ? signed("failed", invalid, "-2", authId)
                        : signed("success", "Registration code is valid.", "0", authId);
            case "ActivatePushAuthentication":
                String refused = checkCode(userId, in.get("regCode"));
                if (refused != null) {
                    return signed("failed", refused, "-2", authId);
                }
                codes.remove(userId);
                devices.put(userId, new String[]{jsonValue(in.get("devicePayload"), "_deviceId"), in.get("_devicetoken")});
                log.println("Push activated for " + userId + " on device " + devices.get(userId)[0] + " with token " + devices.get(userId)[1]);
                return signed("success", "Push authentication is activated.", "0", authId);
            case "ResetUser":
                devices.remove(userId);
                log.println("Device registration removed for " + userId);
                return signed("success", "User is de-registered.", "0", authId);
            default:
                String[] tx = transactions.get(in.get("transactionId"));
                if (tx == null) {
                    return signed("failed", "Invalid transaction.", "-3", authId);
                }
                String[] device = devices.get(tx[0]);
                if (device == null || !java.util.Objects.equals(device[0], jsonValue(in.get("devicepayload"), "_deviceid"))) {
                    return signed("failed", "Request from invalid device.", "-4", authId);
                }
                if (System.currentTimeMillis() > Long.parseLong(tx[1]) + EXPIRY_SECONDS * 1000L) {
                    return signed("failed", "Transaction has expired.", "-5", authId);
                }
                tx[2] = jsonValue(in.get("devicepayload"), "transactionResponse");
                log.println("Transaction " + in.get("transactionId") + " of " + tx[0] + " answered " + tx[2]);
                return signed("success", "Transaction status is updated.", "0", authId);
        }
    }

    private String checkCode(String userId, String code) {
        String[] issued = codes.get(userId);
        if (issued == null || !issued[0].equals(code)) {
            return "Invalid registration code.";
        }
        if (System.currentTimeMillis() - Long.parseLong(issued[1]) > CODE_VALIDITY_MS) {
            return "Registration code has expired.";
        }
        return null;
    }

    /**
     * Issues a sign-in (action L) or transaction (T) push for a user whose device is registered:
     * the data map that FCM would deliver, or null when the user has no device.
     */
    public synchronized Map<String, String> issue(String userId, String action, String message, String location, String ip) {
        if (userId == null || !devices.containsKey(userId)) {
            return null;
        }
        String txId = String.valueOf(100000000 + random.nextInt(900000000));
        long now = System.currentTimeMillis();
        transactions.put(txId, new String[]{userId, String.valueOf(now), null});
        Map<String, String> data = new LinkedHashMap<>();
        data.put("userid", userId);
        data.put("pushTxId", txId);
        data.put("Action", action);
        data.put("Title", action.equals("L") ? "Sign-in request" : "Transaction request");
        data.put("Message", message != null ? message : data.get("Title"));
        data.put("IP", ip);
        data.put("Location", location);
        data.put("Date", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(now)));
        data.put("Expiry Time", EXPIRY_SECONDS + "Seconds");
        log.println("Push " + txId + " for " + userId + " to token " + devices.get(userId)[1] + ": " + json(data));
        return data;
    }

    /**
     * The QR code's text for an issued push: its fields as JSON, encrypted with the app's AES key.
     */
    public String qr(Map<String, String> data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(qrKey.getProperty("key").getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(qrKey.getProperty("iv").getBytes(StandardCharsets.UTF_8)));
        return Base64.getEncoder().encodeToString(cipher.doFinal(json(data).getBytes(StandardCharsets.UTF_8)));
    }

    private String decrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    private static String hash(String text) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private String signed(String result, String message, String resultCode, String authId) throws Exception {
        String ts = String.valueOf(System.currentTimeMillis());
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(privateKey);
        signature.update((result + message + resultCode + ts + authId).getBytes(StandardCharsets.UTF_8));
        Map<String, String> out = new LinkedHashMap<>();
        out.put("result", result);
        out.put("message", message);
        out.put("resultCode", resultCode);
        out.put("_ts", ts);
        out.put("_sign", Base64.getEncoder().encodeToString(signature.sign()));
        return json(out);
    }

    private static String jsonValue(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String json(Map<String, String> map) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, String> e : map.entrySet()) {
            sb.append(sb.length() > 1 ? "," : "").append(quote(e.getKey())).append(':').append(quote(e.getValue()));
        }
        return sb.append('}').toString();
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
