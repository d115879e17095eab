/*
 * Turns a JSON string shaped like "/Date(<digits>)/" into a Date whose millisecond value is those
 * digits, for use as a Gson Date adapter.
 */
package dk.tallazo.coop.generic.data.json.deserializer;

import android.text.TextUtils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateDesirializer implements JsonDeserializer<Date> {

    private static final String DATE_PATTERN = "^\\/Date\\((\\d+)\\)\\/$"; // "/Date(1383733200000)/"

    @Override
    public Date deserialize(JsonElement json, Type typeOfT,
                            JsonDeserializationContext context) throws JsonParseException {

        String rawDate = json.getAsJsonPrimitive().getAsString();
        Date date = null;
        // Empty or non-matching strings give null instead of an error; e.g. "/Date(1500)/" becomes
        // new Date(1500), while a bare "1500" gives null.
        if (!TextUtils.isEmpty(rawDate)) {
            final Pattern datePattern = Pattern.compile(DATE_PATTERN);
            final Matcher dateMatcher = datePattern.matcher(rawDate);

            if (dateMatcher.matches()) {
                final String timestamp = dateMatcher.group(1);
                // Digits beyond the long range make parseLong throw NumberFormatException.
                date = new Date(Long.parseLong(timestamp));
            }
        }

        return date;
    }
}
