/*
 * Stand-in for Google's sign-in token service and the Play Games management API (not reachable here).
 * issueToken gives an account on this device an access token for the device's local player (the
 * player the games stand-ins hold, one per application). start runs a small loopback HTTP server where
 * the playservices node of game.xml says (its management_url): POST <that path>/achievements/reset with
 * an access_token it issued clears that player's achievements; any other token is refused with 401.
 */
package com.telvinix.playservices.stub;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.games.Games;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telvinix.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.xpath.XPathFactory;

public final class PlayGamesServerStandIn {
    private static final String TAG = "PlayGamesServerStandIn";

    /** access token -> the application whose local player it acts for */
    private static final Map<String, WeakReference<Context>> sTokens = new ConcurrentHashMap<String, WeakReference<Context>>();
    private static HttpServer sServer;

    private PlayGamesServerStandIn() {
    }

    /** A new access token for the account; it acts for the local player of the context's application. */
    public static String issueToken(Context context, String accountName, String scope) {
        final String token = UUID.randomUUID().toString().replace("-", "");
        sTokens.put(token, new WeakReference<Context>(context.getApplicationContext()));
        Log.i(TAG, "Token issued to " + accountName + " for " + scope);
        return token;
    }

    /** Starts the server at the management_url of game.xml once per process; later calls do nothing. */
    public static synchronized void start(Context context) throws Exception {
        if (sServer != null) {
            return;
        }
        final String url = XPathFactory.newInstance().newXPath().evaluate("//playservices/@management_url",
                Utils.getAssetXmlFile("game.xml", context));
        if (url.isEmpty()) {
            return;
        }
        final URI uri = URI.create(url);
        try {
            sServer = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        } catch (BindException e) {
            Log.w(TAG, "Cannot listen at " + url + " (in use by another process?): " + e.getMessage());
            return;
        }
        sServer.createContext(uri.getPath() + "/achievements/reset", PlayGamesServerStandIn::reset);
        sServer.start();
        Log.d(TAG, "Listening at " + url);
    }

    private static void reset(HttpExchange ex) throws IOException {
        try {
            final String query = ex.getRequestURI().getRawQuery();
            final String token = query != null && query.startsWith("access_token=") ? query.substring(13) : "";
            final WeakReference<Context> app = sTokens.get(token);
            final Context context = app != null ? app.get() : null;
            if (context != null && ex.getRequestMethod().equals("POST")) {
                Games.Achievements.reset(context);
                send(ex, 200, "{\"kind\":\"gamesManagement#achievementResetAllResponse\",\"results\":[]}");
            } else {
                Log.w(TAG, "Reset refused: not a token this service issued");
                send(ex, 401, "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}");
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        final byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
