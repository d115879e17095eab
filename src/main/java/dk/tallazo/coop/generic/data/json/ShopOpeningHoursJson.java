/*
 * Reads a store's opening hours object, which holds three arrays: current hours, exceptions and
 * general hours. Each array element is parsed by its own parser on the shared reader, collected in
 * a list and then stored as a typed array. reset sets all three to null.
 */
package dk.tallazo.coop.generic.data.json;

import com.google.gson.stream.JsonReader;

import dk.tallazo.coop.generic.data.json.api.JsonParcelable;
import dk.tallazo.coop.generic.data.store.BaseOpeningHours;
import dk.tallazo.coop.generic.data.store.OpeningHours;
import dk.tallazo.coop.generic.data.store.OpeningHoursException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class ShopOpeningHoursJson extends OpeningHours implements JsonParcelable {

    @Override
    public void reset() {
        setCurrent(null);
        setExceptions(null);
        setGeneral(null);
    }

    @Override
    public OpeningHours fromJson(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if ("Aktuelle".equals(key)) {
                reader.beginArray();
                List<BaseOpeningHours> list = new ArrayList<>();
                while (reader.hasNext()) {
                    // Current and general hours share the BaseShopOpeningHoursJson parser and
                    // differ only in which setter receives the result.
                    BaseOpeningHours hours = new BaseShopOpeningHoursJson().fromJson(reader);
                    list.add(hours);
                }
                // toArray with a presized array fills that array in order. An empty JSON array
                // yields a zero-length array rather than null, so a null field means the key was
                // absent since the last reset.
                setCurrent(list.toArray(new BaseOpeningHours[list.size()]));
                reader.endArray();
            } else if ("Undtagelser".equals(key)) {
                reader.beginArray();
                List<OpeningHoursException> list = new ArrayList<>();
                while (reader.hasNext()) {
                    // Each exception is parsed by ShopOpeningHoursExceptionJson, where a bad date
                    // becomes null instead of stopping the parse.
                    OpeningHoursException hours = new ShopOpeningHoursExceptionJson().fromJson(reader);
                    list.add(hours);
                }
                setExceptions(list.toArray(new OpeningHoursException[list.size()]));
                reader.endArray();
            } else if ("Generelle".equals(key)) {
                reader.beginArray();
                List<BaseOpeningHours> list = new ArrayList<>();
                while (reader.hasNext()) {
                    BaseOpeningHours hours = new BaseShopOpeningHoursJson().fromJson(reader);
                    list.add(hours);
                }
                setGeneral(list.toArray(new BaseOpeningHours[list.size()]));
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return this;
    }
}
