// Stand-in for the game's server (it can't be had here): an HTTPS server on this machine that answers
// the paths the SDK calls. It holds only what whoever starts it gives it (bundles, a balance, a user)
// and the sessions it issues for that user; every path needs one of those sessions.
package gameserver;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServer extends Dispatcher {

    private final MockWebServer server = new MockWebServer();
    private final Set<String> sessions = Collections.synchronizedSet(new HashSet<String>());
    private final JSONArray bundles;
    private final int balance;
    private final String currency;
    private final long userId;
    private final String storeUserId;
    private HandshakeCertificates clientCertificates;

    /**
     * @param bundles the bank's bundles, each with sku, usdPrice, currency and value
     */
    public GameServer(JSONArray bundles, int balance, String currency, long userId, String storeUserId) {
        this.bundles = bundles;
        this.balance = balance;
        this.currency = currency;
        this.userId = userId;
        this.storeUserId = storeUserId;
    }

    /** Starts on port (0: a free one), with a certificate of its own for localhost. */
    public void start(int port) throws IOException {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        clientCertificates = new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build();
        server.setDispatcher(this);
        server.start(port);
    }

    /** The host, port included, for lcd.json's "host". */
    public String getHost() {
        return "localhost:" + server.getPort();
    }

    /** Lets HTTPS connections of this process trust the server's certificate. */
    public void trustInThisProcess() {
        HttpsURLConnection.setDefaultSSLSocketFactory(clientCertificates.sslSocketFactory());
    }

    /** Issues a session (its access token) for the user. */
    public String issueSession() {
        String token = UUID.randomUUID().toString();
        sessions.add(token);
        return token;
    }

    /** The next request received, or null after the given seconds. */
    public RecordedRequest takeRequest(long seconds) throws InterruptedException {
        return server.takeRequest(seconds, TimeUnit.SECONDS);
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        try {
            String[] path = request.getRequestUrl().encodedPath().split("/");
            String authorization = request.getHeader("Authorization");
            if (authorization == null || !sessions.contains(authorization.replaceFirst("^Bearer ", ""))) {
                return reply(401, new JSONObject().put("message", "Invalid access token"));
            }
            String method = request.getMethod();
            if (method.equals("GET") && path.length == 2 && path[1].equals("session")) {
                return reply(200, session());
            } else if (method.equals("POST") && path.length == 4 && path[1].equals("analytics")) {
                return reply(200, new JSONObject());
            } else if (method.equals("GET") && path.length == 3 && path[1].equals("bank") && path[2].equals("inventory")) {
                return reply(200, new JSONObject().put("items", bundles));
            } else if (method.equals("GET") && path.length == 3 && path[1].equals("bank") && path[2].equals("balance")) {
                return reply(200, new JSONObject().put("balance", balance).put("currency", currency));
            } else if (method.equals("GET") && path.length == 5 && path[1].equals("user")
                    && (path[2].equals("delink") || path[2].equals("undelink"))) {
                return reply(200, session().put("newUserId", userId).put("oldUserId", Long.parseLong(path[3])));
            }
            return reply(404, new JSONObject().put("message", "Not found: " + method + " " + request.getPath()));
        } catch (JSONException | NumberFormatException e) {
            return new MockResponse().setResponseCode(400).setBody(String.valueOf(e.getMessage()));
        }
    }

    private JSONObject session() throws JSONException {
        long now = System.currentTimeMillis() / 1000;
        return new JSONObject()
                .put("accessToken", issueSession())
                .put("accessTokenIat", now)
                .put("accessTokenExp", now + 3600)
                .put("userId", userId)
                .put("developer", false)
                .put("storeType", "GOOGLE")
                .put("storeUserId", storeUserId)
                .put("newSession", false);
    }

    private static MockResponse reply(int status, JSONObject body) {
        return new MockResponse().setResponseCode(status)
                .setHeader("Content-Type", "application/json").setBody(body.toString());
    }
}
