package dk.tallazo.coop.generic.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An item picked in the web catalogue, to be put on the shopping list. It is read from the JSON of
 * an ipapershop:// link or built from the page's requests.
 */
public class CatalogueOffer {

    public static final String KEY_PRODUCT_ID = "id";
    public static final String KEY_NAME = "name";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_PRICE = "price";
    public static final String KEY_COUNT = "count";

    @Expose
    @SerializedName(KEY_PRODUCT_ID)
    private String productId;

    @Expose
    @SerializedName(KEY_NAME)
    private String name;

    @Expose
    @SerializedName(KEY_DESCRIPTION)
    private String description;

    @Expose
    @SerializedName(KEY_PRICE)
    private double price;

    @Expose
    @SerializedName(KEY_COUNT)
    private int count;

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
