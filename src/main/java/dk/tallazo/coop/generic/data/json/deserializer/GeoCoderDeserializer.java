/*
 * Reads a GeoCoderStatus from the string of a JSON primitive through GeoCoderStatus.toEnum, for
 * Gson.
 */
package dk.tallazo.coop.generic.data.json.deserializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import dk.tallazo.coop.generic.data.GeoCoderStatus;

import java.lang.reflect.Type;

public class GeoCoderDeserializer implements JsonDeserializer<GeoCoderStatus> {


    @Override
    public GeoCoderStatus deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        GeoCoderStatus status = null;

        // Objects, arrays and JSON null are not primitives, so they leave status null instead of
        // throwing, unlike the deserializers that call getAsJsonPrimitive directly.
        if (json.isJsonPrimitive()) {

            status = GeoCoderStatus.toEnum(json.getAsString());
        }

        return status;
    }
}
