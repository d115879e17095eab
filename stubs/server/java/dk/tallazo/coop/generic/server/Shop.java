package dk.tallazo.coop.generic.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.MonthDay;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import static dk.tallazo.coop.generic.server.StandInServer.esc;
import static dk.tallazo.coop.generic.server.StandInServer.html;
import static dk.tallazo.coop.generic.server.StandInServer.json;
import static dk.tallazo.coop.generic.server.StandInServer.params;
import static dk.tallazo.coop.generic.server.StandInServer.wire;
import static java.nio.charset.StandardCharsets.ISO_8859_1;

/**
 * The stand-in's public part: offers, recipes, stores, the geocoder, banners, the web catalogue,
 * generated images and the small pages the app opens in a browser.
 */
class Shop {

    private static final String[] IMAGE_SIZES = {"Stor", "Mellem", "Lille"};

    private static final DateTimeFormatter DAY_MONTH = DateTimeFormatter.ofPattern("dd-MM");

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    private final StandInServer mServer;

    private final JsonObject mOffers = StandInServer.load("offers.json").getAsJsonObject();

    JsonArray mRecipes = StandInServer.load("recipes.json").getAsJsonArray();

    private final JsonObject mStores = StandInServer.load("stores.json").getAsJsonObject();

    private final JsonArray mBanners = StandInServer.load("banners.json").getAsJsonArray();

    private final JsonObject mCatalogue = StandInServer.load("catalogue.json").getAsJsonObject();

    private final JsonArray mGazetteer = StandInServer.load("gazetteer.json").getAsJsonArray();

    Shop(StandInServer server) {
        mServer = server;
    }

    void handle(HttpExchange ex, String head, String[] seg) throws IOException {
        switch (head) {
            case "" -> cataloguePage(ex, 0);
            case "next" -> cataloguePage(ex, 1);
            case "offers" -> offers(ex);
            case "deals" -> deals(ex);
            case "recipes" -> recipes(ex, seg);
            case "stores" -> stores(ex, seg);
            case "hygiene" -> hygiene(ex, Long.parseLong(seg[2]));
            case "geocode" -> geocode(ex);
            case "banners" -> banners(ex);
            case "catalog" -> catalogue(ex, seg[2]);
            case "img" -> image(ex, seg[2]);
            default -> throw new StandInServer.Failure(404, "Not found");
        }
    }

    /** The week's offers; the members' special offers only for a request a member signs. */
    private void offers(HttpExchange ex) throws IOException {
        boolean member = mServer.mMembers.signer(ex) != null;
        ZonedDateTime monday = mServer.now().with(DayOfWeek.MONDAY);
        String valid = "Valid " + DAY_MONTH.format(monday) + " to " + DAY_MONTH.format(monday.plusDays(6));
        List<JsonElement> categories = mOffers.getAsJsonArray("categories").asList();
        JsonArray list = new JsonArray();
        for (JsonElement e : mOffers.getAsJsonArray("offers")) {
            JsonObject offer = e.getAsJsonObject();
            boolean plus = isMembers(offer);
            if (plus && !member) {
                continue;
            }
            JsonObject product = wire(offer);
            JsonObject category = new JsonObject();
            category.addProperty("Tekst", offer.get("category").getAsString());
            category.addProperty("Sortering", categories.indexOf(offer.get("category")) + 1);
            product.add("Kategori", category);
            double price = offer.get("price").getAsDouble();
            double normal = offer.get("normalPrice").getAsDouble();
            product.add("NormalPris", price(normal, "Normal price"));
            product.add("SparBudskabPris", price(normal - price, "Save"));
            product.add("TilbudsPris", price(price, plus ? "Member price" : "Offer"));
            product.add("Billeder", images("offer-" + product.get("Id"), "Url", "Stoerrelse"));
            product.addProperty("TilbudsType", plus ? "CoopPlus" : "Normal");
            product.addProperty("Gyldighed", valid);
            list.add(product);
        }
        JsonObject data = new JsonObject();
        data.addProperty("GenereretDato", StandInServer.date(mServer.now()));
        data.add("Tilbud", list);
        json(ex, StandInServer.base(data));
    }

    private static boolean isMembers(JsonObject offer) {
        return offer.has("members") && offer.get("members").getAsBoolean();
    }

    private static JsonObject price(double amount, String text) {
        JsonObject price = new JsonObject();
        price.addProperty("Beloeb", String.format(Locale.ROOT, "%.2f", amount));
        price.addProperty("Tekst", text);
        return price;
    }

