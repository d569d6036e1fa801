/*
 * STAND-IN: the payment gateway is a billing service that can't be had here. This small HTTP
 * server on 127.0.0.1 plays only its saved-card lookup (TransactionType=SOPCard), answering from
 * the cards its caller registers by Token. It is not the gateway and takes no payments.
 */
package gateway.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class GatewayStub {
    private final HttpServer server;
    private final String password;
    private final Map<String, String[]> cards = new HashMap<>();

    /** A lookup on 127.0.0.1:port (0 takes a free one) whose HashValue is keyed by password. */
    public GatewayStub(int port, String password) throws IOException {
        this.password = password;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Registers a saved card: its masked number, expiry (YYYYMM), holder and type (V or M). */
    public void addCard(String token, String cardNoMask, String cardExp, String cardHolder, String cardType) {
        cards.put(token, new String[]{cardNoMask, cardExp, cardHolder, cardType});
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/payment";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] field = pair.split("=", 2);
            query.put(decode(field[0]), field.length > 1 ? decode(field[1]) : "");
        }
        String[] card = cards.get(query.get("Token"));
        String expectedHash = sha256(password + query.get("ServiceID") + query.get("CustEmail")
                + query.get("CustPhone") + query.get("Token") + query.get("DateTime"));
        String body;
        if ("SOPCard".equals(query.get("TransactionType")) && card != null && expectedHash.equals(query.get("HashValue"))) {
            body = "{\"ErrStatus\":\"0\",\"CardNoMask\":\"" + card[0] + "\",\"CardExp\":\"" + card[1]
                    + "\",\"CardHolder\":\"" + card[2] + "\",\"CardType\":\"" + card[3] + "\"}";
        } else {
            body = "{\"ErrStatus\":\"1\",\"ErrDesc\":\"Card not found\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
