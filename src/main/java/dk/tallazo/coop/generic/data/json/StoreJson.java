/*
 * Populates a Store from one JSON object read through a Gson JsonReader, matching each known key
 * to a setter and passing nested coordinates, departments and opening hours to their own Json
 * parsers. reset puts every field back to -1, null or false so an instance can be reused. fromJson
 * never clears anything itself, so keys missing from the stream keep whatever values the object
 * already held.
 */
package dk.tallazo.coop.generic.data.json;

import com.google.gson.stream.JsonReader;

import dk.tallazo.coop.generic.data.json.api.JsonParcelable;
import dk.tallazo.coop.generic.data.store.Store;
import dk.tallazo.coop.generic.data.store.StoreCoordinates;
import dk.tallazo.coop.generic.data.store.StoreDepartment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class StoreJson extends Store implements JsonParcelable {

	/**
	 * Numeric fields use -1 and object fields use null as their "not set" markers.
	 */
	public void reset() {
		setId(-1);
		setAddress(null);
		setAwards(null);
		setBrandId(-1);
		setCity(null);
		setStoreCoordinates(null);
		setDepartments(null);
		setDistance(-1);
		setFax(null);
		setName(null);
		setKardex(-1);
		setMarkings(null);
		setOpen(false);
		setPresident(null);
		setSmiley(null);
		setTelephone(null);
		setOpeningHours(null);
		setZipCode(-1);
	}

	public Store fromJson(JsonReader reader) throws IOException {
		reader.beginObject();

		while (reader.hasNext()) {
			final String name = reader.nextName();

			if ("Adresse".equals(name)) {
				setAddress(reader.nextString());
			} else if ("Uddeler".equals(name)) {
				setAwards(reader.nextString());
			} else if ("KaedeId".equals(name)) {
				setBrandId(reader.nextInt());
			} else if ("By".equals(name)) {
				setCity(reader.nextString());
			} else if ("AdrKoordinat".equals(name)) {
				// The nested parser consumes the whole coordinate object, leaving the reader at
				// the next key of the store object.
				StoreCoordinates coords = new StoreCoordinatesJson().fromJson(reader);
				setStoreCoordinates(coords);
			} else if ("Afdelinger".equals(name)) {
				reader.beginArray();
				List<StoreDepartment> deps = new ArrayList<StoreDepartment>();
				while (reader.hasNext()) {
					StoreDepartment dep = new StoreDepartmentJson().fromJson(reader);
					deps.add(dep);
				}
				// Departments are buffered in a list because the count is unknown until the JSON
				// array ends; an empty JSON array gives a zero-length array, not null.
				setDepartments(deps.toArray(new StoreDepartment[deps.size()]));
				reader.endArray();
			} else if ("Afstand".equals(name)) {
				setDistance(reader.nextInt());
			} else if ("Navn".equals(name)) {
				setName(reader.nextString());
			} else if ("Fax".equals(name)) {
				setFax(reader.nextString());
			} else if ("Id".equals(name)) {
				setId(reader.nextLong());
			} else if ("IsOpen".equals(name)) {
				setOpen(reader.nextBoolean());
			} else if ("Kardex".equals(name)) {
				setKardex(reader.nextInt());
			} else if ("Markeringer".equals(name)) {
				reader.beginArray();
				List<String> marks = new ArrayList<String>();
				while (reader.hasNext()) {
					marks.add(reader.nextString());
				}
				setMarkings(marks.toArray(new String[marks.size()]));
				reader.endArray();
			} else if ("Aabningstider".equals(name)) {
				setOpeningHours(new ShopOpeningHoursJson().fromJson(reader));
			} else if ("Formand".equals(name)) {
				setPresident(reader.nextString());
			} else if ("Smiley".equals(name)) {
				setSmiley(reader.nextString());
			} else if ("PostNummer".equals(name)) {
				setZipCode(reader.nextInt());
			} else if ("Telefon".equals(name)) {
				setTelephone(reader.nextString());
			} else {
				// Unrecognised keys have their whole value skipped, nested objects included, so
				// extra server fields do not break parsing.
				reader.skipValue();
			}
		}

		reader.endObject();

		return this;
	}

}
