/*
 * Streams the special-offers response. It records the generation date from GenereretDato and
 * passes each product in the Tilbud array to the callback as it is parsed. The date is kept on the
 * handler and exposed through getUpdateDate. That getter returns null until the key has been read,
 * or when its text does not parse.
 */
package dk.tallazo.coop.generic.data.json;

import android.text.TextUtils;

import com.google.gson.stream.JsonReader;

import dk.tallazo.coop.generic.data.Product;
import dk.tallazo.coop.generic.data.json.api.BaseStreamHandler;
import dk.tallazo.coop.generic.data.json.api.ParserCallback;

import java.io.IOException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OfferHandler extends BaseStreamHandler<Product> {

	public static final String KEY_SPECIAL_OFFERS 	= "Tilbud";
	public static final String KEY_UPDATE_DATE 		= "GenereretDato";

	private Date mUpdateDate;

	public OfferHandler(ParserCallback<Product> callback) {
		super(callback);
	}

	public Date getUpdateDate() {
		return mUpdateDate;
	}

	@Override
	protected void handleChildren(final JsonReader reader) throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			final String name = reader.nextName();
			if (KEY_UPDATE_DATE.equals(name)) {
				mUpdateDate = handleDate(reader);
			} else if (KEY_SPECIAL_OFFERS.equals(name)) {
				handleOffers(reader);
			} else {
				reader.skipValue();
			}
		}
	}

	/**
	 * Accepts only text like "/Date(1000)/" and captures the digits as milliseconds since the
	 * epoch. Any extra characters, such as a timezone suffix, make the match fail.
	 */
	private final static String DATE_PATTERN = "^\\/Date\\((\\d+)\\)\\/$";

	private Date handleDate(final JsonReader reader) throws IOException {
		final String dateString = reader.nextString();
		Date resultDate = null;
		if (!TextUtils.isEmpty(dateString)) {
			Pattern pattern = Pattern.compile(DATE_PATTERN);
			Matcher matcher = pattern.matcher(dateString);
			if (matcher.matches()) {
				// A digit run too large for a long throws NumberFormatException here.
				final long ms = Long.parseLong(matcher.group(1));
				resultDate = new Date(ms);
			}
		}
		return resultDate;
	}

	private void handleOffers(final JsonReader reader) throws IOException {
		reader.beginArray();
		final ProductJson item = new ProductJson();
		while (reader.hasNext()) {
			item.fromJson(reader);
			dispatchChildObject(item);
			item.reset();
		}
		reader.endArray();
	}
}
