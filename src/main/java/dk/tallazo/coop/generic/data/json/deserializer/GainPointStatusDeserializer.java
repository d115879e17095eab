/*
 * Maps the string form of a JSON primitive onto a GainPointStatus through GainPointStatus.toEnum,
 * so Gson can read that enum from its text value.
 */
package dk.tallazo.coop.generic.data.json.deserializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import dk.tallazo.coop.generic.data.GainPointStatus;

import java.lang.reflect.Type;

public class GainPointStatusDeserializer implements JsonDeserializer<GainPointStatus> {

    @Override
    public GainPointStatus deserialize(
            JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        // A non-primitive element makes getAsJsonPrimitive throw before toEnum is reached.
        final String status = json.getAsJsonPrimitive().getAsString();
        return GainPointStatus.toEnum(status);
    }
}
