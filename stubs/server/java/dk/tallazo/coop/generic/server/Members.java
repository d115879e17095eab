package dk.tallazo.coop.generic.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static dk.tallazo.coop.generic.server.StandInServer.base;
import static dk.tallazo.coop.generic.server.StandInServer.date;
import static dk.tallazo.coop.generic.server.StandInServer.esc;
import static dk.tallazo.coop.generic.server.StandInServer.html;
import static dk.tallazo.coop.generic.server.StandInServer.json;
import static dk.tallazo.coop.generic.server.StandInServer.oauth;
import static dk.tallazo.coop.generic.server.StandInServer.params;
import static dk.tallazo.coop.generic.server.StandInServer.randomToken;
import static dk.tallazo.coop.generic.server.StandInServer.redirect;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * The stand-in's member part: OAuth 1.0a login, registration, member info, purchase history, the
 * daily gain-points chance and the push server.
 */
class Members {

    /** Yearly purchases from which each rank starts. */
    private static final double[] RANKS = {0, 3000, 8000, 15000};

    private static final String MPX_SECRET = "MPX_SECRET_PLACEHOLDER";

    /** Device id to its registration: "deviceToken", "userEmail", "alert.&lt;id&gt;". */
    final Map<String, Map<String, String>> mPush = new ConcurrentHashMap<>();

    private final StandInServer mServer;

    private final JsonArray mMembers = StandInServer.load("members.json").getAsJsonArray();

    private final Map<String, JsonObject> mAccessTokens = new ConcurrentHashMap<>();

    /** Request token to {callback, verifier, member number}. */
    private final Map<String, String[]> mRequestTokens = new ConcurrentHashMap<>();

    private final Map<Long, LocalDate> mGainDays = new ConcurrentHashMap<>();

    private final Map<Long, Integer> mGained = new ConcurrentHashMap<>();

    private record Purchase(ZonedDateTime date, String place, String chain, double amount, double points) {
    }

    Members(StandInServer server) {
        mServer = server;
        for (JsonElement e : mMembers) {
            if (e.getAsJsonObject().has("token")) {
                mAccessTokens.put(e.getAsJsonObject().get("token").getAsString(), e.getAsJsonObject());
            }
        }
    }

    void handle(HttpExchange ex, String head, String[] seg) throws IOException {
        switch (head + "/" + (seg.length > 2 ? seg[2] : "")) {
            case "member/info" -> json(ex, base(info(member(ex))));
            case "member/history" -> json(ex, base(history(member(ex))));
            case "member/gainpoints" -> {
                JsonObject data = new JsonObject();
                data.addProperty("Status", gain(member(ex).get("number").getAsLong()) ? "Ok" : "AlleredeTildelt");
                json(ex, base(data));
            }
            case "mpx/" -> push(ex);
            case "oauth/request_token" -> requestToken(ex);
            case "oauth/authorize" -> authorize(ex);
            case "oauth/access_token" -> accessToken(ex);
            case "register/" -> register(ex);
            default -> throw new StandInServer.Failure(404, "Not found");
        }
    }

    /** The member whose access token signs the request, or null for none; an unknown token is refused. */
    JsonObject signer(HttpExchange ex) {
        // Only the oauth_token parameter is read. OAuth 1.0a has the server check oauth_signature,
        // oauth_nonce and oauth_timestamp against the consumer and token secrets, but no signature
        // is verified here, so any request that carries a known access token counts as signed by
        // that token's member.
        String token = oauth(ex, "oauth_token");
        if (token == null || token.isEmpty()) {
            return null;
        }
        JsonObject member = mAccessTokens.get(token);
        if (member == null) {
            throw new StandInServer.Failure(401, "Unknown token");
        }
        return member;
    }

    private JsonObject member(HttpExchange ex) {
        JsonObject member = signer(ex);
        if (member == null) {
            throw new StandInServer.Failure(401, "Not signed");
        }
        return member;
    }

    private List<Purchase> purchases(JsonObject member) {
        ZonedDateTime noon = mServer.now().truncatedTo(ChronoUnit.DAYS).withHour(12);
        List<Purchase> purchases = new ArrayList<>();
        for (JsonElement e : member.getAsJsonArray("purchases")) {
            JsonObject p = e.getAsJsonObject();
            double amount = p.get("amount").getAsDouble();
            purchases.add(new Purchase(noon.minusDays(p.get("daysAgo").getAsInt()), p.get("place").getAsString(),
                    p.get("chain").getAsString(), amount, Math.round(amount * 2) / 100.0));
        }
        purchases.sort(Comparator.comparing(Purchase::date).reversed());
        return purchases;
    }

