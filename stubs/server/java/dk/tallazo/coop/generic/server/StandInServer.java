package dk.tallazo.coop.generic.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the app's back-end: a small HTTP server on 127.0.0.1 that answers every call the app
 * makes, computed from the JSON data in stubs/server/resources/standin and from the request. Tests
 * and the launcher start it once per JVM on the port of the app's URL strings ({@link #startFor}),
 * stop it to see the back-end down, restart it with fresh state and read the push registrations it
 * keeps ({@link #pushDevices}). Robolectric loads test code in class loaders of its own, so these
 * static methods hand over to the copy in the system class loader: one server per JVM, which
 * Robolectric does not instrument.
 */
public class StandInServer {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static final SecureRandom RANDOM = new SecureRandom();

    private static StandInServer sServer;

    private static Clock sClock = Clock.system(ZoneId.of("Europe/Copenhagen"));

    /** The server's own address, e.g. "http://127.0.0.1:18742", for the links it hands out. */
    final String mBase;

    final Shop mShop;

    final Members mMembers;

    private final HttpServer mHttp;

    private final ExecutorService mExecutor;

    private StandInServer(int port) throws IOException {
        mBase = "http://127.0.0.1:" + port;
        mShop = new Shop(this);
        mMembers = new Members(this);
        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stand-in");
            thread.setDaemon(true);
            return thread;
        });
        mHttp.setExecutor(mExecutor);
        mHttp.createContext("/", this::handle);
        mHttp.start();
    }

    /** Runs the server alone: {@code java ... StandInServer 18742}. */
    public static void main(String[] args) {
        start(Integer.parseInt(args[0]));
        System.out.println("Stand-in back-end on http://127.0.0.1:" + args[0]);
    }

    /** Starts the server on the port of one of the app's URL strings. */
    public static void startFor(String appUrl) {
        start(URI.create(appUrl).getPort());
    }

    /** Starts the server with the state of its data files; does nothing when it runs already. */
    public static synchronized void start(int port) {
        Class<?> copy = systemCopy();
        if (copy != null) {
            call(copy, "start", new Class<?>[] {int.class}, port);
        } else if (sServer == null) {
            try {
                sServer = new StandInServer(port);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** Stops the server; the app's calls then fail to connect. */
    public static synchronized void stop() {
        Class<?> copy = systemCopy();
        if (copy != null) {
            call(copy, "stop", new Class<?>[0]);
        } else if (sServer != null) {
            sServer.mHttp.stop(0);
            sServer.mExecutor.shutdownNow();
            sServer = null;
        }
    }

    /** Stops and starts the server, which forgets tokens, gained points and push registrations. */
    public static void restart(int port) {
        stop();
        start(port);
    }

    /** Sets the clock for "now": opening hours, offer weeks, the daily gain-points chance. */
    public static synchronized void setClock(Clock clock) {
        Class<?> copy = systemCopy();
        if (copy != null) {
            call(copy, "setClock", new Class<?>[] {Clock.class}, clock);
        } else {
            sClock = clock;
        }
    }

    /** Replaces the recipes of the data with a JSON array in recipes.json's form, until a restart. */
    public static synchronized void setRecipes(String json) {
        Class<?> copy = systemCopy();
        if (copy != null) {
            call(copy, "setRecipes", new Class<?>[] {String.class}, json);
        } else if (sServer != null) {
            sServer.mShop.mRecipes = JsonParser.parseString(json).getAsJsonArray();
        }
    }

    /**
     * The devices registered on the push server by their clientToken.deviceID: "deviceToken",
     * "userEmail" when given, and "alert.&lt;alertId&gt;" = "1" or "0" for each subscription.
     */
    @SuppressWarnings("unchecked")
    public static synchronized Map<String, Map<String, String>> pushDevices() {
        Class<?> copy = systemCopy();
        if (copy != null) {
            return (Map<String, Map<String, String>>) call(copy, "pushDevices", new Class<?>[0]);
        }
        Map<String, Map<String, String>> devices = new HashMap<>();
        if (sServer != null) {
            sServer.mMembers.mPush.forEach((id, device) -> devices.put(id, new HashMap<>(device)));
        }
        return devices;
    }

    /** This class as the system class loader has it, or null when this is that class. */
    private static Class<?> systemCopy() {
        try {
            Class<?> copy = Class.forName(StandInServer.class.getName(), true, ClassLoader.getSystemClassLoader());
            return copy == StandInServer.class ? null : copy;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static Object call(Class<?> copy, String name, Class<?>[] types, Object... args) {
        try {
            return copy.getMethod(name, types).invoke(null, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String[] seg = ex.getRequestURI().getPath().split("/");
            String head = seg.length > 1 ? seg[1] : "";
            if (head.equals("member") || head.equals("mpx") || head.equals("oauth") || head.equals("register")) {
                mMembers.handle(ex, head, seg);
            } else {
                mShop.handle(ex, head, seg);
            }
        } catch (Failure e) {
            send(ex, e.mCode, "text/plain; charset=utf-8", e.getMessage().getBytes(UTF_8));
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            send(ex, 400, "text/plain; charset=utf-8", ("Bad request: " + e).getBytes(UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", e.toString().getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    /** An HTTP error answer. */
    static class Failure extends RuntimeException {
        final int mCode;

        Failure(int code, String message) {
            super(message);
            mCode = code;
        }
    }

    ZonedDateTime now() {
        return ZonedDateTime.now(sClock);
    }

    static JsonElement load(String name) {
        try (InputStreamReader in = new InputStreamReader(
                StandInServer.class.getResourceAsStream("/standin/" + name), UTF_8)) {
            return JsonParser.parseReader(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The query and form parameters of a request. */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        decode(ex.getRequestURI().getRawQuery(), UTF_8, params);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            Charset charset = type.contains("ISO-8859-1") ? ISO_8859_1 : UTF_8;
            decode(new String(ex.getRequestBody().readAllBytes(), ISO_8859_1), charset, params);
        }
        return params;
    }

    private static void decode(String form, Charset charset, Map<String, String> params) {
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int i = pair.indexOf('=');
                params.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), charset),
                        i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), charset));
            }
        }
    }

    /** A parameter of the request's "Authorization: OAuth ..." header; the signature is not checked. */
    static String oauth(HttpExchange ex, String name) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        Matcher m = header == null ? null : Pattern.compile("[ ,]" + name + "=\"([^\"]*)\"").matcher(header);
        return m != null && m.find() ? URLDecoder.decode(m.group(1), UTF_8) : null;
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    static void json(HttpExchange ex, JsonElement body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(body).getBytes(UTF_8));
    }

    static void html(HttpExchange ex, String title, String body) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>").getBytes(UTF_8));
    }

    static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
    }

    static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /** The "Status"-then-"Data" reply of the member and offer calls. */
    static JsonObject base(JsonElement data) {
        JsonObject status = new JsonObject();
        status.addProperty("Code", 200);
        status.addProperty("Message", "");
        JsonObject reply = new JsonObject();
        reply.add("Status", status);
        reply.add("Data", data);
        return reply;
    }

    /** The "Response"/"HasErrors" reply of the recipe and store calls. */
    static JsonObject legacy(JsonElement response) {
        JsonObject reply = new JsonObject();
        reply.add("Response", response);
        reply.addProperty("HasErrors", false);
        reply.add("Errors", new JsonArray());
        return reply;
    }

    /** The reply of the banner and push calls. */
    static JsonObject mpx(int code, JsonElement response) {
        JsonObject reply = new JsonObject();
        reply.addProperty("valid", code != 403);
        reply.addProperty("statusCode", code);
        reply.add("response", response);
        return reply;
    }

    /** A copy of a data object with only its capitalised keys, which are the wire's. */
    static JsonObject wire(JsonObject data) {
        JsonObject copy = new JsonObject();
        data.entrySet().stream().filter(e -> Character.isUpperCase(e.getKey().charAt(0)))
                .forEach(e -> copy.add(e.getKey(), e.getValue().deepCopy()));
        return copy;
    }

    static String date(ZonedDateTime time) {
        return "/Date(" + time.toInstant().toEpochMilli() + ")/";
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String randomToken() {
        return new BigInteger(80, RANDOM).toString(16);
    }
}
