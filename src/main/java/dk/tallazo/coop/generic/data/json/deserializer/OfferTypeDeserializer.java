/*
 * Reads an OfferType from the string of a JSON primitive through OfferType.toEnum;
 * CountOffersDbLoader filters products by this same enum.
 */
package dk.tallazo.coop.generic.data.json.deserializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import dk.tallazo.coop.generic.data.OfferType;

import java.lang.reflect.Type;

public class OfferTypeDeserializer implements JsonDeserializer<OfferType> {

    @Override
    public OfferType deserialize(
            JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        // Unlike ImageSizeDeserializer, an empty string is passed on to toEnum unchanged.
        final String offerType = json.getAsJsonPrimitive().getAsString();
        return OfferType.toEnum(offerType);
    }
}
