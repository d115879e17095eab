/*
 * A flat, parcelable snapshot of a product offer shown as a special-offer banner. It holds only
 * strings and the product id, so it can travel between Android components. The from factory copies
 * fields out of a Product. The Parcel constructor and writeToParcel must read and write the same
 * ten fields in the same order, and CREATOR ties the two together for the framework. getBannerType
 * always reports SPECIAL_OFFER.
 */
package dk.tallazo.coop.generic.data;

import android.os.Parcel;
import android.os.Parcelable;

public class SpecialOfferBanner implements CoopBanner {

    private long productId;
    private String title;
    private String regularPrice;
    private String regularPriceName;
    private String specialPrice;
    private String specialPriceName;
    private String priceComparison;
    private String validPeriod;
    private String quantityExpression;
    private String iconUrl;

    public SpecialOfferBanner() {
    }

    /**
     * Leaves every text field null; only the product id is set.
     */
    public SpecialOfferBanner(long productId) {
        this.productId = productId;
    }

    /**
     * Reads in exactly the order writeToParcel writes: one long, then nine strings. Adding,
     * removing or reordering a field here without the same change there shifts every later value
     * into the wrong field.
     */
    private SpecialOfferBanner(Parcel source) {
        productId = source.readLong();
        title = source.readString();
        regularPrice = source.readString();
        regularPriceName = source.readString();
        specialPrice = source.readString();
        specialPriceName = source.readString();
        priceComparison = source.readString();
        validPeriod = source.readString();
        quantityExpression = source.readString();
        iconUrl = source.readString();
    }

    /**
     * Builds a detached copy, so the banner no longer needs the Product afterwards. A missing
     * regular or special price yields empty strings for amount and name, never null. Comparison,
     * period and quantity text are copied as they are and may be null.
     */
    public static SpecialOfferBanner from(Product product) {
        SpecialOfferBanner banner = new SpecialOfferBanner();
        banner.productId = product.getId();
        banner.title = product.getTitle();

        Price regularPrice = product.getRegularPrice();
        // The defaults are set first so that a product without a regular price still produces a
        // non-null empty string, which callers can display or test with isEmpty.
        banner.regularPrice = "";
        banner.regularPriceName = "";
        if (regularPrice != null) {
            banner.regularPrice = regularPrice.getAmount();
            banner.regularPriceName = regularPrice.getName();
        }

        Price specialPrice = product.getSpecialPrice();
        banner.specialPrice = "";
        banner.specialPriceName = "";
        if (specialPrice != null) {
            banner.specialPrice = specialPrice.getAmount();
            banner.specialPriceName = specialPrice.getName();
        }

        banner.priceComparison = product.getPriceComparison();
        banner.validPeriod = product.getValidPeriod();
        banner.quantityExpression = product.getQuantityExpression();

        // Only the BIG image is used; if the product has none, iconUrl stays null.
        ProductImage icon = product.getProductImage(ImageSize.BIG);
        if (icon != null) {
            banner.iconUrl = icon.getUrl();
        }
        return banner;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags apply.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must mirror the Parcel constructor field for field.
        dest.writeLong(productId);
        dest.writeString(title);
        dest.writeString(regularPrice);
        dest.writeString(regularPriceName);
        dest.writeString(specialPrice);
        dest.writeString(specialPriceName);
        dest.writeString(priceComparison);
        dest.writeString(validPeriod);
        dest.writeString(quantityExpression);
        dest.writeString(iconUrl);
    }

    public long getProductId() {
        return productId;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getRegularPrice() {
        return regularPrice;
    }

    public void setRegularPrice(String regularPrice) {
        this.regularPrice = regularPrice;
    }

    public String getRegularPriceName() {
        return regularPriceName;
    }

    public void setRegularPriceName(String regularPriceName) {
        this.regularPriceName = regularPriceName;
    }

    public String getSpecialPrice() {
        return specialPrice;
    }

    public void setSpecialPrice(String specialPrice) {
        this.specialPrice = specialPrice;
    }

    public String getSpecialPriceName() {
        return specialPriceName;
    }

    public void setSpecialPriceName(String specialPriceName) {
        this.specialPriceName = specialPriceName;
    }

    public String getPriceComparison() {
        return priceComparison;
    }

    public void setPriceComparison(String priceComparison) {
        this.priceComparison = priceComparison;
    }

    public String getValidPeriod() {
        return validPeriod;
    }

    public void setValidPeriod(String validPriod) {
        this.validPeriod = validPriod;
    }

    public String getQuantityExpression() {
        return quantityExpression;
    }

    public void setQuantityExpression(String quantityExpression) {
        this.quantityExpression = quantityExpression;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    @Override
    public BannerType getBannerType() {
        return BannerType.SPECIAL_OFFER;
    }

    /**
     * Required by Parcelable: the framework calls createFromParcel to rebuild banners and newArray
     * to size arrays of them.
     */
    public static final Parcelable.Creator<SpecialOfferBanner> CREATOR = new Parcelable.Creator<SpecialOfferBanner>() {
        @Override
        public SpecialOfferBanner[] newArray(int size) {
            return new SpecialOfferBanner[size];
        }

        @Override
        public SpecialOfferBanner createFromParcel(Parcel source) {
            return new SpecialOfferBanner(source);
        }
    };
}
