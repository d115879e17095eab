/*
 * Streams a store list response and hands each parsed store to dispatchChildObject as soon as it
 * is read, so this handler never collects the whole list. The root must be an object. Only its
 * ButikListe array is parsed, and every other top-level key is skipped.
 */
package dk.tallazo.coop.generic.data.json;

import com.google.gson.stream.JsonReader;

import dk.tallazo.coop.generic.data.json.api.LegacyStreamHandler;
import dk.tallazo.coop.generic.data.json.api.ParserCallback;
import dk.tallazo.coop.generic.data.store.Store;

import java.io.IOException;

public class ShopHandler extends LegacyStreamHandler<Store> {

    /**
     * Top-level key whose array holds the store objects.
     */
    public static final String KEY_SHOP_LIST    = "ButikListe";

    public ShopHandler(ParserCallback<Store> callback) {
        super(callback);
    }

    @Override
    protected void handleChildren(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (KEY_SHOP_LIST.equals(name)) {
                handleShopList(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    private void handleShopList(JsonReader reader) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            // A new StoreJson for each element keeps every dispatched store separate from the next
            // one parsed.
            StoreJson store = new StoreJson();
            store.fromJson(reader);
            dispatchChildObject(store);
        }
        reader.endArray();
    }
}
