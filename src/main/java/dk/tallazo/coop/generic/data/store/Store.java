/*
 * Holds one store record as parsed from JSON by Gson, covering identity, address and contact
 * fields, coordinates, departments, markings and a nested OpeningHours, and moves it between
 * Android components as a Parcelable. writeToParcel and the private Parcel constructor handle the
 * eighteen fields in one fixed order. They nest OpeningHours and StoreCoordinates with
 * writeParcelable and write departments as a typed array. The static getTodaysOpeningHours maps
 * the device calendar's current weekday onto the day numbers in an OpeningHours current list.
 */
package dk.tallazo.coop.generic.data.store;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Calendar;

public class Store implements Parcelable {
    public static final String KEY_AWARDS = "Uddeler";
    public static final String KEY_ZIP_CODE = "PostNummer";
    public static final String KEY_PRESIDENT = "Formand";
    public static final String KEY_ID = "Id";
    public static final String KEY_KARDEX = "Kardex";
    public static final String KEY_NAME = "Navn";
    public static final String KEY_TELEPHONE = "Telefon";
    public static final String KEY_DISTANCE = "Afstand";
    public static final String KEY_ADDRESS = "Adresse";
    public static final String KEY_OPENING_HOURS = "Aabningstider";
    public static final String KEY_IS_OPEN = "IsOpen";
    public static final String KEY_FAX = "Fax";
    public static final String KEY_BRAND_ID = "KaedeId";
    public static final String KEY_MARKINGS = "Markeringer";
    public static final String KEY_COORDINATES = "AdrKoordinat";
    public static final String KEY_CITY = "By";
    public static final String KEY_SMILEY = "Smiley";
    public static final String KEY_DEPARTMENTS = "Afdelinger";


    /**
     * CREATOR lets a Parcel or Bundle rebuild a Store through the private Parcel constructor.
     */
    public static final Creator<Store> CREATOR = new Creator<Store>() {
        @Override
        public Store createFromParcel(Parcel source) {
            return new Store(source);
        }

        @Override
        public Store[] newArray(int size) {
            return new Store[size];
        }
    };

    @Expose
    @SerializedName(KEY_ID)
    private long id;

    @Expose
    @SerializedName(KEY_NAME)
    private String name;

    /**
     * Nested object parsed from the KEY_OPENING_HOURS value; its current array is what
     * getTodaysOpeningHours searches.
     */
    @Expose
    @SerializedName(KEY_OPENING_HOURS)
    private OpeningHours openingHours;

    @Expose
    @SerializedName(KEY_COORDINATES)
    private StoreCoordinates storeCoordinates;

    @Expose
    @SerializedName(KEY_ADDRESS)
    private String address;

    @Expose
    @SerializedName(KEY_DEPARTMENTS)
    private StoreDepartment[] departments;

    @Expose
    @SerializedName(KEY_DISTANCE)
    private int distance;

    @Expose
    @SerializedName(KEY_CITY)
    private String city;

    @Expose
    @SerializedName(KEY_FAX)
    private String fax;

    @Expose
    @SerializedName(KEY_PRESIDENT)
    private String president;

    /**
     * Taken as delivered in the JSON; nothing here recomputes it from the opening hours.
     */
    @Expose
    @SerializedName(KEY_IS_OPEN)
    private boolean isOpen;

    @Expose
    @SerializedName(KEY_BRAND_ID)
    private int brandId;

    @Expose
    @SerializedName(KEY_KARDEX)
    private int kardex;

    @Expose
    @SerializedName(KEY_MARKINGS)
    private String[] markings;

    @Expose
    @SerializedName(KEY_ZIP_CODE)
    private int zipCode;

    @Expose
    @SerializedName(KEY_SMILEY)
    private String smiley;

    @Expose
    @SerializedName(KEY_TELEPHONE)
    private String telephone;

    @Expose
    @SerializedName(KEY_AWARDS)
    private String awards;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public OpeningHours getOpeningHours() {
        return openingHours;
    }

    public void setOpeningHours(OpeningHours openingHours) {
        this.openingHours = openingHours;
    }

    public StoreCoordinates getStoreCoordinates() {
        return storeCoordinates;
    }