    private JsonArray images(String name, String urlKey, String sizeKey) {
        JsonArray images = new JsonArray();
        for (String size : IMAGE_SIZES) {
            JsonObject image = new JsonObject();
            image.addProperty(urlKey, mServer.mBase + "/img/" + name + "-" + size + ".png");
            image.addProperty(sizeKey, size);
            images.add(image);
        }
        return images;
    }

    /** The page of the members' deals: the special offers with their normal prices. */
    private void deals(HttpExchange ex) throws IOException {
        StringBuilder body = new StringBuilder("<ul>");
        for (JsonElement e : mOffers.getAsJsonArray("offers")) {
            JsonObject offer = e.getAsJsonObject();
            if (isMembers(offer)) {
                body.append("<li>").append(esc(offer.get("Betegnelse").getAsString())).append(String.format(Locale.ROOT,
                        ": %.2f (normal price %.2f)</li>", offer.get("price").getAsDouble(), offer.get("normalPrice").getAsDouble()));
            }
        }
        html(ex, "Member deals", body + "</ul>");
    }

    /** /recipes/{md5|details|campaign}/device/package/api/chain[/id|/type], /recipes/page/id. */
    private void recipes(HttpExchange ex, String[] seg) throws IOException {
        switch (seg[2]) {
            case "md5" -> {
                JsonArray list = new JsonArray();
                for (JsonElement e : mRecipes) {
                    JsonObject item = new JsonObject();
                    item.add("Id", e.getAsJsonObject().get("Id"));
                    item.add("MD5Value", recipe(e.getAsJsonObject()).get("MD5"));
                    list.add(item);
                }
                json(ex, StandInServer.legacy(list));
            }
            case "details" -> {
                JsonObject recipe = findRecipe(Long.parseLong(seg[7]));
                JsonArray list = new JsonArray();
                list.add(recipe(recipe));
                json(ex, StandInServer.legacy(list));
            }
            case "campaign" -> {
                JsonArray list = new JsonArray();
                for (JsonElement e : mRecipes) {
                    if (e.getAsJsonObject().getAsJsonArray("campaigns").contains(new JsonPrimitive(seg[7]))) {
                        list.add(recipe(e.getAsJsonObject()));
                    }
                }
                JsonObject response = new JsonObject();
                response.add("Opskrifter", list);
                json(ex, StandInServer.legacy(response));
            }
            case "page" -> {
                JsonObject recipe = findRecipe(Long.parseLong(seg[3]));
                StringBuilder body = new StringBuilder("<p>" + esc(recipe.get("KortBeskrivelse").getAsString()) + "</p><ul>");
                for (JsonElement part : recipe.getAsJsonArray("DelOpskrifter")) {
                    for (JsonElement i : part.getAsJsonObject().getAsJsonArray("Ingredienser")) {
                        JsonObject ingredient = i.getAsJsonObject();
                        body.append("<li>").append(ingredient.get("MaengdeFra").getAsString()).append(' ')
                                .append(esc(ingredient.get("Enhed").getAsString())).append(' ')
                                .append(esc(ingredient.get("Navn").getAsString())).append("</li>");
                    }
                }
                html(ex, recipe.get("Navn").getAsString(), body + "</ul><p>" + esc(recipe.get("Tekst").getAsString()) + "</p>");
            }
            default -> throw new StandInServer.Failure(404, "Not found");
        }
    }

    private JsonObject findRecipe(long id) {
        for (JsonElement e : mRecipes) {
            if (e.getAsJsonObject().get("Id").getAsLong() == id) {
                return e.getAsJsonObject();
            }
        }
        throw new StandInServer.Failure(404, "No recipe " + id);
    }

    /** A recipe on the wire, with its images and the MD5 of all the rest. */
    private JsonObject recipe(JsonObject data) {
        JsonObject recipe = wire(data);
        recipe.add("Billeder", images("recipe-" + recipe.get("Id"), "billedURL", "billedStoerrelse"));
        recipe.addProperty("MD5", StandInServer.md5(StandInServer.GSON.toJson(recipe)));
        return recipe;
    }

