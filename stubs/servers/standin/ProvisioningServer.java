package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Plain stand-in for the provider's provisioning (sign-in and account) server, which can't be had
 * here: a small HTTP server on this machine answering POST /provisioning from account.json. A
 * wrong username or password gets error code "1000"; the right ones get the account's servers
 * and its deactivation date, which has passed: the account has expired, always.
 */
public class ProvisioningServer implements Closeable {

    private final HttpServer server;

    public ProvisioningServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/provisioning", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] answer;
                try {
                    answer = answer(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)))
                            .toString().getBytes(StandardCharsets.UTF_8);
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, answer.length);
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(answer);
                }
            }
        });
        server.start();
    }

    /**
     * This machine's address and port, as the app's domain name setting takes it.
     */
    public String address() {
        return server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public static JSONObject account() throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/servers/account.json")), StandardCharsets.UTF_8));
    }

    private static JSONObject answer(Map<String, String> form) throws IOException, JSONException {
        JSONObject account = account();
        JSONObject answer = new JSONObject();
        if (account.getString("username").equals(form.get("username")) && account.getString("password").equals(form.get("password"))) {
            answer.put("errorCode", "0");
            answer.put("deactivationDate", account.getString("deactivationDate"));
            answer.put("servers", account.getJSONArray("servers"));
        } else {
            answer.put("errorCode", "1000");
        }
        return answer;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2)
                form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
        }
        return form;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