    public void setStoreCoordinates(StoreCoordinates storeCoordinates) {
        this.storeCoordinates = storeCoordinates;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public StoreDepartment[] getDepartments() {
        return departments;
    }

    public void setDepartments(StoreDepartment[] departments) {
        this.departments = departments;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getPresident() {
        return president;
    }

    public void setPresident(String president) {
        this.president = president;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public void setOpen(boolean open) {
        isOpen = open;
    }

    public int getBrandId() {
        return brandId;
    }

    public void setBrandId(int brandId) {
        this.brandId = brandId;
    }

    public int getKardex() {
        return kardex;
    }

    public void setKardex(int kardex) {
        this.kardex = kardex;
    }

    public String[] getMarkings() {
        return markings;
    }

    public void setMarkings(String[] markings) {
        this.markings = markings;
    }

    public int getZipCode() {
        return zipCode;
    }

    public void setZipCode(int zipCode) {
        this.zipCode = zipCode;
    }

    public String getSmiley() {
        return smiley;
    }

    public void setSmiley(String smiley) {
        this.smiley = smiley;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getAwards() {
        return awards;
    }

    public void setAwards(String awards) {
        this.awards = awards;
    }

    /**
     * Reads fields back in exactly the order writeToParcel wrote them; inserting, removing or
     * reordering a field on one side only shifts every later read onto the wrong bytes.
     */
    private Store(Parcel in) {
        id = in.readLong();
        name = in.readString();
        // readParcelable needs a class loader to resolve the class name that writeParcelable
        // stored ahead of each nested object; a null object written there reads back as null.
        ClassLoader loader = this.getClass().getClassLoader();
        openingHours = in.readParcelable(loader);
        storeCoordinates = in.readParcelable(loader);
        address = in.readString();
        // A null departments array written by writeTypedArray comes back as null, not as an empty
        // array, and the same holds for markings through createStringArray.
        departments = in.createTypedArray(StoreDepartment.CREATOR);
        distance = in.readInt();
        city = in.readString();
        fax = in.readString();
        president = in.readString();
        // The boolean is stored inverted: writeToParcel writes true as 0, so == 0 restores the
        // original value.
        isOpen = in.readInt() == 0;
        brandId = in.readInt();
        kardex = in.readInt();
        markings = in.createStringArray();
        zipCode = in.readInt();
        smiley = in.readString();
        telephone = in.readString();
        awards = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        // The flags are passed on to the nested parcelables, while the departments array below is
        // written with 0.
        dest.writeParcelable(openingHours, flags);
        dest.writeParcelable(storeCoordinates, flags);
        dest.writeString(address);
        dest.writeTypedArray(departments, 0);
        dest.writeInt(distance);
        dest.writeString(city);
        dest.writeString(fax);
        dest.writeString(president);
        dest.writeInt(isOpen ? 0 : 1);
        dest.writeInt(brandId);
        dest.writeInt(kardex);
        dest.writeStringArray(markings);
        dest.writeInt(zipCode);
        dest.writeString(smiley);
        dest.writeString(telephone);
        dest.writeString(awards);
    }

    /**
     * Gson builds the object with this constructor before assigning fields from JSON.
     */
    public Store() {
    }


    /**
     * Helper method to find todays opening hours object
     *
     * @param openingHours  The current opening hours for a store
     * @return              Todays opening hours
     */
    public static BaseOpeningHours getTodaysOpeningHours(OpeningHours openingHours) {
        // Stays null if no entry in the current list matches today, and the caller receives that
        // null.
        BaseOpeningHours todayOpeningHours = null;
        // Calendar uses the default time zone and locale. For example, on a Wednesday DAY_OF_WEEK
        // is 4, so the entry with day number 3 is chosen; Saturday gives 6.
        int androidDayNumber = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;  // Calendar days start on sunday '1'; shifted so sunday is '0'

        // Throws NullPointerException if openingHours or its current array is null. The loop does
        // not stop at a match, so with duplicate day numbers the last matching entry wins.
        for (BaseOpeningHours hours : openingHours.getCurrent()) {
            if (hours.getDayNumber() == androidDayNumber) {
                todayOpeningHours = hours;
            }
        }
        return todayOpeningHours;
    }

}