    /** Points are 2% of each purchase; the rank follows the last year's purchases. */
    private JsonObject info(JsonObject member) {
        long number = member.get("number").getAsLong();
        List<Purchase> purchases = purchases(member);
        ZonedDateTime now = mServer.now();
        double balance = 0;
        double yearly = 0;
        for (Purchase p : purchases) {
            balance += p.points();
            yearly += p.date().isAfter(now.minusYears(1)) ? p.amount() : 0;
        }
        int rank = 1;
        while (rank < RANKS.length && yearly >= RANKS[rank]) {
            rank++;
        }
        double reserved = member.get("reserved").getAsDouble();
        JsonObject point = new JsonObject();
        point.addProperty("Saldo", round(balance));
        point.addProperty("SaldoIDKK", round(balance));
        point.addProperty("Trin", rank);
        point.addProperty("BeloebTilNaesteTrin", rank < RANKS.length ? round(RANKS[rank] - yearly) : 0);
        point.addProperty("SidstOpdateret", date(purchases.isEmpty() ? now : purchases.get(0).date()));
        point.addProperty("Reserverede", reserved);
        point.addProperty("TilBrugIButik", round(balance - reserved));
        JsonObject data = mServer.mShop.store(member.get("store").getAsLong());
        JsonObject shop = new JsonObject();
        shop.add("Butiknavn", data.get("Navn"));
        shop.add("Foreningsnavn", data.get("association"));
        shop.addProperty("Kaedenavn", mServer.mShop.chain(data.get("KaedeId").getAsInt()));
        shop.add("KaedeId", data.get("KaedeId"));
        shop.add("KardexId", data.get("Kardex"));
        JsonObject chance = new JsonObject();
        chance.addProperty("LodAntal", member.get("tickets").getAsInt() + mGained.getOrDefault(number, 0));
        chance.addProperty("NaesteTraekning", date(now.truncatedTo(ChronoUnit.DAYS).withDayOfMonth(1).plusMonths(1)));
        JsonObject info = new JsonObject();
        info.addProperty("MedlemsNummer", number);
        info.add("Navn", member.get("name"));
        info.addProperty("Stregkode", Long.parseLong(ean13(String.format("29%010d", number))));
        info.add("Point", point);
        info.add("TilhoersButik", shop);
        info.add("PointChancen", chance);
        return info;
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static String ean13(String twelve) {
        int sum = 0;
        for (int i = 0; i < 12; i++) {
            sum += (twelve.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
        }
        return twelve + (10 - sum % 10) % 10;
    }

    /** The chains' shares of all purchases, the last six months' points, and the purchases. */
    private JsonObject history(JsonObject member) {
        List<Purchase> purchases = purchases(member);
        Map<String, Double> chains = new LinkedHashMap<>();
        double total = 0;
        JsonArray transactions = new JsonArray();
        for (Purchase p : purchases) {
            chains.merge(p.chain(), p.amount(), Double::sum);
            total += p.amount();
            JsonObject transaction = new JsonObject();
            transaction.addProperty("Dato", date(p.date()));
            transaction.addProperty("Tekst", p.place());
            transaction.addProperty("Point", p.points());
            transaction.addProperty("Beloeb", p.amount());
            transactions.add(transaction);
        }
        JsonArray balance = new JsonArray();
        for (Map.Entry<String, Double> chain : chains.entrySet()) {
            JsonObject share = new JsonObject();
            share.addProperty("Navn", chain.getKey());
            share.addProperty("Procent", Math.round(chain.getValue() * 1000 / total) / 10.0);
            balance.add(share);
        }
        JsonArray months = new JsonArray();
        YearMonth thisMonth = YearMonth.from(mServer.now());
        for (int back = 5; back >= 0; back--) {
            YearMonth month = thisMonth.minusMonths(back);
            double points = purchases.stream().filter(p -> YearMonth.from(p.date()).equals(month))
                    .mapToDouble(Purchase::points).sum();
            JsonObject bar = new JsonObject();
            bar.addProperty("Maaned", month.getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH));
            bar.addProperty("Point", Math.round(points));
            months.add(bar);
        }
        JsonObject history = new JsonObject();
        history.add("Diagram", balance);
        history.add("GrafHistorikker", months);
        history.add("Transaktioner", transactions);
        history.addProperty("MinDato", date(thisMonth.minusMonths(5).atDay(1).atStartOfDay(mServer.now().getZone())));
        history.addProperty("MaxDato", date(mServer.now()));
        return history;
    }

    /** The daily chance: a lottery ticket once a calendar day. */
    private boolean gain(long number) {
        LocalDate today = mServer.now().toLocalDate();
        if (today.equals(mGainDays.put(number, today))) {
            return false;
        }
        mGained.merge(number, 1, Integer::sum);
        return true;
    }

    private String issueAccessToken(JsonObject member) {
        // The secret returned with the token is random and kept nowhere. In OAuth 1.0a the server
        // stores it to check later signatures, but signer never needs it.
        String token = randomToken();
        mAccessTokens.put(token, member);
        return "oauth_token=" + token + "&oauth_token_secret=" + randomToken();
    }

    private void requestToken(HttpExchange ex) throws IOException {
        String token = randomToken();
        String callback = oauth(ex, "oauth_callback");
        mRequestTokens.put(token, new String[] {callback == null ? "x-coop://cb" : callback, null, null});
        form(ex, "oauth_token=" + token + "&oauth_token_secret=" + randomToken() + "&oauth_callback_confirmed=true");
    }

    /** The login form; a right member number and password go on to the app's callback with a verifier. */
    private void authorize(HttpExchange ex) throws IOException {
        Map<String, String> params = params(ex);
        String token = params.getOrDefault("oauth_token", "");
        String[] request = mRequestTokens.get(token);
        if (request == null) {
            throw new StandInServer.Failure(400, "Unknown request token");
        }
        String error = "";
        if (ex.getRequestMethod().equals("POST")) {
            JsonObject member = find(params.getOrDefault("member", "").trim());
            if (member != null && member.get("password").getAsString().equals(params.get("password"))) {
                request[1] = randomToken();
                request[2] = member.get("number").getAsString();
                redirect(ex, request[0] + (request[0].contains("?") ? "&" : "?") + "oauth_token=" + token
                        + "&oauth_verifier=" + request[1]);
                return;
            }
            error = "<p>Wrong member number or password.</p>";
        }
        html(ex, "Log in", error + "<form method=\"post\" action=\"/oauth/authorize\">"
                + "<input type=\"hidden\" name=\"oauth_token\" value=\"" + esc(token) + "\">"
                + "<p>Member number <input name=\"member\"></p><p>Password <input type=\"password\" name=\"password\"></p>"
                + "<p><input type=\"submit\" value=\"Log in\"></p></form>");
    }

    private void accessToken(HttpExchange ex) throws IOException {
        String token = String.valueOf(oauth(ex, "oauth_token"));
        String[] request = mRequestTokens.get(token);
        if (request == null || request[1] == null || !request[1].equals(oauth(ex, "oauth_verifier"))) {
            throw new StandInServer.Failure(401, "Not authorized");
        }
        mRequestTokens.remove(token);
        form(ex, issueAccessToken(find(request[2])));
    }

    private JsonObject find(String number) {
        synchronized (mMembers) {
            for (JsonElement e : mMembers) {
                if (e.getAsJsonObject().get("number").getAsString().equals(number)) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static void form(HttpExchange ex, String body) throws IOException {
        StandInServer.send(ex, 200, "application/x-www-form-urlencoded", body.getBytes(UTF_8));
    }

    /** The sign-up form; it makes a member with the next number and hands the tokens to the app's callback. */
    private void register(HttpExchange ex) throws IOException {
        Map<String, String> params = params(ex);
        String error = "";
        if (ex.getRequestMethod().equals("POST")) {
            String name = params.getOrDefault("name", "").trim();
            String password = params.getOrDefault("password", "");
            if (!name.isEmpty() && !password.isEmpty()) {
                JsonObject member = new JsonObject();
                synchronized (mMembers) {
                    long last = 0;
                    for (JsonElement e : mMembers) {
                        last = Math.max(last, e.getAsJsonObject().get("number").getAsLong());
                    }
                    member.addProperty("number", last + 1);
                    member.addProperty("password", password);
                    member.addProperty("name", name);
                    member.addProperty("store", Long.parseLong(params.getOrDefault("store", "1")));
                    member.addProperty("reserved", 0.0);
                    member.addProperty("tickets", 0);
                    member.add("purchases", new JsonArray());
                    mMembers.add(member);
                }
                redirect(ex, "x-coop://cb?code=200&" + issueAccessToken(member));
                return;
            }
            error = "<p>Fill in your name and a password.</p>";
        }
        StringBuilder stores = new StringBuilder();
        for (JsonElement e : mServer.mShop.stores()) {
            stores.append("<option value=\"").append(e.getAsJsonObject().get("Id")).append("\">")
                    .append(esc(e.getAsJsonObject().get("Navn").getAsString())).append("</option>");
        }
        html(ex, "Become a member", error + "<form method=\"post\" action=\"/register\">"
                + "<p>Name <input name=\"name\"></p><p>Password <input type=\"password\" name=\"password\"></p>"
                + "<p>Your store <select name=\"store\">" + stores + "</select></p>"
                + "<p><input type=\"submit\" value=\"Sign up\"></p></form>");
    }

    /** The Mpx push server: initDeviceApp (register, or unregister with 0) and setDeviceAlert. */
    private void push(HttpExchange ex) throws IOException {
        Map<String, String> params = params(ex);
        String deviceId = params.getOrDefault("clientToken.deviceID", "");
        JsonObject token = new JsonObject();
        for (String key : new String[] {"deviceID", "requestValidator", "srcType", "versionName", "versionNR"}) {
            token.addProperty(key, params.getOrDefault("clientToken." + key, ""));
        }
        token.addProperty("path", ex.getRequestURI().getPath());
        JsonObject response = new JsonObject();
        response.add("clientToken", token);
        int code = 200;
        if (!StandInServer.md5(deviceId + MPX_SECRET).equals(params.get("clientToken.requestValidator"))) {
            code = 403;
        } else if ("initDeviceApp".equals(params.get("methodId"))) {
            String deviceToken = params.getOrDefault("clientProfile.deviceToken", "");
            boolean register = "1".equals(params.get("clientProfile.registerForSubscription"));
            if (register) {
                // A device registered again keeps its alerts; the member goes with each registration.
                Map<String, String> device = mPush.computeIfAbsent(deviceId, id -> new ConcurrentHashMap<>());
                device.put("deviceToken", deviceToken);
                device.remove("userEmail");
                if (params.containsKey("clientProfile.userEmail")) {
                    device.put("userEmail", params.get("clientProfile.userEmail"));
                }
            } else {
                mPush.computeIfPresent(deviceId, (id, device) -> deviceToken.equals(device.get("deviceToken")) ? null : device);
            }
            JsonObject profile = new JsonObject();
            profile.addProperty("profileEnabled", register);
            profile.addProperty("registerForSubscription", register);
            profile.addProperty("deviceToken", deviceToken);
            response.addProperty("deviceId", deviceId.hashCode() & 0x7fffffff);
            response.addProperty("profileId", deviceId.hashCode() & 0x7fffffff);
            response.addProperty("userId", userId(params.get("clientProfile.userEmail")));
            response.add("clientProfile", profile);
        } else if ("setDeviceAlert".equals(params.get("methodId")) && mPush.containsKey(deviceId)) {
            Map<String, String> device = mPush.get(deviceId);
            device.put("alert." + params.get("clientAlert.alertId"), params.get("clientAlert.enabled"));
            JsonObject alert = new JsonObject();
            alert.addProperty("alertType", Integer.parseInt(params.get("clientAlert.alertType")));
            alert.addProperty("alertId", params.get("clientAlert.alertId"));
            alert.addProperty("enabled", "1".equals(params.get("clientAlert.enabled")));
            response.add("clientAlert", alert);
            response.addProperty("userId", userId(device.get("userEmail")));
        } else {
            code = 404;
        }
        JsonObject state = new JsonObject();
        state.addProperty("deviceBanned", false);
        state.addProperty("deviceLoggedIn", response.has("userId") && response.get("userId").getAsLong() > 0);
        state.addProperty("requestValid", code != 403);
        response.add("clientState", state);
        json(ex, StandInServer.mpx(code, response));
    }

    private static long userId(String email) {
        return email == null ? 0 : Long.parseLong(email.substring(0, email.indexOf('@')));
    }
}
