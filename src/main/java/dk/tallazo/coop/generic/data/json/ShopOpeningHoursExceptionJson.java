/*
 * Reads one exception to a store's regular opening hours, such as a closed day or changed times,
 * from a streamed JSON object into this OpeningHoursException. The date arrives as day-month-year
 * text and is turned into a Date here. The day, week and year numbers and the times are stored as
 * they are sent. reset marks the entry open and puts -1 in each number.
 */
package dk.tallazo.coop.generic.data.json;

import android.text.TextUtils;

import com.google.gson.stream.JsonReader;

import dk.tallazo.coop.generic.core.LogWrapper;
import dk.tallazo.coop.generic.data.json.api.JsonParcelable;
import dk.tallazo.coop.generic.data.store.OpeningHoursException;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class ShopOpeningHoursExceptionJson extends OpeningHoursException implements JsonParcelable {

    /**
     * Day first, then month, then a four-digit year, separated by dashes; parsing uses the
     * device's default locale.
     */
    private static final String DATE_FORMAT = "dd-MM-yyyy";
    /**
     * Tag for the log entry written when a date cannot be parsed.
     */
    static final String LOG_TAG  = ShopOpeningHoursExceptionJson.class.getSimpleName();

    @Override
    public void reset() {
        setClosed(false);
        setDate(null);
        setDayNumber(-1);
        setFromTime(null);
        setToTime(null);
        setWeekNumber(-1);
        setYears(-1);
    }

    @Override
    public OpeningHoursException fromJson(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if ("Dagnummer".equals(key)) {
                setDayNumber(reader.nextInt());
            } else if ("FraKlokken".equals(key)) {
                setFromTime(reader.nextString());
            } else if ("ErLukket".equals(key)) {
                setClosed(reader.nextBoolean());
            } else if ("TilKlokken".equals(key)) {
                setToTime(reader.nextString());
            } else if ("UgeNr".equals(key)) {
                setWeekNumber(reader.nextInt());
            } else if ("Aar".equals(key)) {
                setYears(reader.nextInt());
            } else if ("Dato".equals(key)) {
                // An empty date string leaves the date null without logging, while a JSON null at
                // this key makes nextString throw.
                String rawData = reader.nextString();
                Date date = null;
                if (!TextUtils.isEmpty(rawData)) {
                    try {
                        // A fresh formatter is built for each value, so no SimpleDateFormat
                        // instance, which holds mutable parse state, is shared. The format is
                        // lenient by default, so an out-of-range day rolls into the next month
                        // instead of failing.
                        date = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).parse(rawData);
                    } catch (ParseException e) {
                        // A bad date is logged and stored as null, and parsing of the remaining
                        // keys goes on.
                        LogWrapper.e(LOG_TAG, "Unable to parse data of the following format:  " + rawData, e);
                    }
                }
                setDate(date);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return this;
    }
}
