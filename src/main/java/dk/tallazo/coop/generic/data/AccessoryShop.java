/*
 * Store details that Gson reads from JSON keys named by the KEY_ constants, and that also travel
 * between Android components as a Parcelable. Store, association and brand names are strings, and
 * the two ids are ints. writeToParcel and the private Parcel constructor must handle the five
 * fields in the same order, and CREATOR is how Android rebuilds an instance from a parcel.
 */
package dk.tallazo.coop.generic.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AccessoryShop implements Parcelable {

    public static final String KEY_STORE_NAME = "Butiknavn";

    public static final String KEY_ASSOCIATION_NAME = "Foreningsnavn";

    public static final String KEY_BRAND_NAME = "Kaedenavn";

    public static final String KEY_MARKET_ID = "KaedeId";

    public static final String KEY_KARDEX_ID = "KardexId";

    @Expose
    @SerializedName(KEY_STORE_NAME)
    private String storeName;

    @Expose
    @SerializedName(KEY_ASSOCIATION_NAME)
    private String associationName;

    @Expose
    @SerializedName(KEY_BRAND_NAME)
    private String brandName;

    @Expose
    @SerializedName(KEY_MARKET_ID)
    private int marketId;

    @Expose
    @SerializedName(KEY_KARDEX_ID)
    private int kardexId;

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public String getAssociationName() {
        return associationName;
    }

    public void setAssociationName(String associationName) {
        this.associationName = associationName;
    }

    public String getBrandName() {
        return brandName;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public int getMarketId() {
        return marketId;
    }

    public void setMarketId(int marketId) {
        this.marketId = marketId;
    }

    public int getKardexId() {
        return kardexId;
    }

    public void setKardexId(int kardexId) {
        this.kardexId = kardexId;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: three strings, then
     * marketId and kardexId. Reordering only one side would put values in the wrong fields, for
     * example a brand name read as the association name.
     */
    private AccessoryShop(Parcel in) {
        storeName = in.readString();
        associationName = in.readString();
        brandName = in.readString();
        marketId = in.readInt();
        kardexId = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(storeName);
        dest.writeString(associationName);
        dest.writeString(brandName);
        dest.writeInt(marketId);
        dest.writeInt(kardexId);
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild AccessoryShop objects and
     * arrays from a parcel.
     */
    public static final Creator<AccessoryShop> CREATOR = new Creator<AccessoryShop>() {

        @Override
        public AccessoryShop createFromParcel(Parcel in) {
            return new AccessoryShop(in);
        }

        @Override
        public AccessoryShop[] newArray(int size) {
            return new AccessoryShop[size];
        }
    };
}