    /** /stores/{all|open}/device/package/api/chain/latitude/longitude/radius(m)/count: the chain's nearest. */
    private void stores(HttpExchange ex, String[] seg) throws IOException {
        int chain = Integer.parseInt(seg[6]);
        double latitude = Double.parseDouble(seg[7]);
        double longitude = Double.parseDouble(seg[8]);
        double radius = Double.parseDouble(seg[9]);
        boolean openOnly = seg[2].equals("open");
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : mStores.getAsJsonArray("stores")) {
            JsonObject data = e.getAsJsonObject();
            JsonObject at = data.getAsJsonObject("AdrKoordinat");
            long distance = Math.round(distance(latitude, longitude,
                    at.get("Latitude").getAsDouble(), at.get("Longitude").getAsDouble()));
            if (data.get("KaedeId").getAsInt() == chain && distance <= radius) {
                JsonObject store = store(data);
                store.addProperty("Afstand", distance);
                if (!openOnly || store.get("IsOpen").getAsBoolean()) {
                    found.add(store);
                }
            }
        }
        found.sort(Comparator.comparingLong(store -> store.get("Afstand").getAsLong()));
        JsonArray list = new JsonArray();
        found.stream().limit(Integer.parseInt(seg[10])).forEach(list::add);
        JsonObject response = new JsonObject();
        response.add("ButikListe", list);
        json(ex, StandInServer.legacy(response));
    }

    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.asin(Math.sqrt(a));
    }

    private JsonObject store(JsonObject data) {
        ZonedDateTime now = mServer.now();
        JsonObject store = wire(data);
        JsonObject hours = hours(data.get("hours").getAsString(), now.toLocalDate());
        String time = String.format("%02d:%02d", now.getHour(), now.getMinute());
        boolean open = false;
        for (JsonElement e : hours.getAsJsonArray("Aktuelle")) {
            JsonObject day = e.getAsJsonObject();
            open |= day.get("Dagnummer").getAsInt() == now.getDayOfWeek().getValue() % 7
                    && !day.get("ErLukket").getAsBoolean() && day.get("FraKlokken").getAsString().compareTo(time) <= 0
                    && time.compareTo(day.get("TilKlokken").getAsString()) < 0;
        }
        store.addProperty("IsOpen", open);
        store.addProperty("Smiley", mServer.mBase + "/hygiene/" + store.get("Id"));
        store.add("Aabningstider", hours);
        JsonArray departments = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("departments")) {
            JsonObject department = wire(e.getAsJsonObject());
            department.add("Aabningstider", hours(e.getAsJsonObject().get("hours").getAsString(), now.toLocalDate()));
            departments.add(department);
        }
        store.add("Afdelinger", departments);
        return store;
    }

    /** The week's general hours, the holidays from this week on, and this week's actual hours. */
    private JsonObject hours(String name, LocalDate today) {
        JsonArray week = mStores.getAsJsonObject("hours").getAsJsonArray(name);
        LocalDate monday = today.with(DayOfWeek.MONDAY);
        Map<LocalDate, String> holidays = new TreeMap<>();
        for (JsonElement e : mStores.getAsJsonArray("holidays")) {
            LocalDate date = MonthDay.parse(e.getAsJsonObject().get("date").getAsString(), DAY_MONTH).atYear(today.getYear());
            holidays.put(date.isBefore(monday) ? date.plusYears(1) : date, e.getAsJsonObject().get("hours").getAsString());
        }
        JsonArray general = new JsonArray();
        JsonArray current = new JsonArray();
        for (int n = 0; n < 7; n++) {
            general.add(day(n, week.get(n).getAsString()));
            current.add(day(n, holidays.getOrDefault(monday.plusDays((n + 6) % 7), week.get(n).getAsString())));
        }
        JsonArray exceptions = new JsonArray();
        holidays.forEach((date, span) -> {
            JsonObject day = day(date.getDayOfWeek().getValue() % 7, span);
            day.addProperty("UgeNr", date.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR));
            day.addProperty("Aar", date.getYear());
            day.addProperty("Dato", DATE.format(date));
            exceptions.add(day);
        });
        JsonObject hours = new JsonObject();
        hours.add("Aktuelle", current);
        hours.add("Generelle", general);
        hours.add("Undtagelser", exceptions);
        return hours;
    }

    /** A day's hours, Sunday being day 0; an empty span is a closed day, whose times read "Lukket". */
    private static JsonObject day(int number, String span) {
        String[] times = span.isEmpty() ? new String[] {"Lukket", "Lukket"} : span.split("-");
        JsonObject day = new JsonObject();
        day.addProperty("Dagnummer", number);
        day.addProperty("FraKlokken", times[0]);
        day.addProperty("TilKlokken", times[1]);
        day.addProperty("ErLukket", span.isEmpty());
        return day;
    }

    private void hygiene(HttpExchange ex, long id) throws IOException {
        JsonObject store = store(id);
        html(ex, "Food safety report", "<p>" + esc(store.get("Navn").getAsString()) + ": "
                + esc(store.get("hygiene").getAsString()) + "</p>");
    }

    JsonObject store(long id) {
        for (JsonElement e : mStores.getAsJsonArray("stores")) {
            if (e.getAsJsonObject().get("Id").getAsLong() == id) {
                return e.getAsJsonObject();
            }
        }
        throw new StandInServer.Failure(404, "No store " + id);
    }

    JsonArray stores() {
        return mStores.getAsJsonArray("stores");
    }

    String chain(int id) {
        return mStores.getAsJsonObject("chains").get(String.valueOf(id)).getAsString();
    }

    /**
     * The gazetteer's places for "address": the query's first part in the place's first part, any
     * further parts (", Denmark") anywhere in its address.
     */
    private void geocode(HttpExchange ex) throws IOException {
        String[] parts = params(ex).getOrDefault("address", "").toLowerCase(Locale.ROOT).split(",");
        JsonArray results = new JsonArray();
        for (JsonElement e : mGazetteer) {
            JsonObject place = e.getAsJsonObject();
            String address = place.get("address").getAsString();
            String lower = address.toLowerCase(Locale.ROOT);
            // Matching is a case-insensitive substring test over the fixed gazetteer list, unlike
            // a real geocoding service, which resolves any address. A blank first part matches no
            // place, so an empty "address" gives ZERO_RESULTS.
            boolean match = !parts[0].isBlank() && lower.split(",")[0].contains(parts[0].trim());
            for (int i = 1; i < parts.length; i++) {
                match &= lower.contains(parts[i].trim());
            }
            if (match) {
                JsonObject location = new JsonObject();
                location.add("lat", place.get("lat"));
                location.add("lng", place.get("lng"));
                JsonObject geometry = new JsonObject();
                geometry.add("location", location);
                JsonObject result = new JsonObject();
                result.addProperty("formatted_address", address);
                result.add("geometry", geometry);
                results.add(result);
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
        reply.add("results", results);
        json(ex, reply);
    }

    /** The banners for categoryKeys "&lt;package&gt;" (guests) or "&lt;package&gt;.member", at most data.count. */
    private void banners(HttpExchange ex) throws IOException {
        Map<String, String> params = params(ex);
        String audience = params.getOrDefault("categoryKeys", "").endsWith(".member") ? "member" : "guest";
        String size = "?w=" + params.getOrDefault("bannerWidth", "480") + "&h=" + params.getOrDefault("bannerHeight", "160");
        int count = Integer.parseInt(params.getOrDefault("data.count", "5"));
        JsonArray list = new JsonArray();
        for (JsonElement e : mBanners) {
            JsonObject data = e.getAsJsonObject();
            String shownTo = data.get("audience").getAsString();
            if (list.size() < count && (shownTo.equals("all") || shownTo.equals(audience))) {
                JsonObject banner = new JsonObject();
                banner.addProperty("imageUrl", mServer.mBase + "/img/banner-" + data.get("id") + ".png" + size);
                banner.addProperty("actionUrl", mServer.mBase + data.get("action").getAsString());
                list.add(banner);
            }
        }
        json(ex, StandInServer.mpx(200, list));
    }

    /** /catalog/links (the weeks that have a catalogue), /catalog/list (XML), /catalog/getproducts. */
    private void catalogue(HttpExchange ex, String call) throws IOException {
        JsonArray weeks = mCatalogue.getAsJsonArray("weeks");
        switch (call) {
            case "links" -> {
                JsonObject links = new JsonObject();
                for (int week = 0; week < weeks.size(); week++) {
                    if (!products(week, -1).isEmpty()) {
                        LocalDate day = mServer.now().toLocalDate().plusWeeks(week);
                        JsonObject link = new JsonObject();
                        link.addProperty("id", String.format("%d-W%02d", day.get(IsoFields.WEEK_BASED_YEAR),
                                day.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)));
                        link.addProperty("thumbnail", mServer.mBase + "/img/catalogue-" + (week == 0 ? "this" : "next") + ".png");
                        links.add(week == 0 ? "current" : "nextweek", link);
                    }
                }
                json(ex, links);
            }
            case "list" -> {
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><catalogues>");
                for (int week = 0; week < weeks.size(); week++) {
                    xml.append("<item><name>").append(esc(weeks.get(week).getAsString())).append("</name><url>")
                            .append(mServer.mBase).append(week == 0 ? "/" : "/next").append("</url></item>");
                }
                StandInServer.send(ex, 200, "text/xml; charset=ISO-8859-1", (xml + "</catalogues>").getBytes(ISO_8859_1));
            }
            case "getproducts" -> {
                List<String> ids = Arrays.asList(params(ex).getOrDefault("ids", "").split(","));
                JsonArray list = new JsonArray();
                for (JsonObject product : products(-1, -1)) {
                    if (ids.contains(product.get("id").getAsString())) {
                        JsonObject item = new JsonObject();
                        item.add("id", product.get("id"));
                        item.add("name", product.get("name"));
                        item.add("price", product.get("price"));
                        list.add(item);
                    }
                }
                json(ex, list);
            }
            default -> throw new StandInServer.Failure(404, "Not found");
        }
    }

    /** The catalogue's products of a week and page; -1 for any. */
    private List<JsonObject> products(int week, int page) {
        List<JsonObject> products = new ArrayList<>();
        for (JsonElement e : mCatalogue.getAsJsonArray("products")) {
            JsonObject product = e.getAsJsonObject();
            if ((week < 0 || product.get("week").getAsInt() == week) && (page < 0 || product.get("page").getAsInt() == page)) {
                products.add(product);
            }
        }
        return products;
    }

    /**
     * A week's web catalogue. Its script is what the app expects of the page: a "$" whose ajaxSetup
     * the app hooks, and calls of /shoppinglist/add, /catalog/getproducts and /catalog/addupdateline.
     */
    private void cataloguePage(HttpExchange ex, int week) throws IOException {
        StringBuilder body = new StringBuilder("<p><a href=\"/shoppinglist/show\">My shopping list</a></p>");
        for (int page = 1; !products(week, page).isEmpty(); page++) {
            StringBuilder ids = new StringBuilder();
            body.append("<h2>Page ").append(page).append("</h2><ul>");
            for (JsonObject product : products(week, page)) {
                String id = product.get("id").getAsString();
                String name = product.get("name").getAsString();
                String price = String.format(Locale.ROOT, "%.2f", product.get("price").getAsInt() / 100.0);
                ids.append(ids.length() == 0 ? "" : ",").append(id);
                body.append("<li>").append(esc(name)).append(": ").append(price).append(" <button onclick=\"add(")
                        .append(id).append(",'").append(esc(name)).append("',").append(price).append(")\">Add</button></li>");
            }
            body.append("</ul><button onclick=\"addPage('").append(ids).append("')\">Add the whole page</button>");
        }
        body.append("<script>var $={o:{},ajaxSetup:function(o){$.o=o},ajax:function(s){"
                + "if($.o.beforeSend)$.o.beforeSend(null,s);if(!s.success)return;var x=new XMLHttpRequest();"
                + "x.open('POST',s.url);x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');"
                + "x.onload=function(){s.success(JSON.parse(x.responseText))};x.send(s.data)}};"
                + "function add(id,name,price){$.ajax({url:'/shoppinglist/add',"
                + "data:'id='+id+'&name='+encodeURIComponent(name)+'&price='+price+'&modifier=1'})}"
                + "function addPage(ids){$.ajax({url:'/catalog/getproducts',data:'ids='+ids,success:function(p){"
                + "$.ajax({url:'/catalog/addupdateline',data:p.map(function(x,i){return 'items['+i+'][count]=1'}).join('&')})}})}"
                + "</script>");
        html(ex, mCatalogue.getAsJsonArray("weeks").get(week).getAsString(), body.toString());
    }

    /** A plain PNG in a colour of its name; "-Stor", "-Mellem", "-Lille" sizes, or w and h. */
    private void image(HttpExchange ex, String file) throws IOException {
        String name = file.replace(".png", "");
        int index = Arrays.asList(IMAGE_SIZES).indexOf(name.substring(name.lastIndexOf('-') + 1));
        Map<String, String> params = params(ex);
        int width = Integer.parseInt(params.getOrDefault("w", String.valueOf(index < 0 ? 160 : 400 >> index)));
        int height = Integer.parseInt(params.getOrDefault("h", String.valueOf(index < 0 ? 160 : 300 >> index)));
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, name.hashCode() & 0x7f7f7f | 0x808080);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        StandInServer.send(ex, 200, "image/png", png.toByteArray());
    }
}
