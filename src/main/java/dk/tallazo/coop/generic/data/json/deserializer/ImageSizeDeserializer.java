/*
 * Reads an ImageSize from the string of a JSON primitive through ImageSize.toEnum, so Gson can map
 * fields of that type.
 */
package dk.tallazo.coop.generic.data.json.deserializer;

import android.text.TextUtils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import dk.tallazo.coop.generic.data.ImageSize;

import java.lang.reflect.Type;

public class ImageSizeDeserializer implements JsonDeserializer<ImageSize> {

    @Override
    public ImageSize deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        final String imageSize = json.getAsJsonPrimitive().getAsString();
        // An empty string short-circuits to null, so toEnum only ever receives non-empty text.
        return TextUtils.isEmpty(imageSize) ? null : ImageSize.toEnum(imageSize);
    }
}
