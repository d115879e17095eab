/*
 * Parses one offer product from JSON into this instance, which is itself the Product handed
 * onward. Nested price, category and image objects are each parsed into a fresh Json instance, so
 * the product keeps independent references. The outer ProductJson can be reused because reset
 * returns every field to its empty value before the next element. That includes fields fromJson
 * never sets, such as the member and bought flags.
 */
package dk.tallazo.coop.generic.data.json;

import com.google.gson.stream.JsonReader;

import dk.tallazo.coop.generic.data.OfferType;
import dk.tallazo.coop.generic.data.Product;
import dk.tallazo.coop.generic.data.ProductImage;
import dk.tallazo.coop.generic.data.json.api.JsonParcelable;

import java.io.IOException;

/**
 * <table>
 * <tr><td>product id</td><td>"Id"</td></tr>
 * <tr><td>category</td><td>"Kategori"</td></tr>
 * <tr><td>amount expression</td><td>"Maengdeangivelse"</td></tr>
 * <tr><td>title</td><td>"Betegnelse"</td></tr>
 * <tr><td>description</td><td>"Varebeskrivelse"</td></tr>
 * <tr><td>quantity description</td><td>"VaremaengdeBeskrivelse"</td></tr>
 * <tr><td>price comparison</td><td>"Prissammenligning"</td></tr>
 * <tr><td>special price</td><td>"TilbudsPris"</td></tr>
 * <tr><td>save price</td><td>"SparBudskabPris"</td></tr>
 * <tr><td>regular price</td><td>"NormalPris"</td></tr>
 * <tr><td>product images</td><td>"Billeder"</td></tr>
 * <tr><td>type</td><td>"TilbudsType"</td></tr>
 * <tr><td>validity</td><td>"Gyldighed"</td></tr>
 * <tr><td>"free choice" indicator</td><td>"Fritvalg"</td></tr>
 * </table>
 */
class ProductJson extends Product implements JsonParcelable {
	@Override
	public void reset() {
		// The local id is set to -1, and fromJson stores the feed's "Id" only as the external id,
		// so parsing never fills in the local id.
		this.setId(-1L);
		this.setExternalId(-1L);
		this.setCategory(null);
		this.setQuantityExpression(null);
		this.setTitle(null);
		this.setDescription(null);
		this.setQuantityDescription(null);
		this.setPriceComparison(null);
		this.setSavePrice(null);
		this.setSpecialPrice(null);
		this.setRegularPrice(null);
		// Clearing the images matters because fromJson adds them one by one through
		// addProductImage rather than setting the whole collection.
		this.setProductImages(null);
		this.setOfferType(null);
		this.setValidPeriod(null);
		this.setFreeChoise(null);
		this.setIsUser(0);
		this.setIsMember(0);
		this.setNeedToBuy(0);
		this.setIsBought(0);
		this.setFavoritesList(null);
	}
	@Override
	public Product fromJson(final JsonReader reader) throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			final String name = reader.nextName();
			if ("Id".equals(name)) {
				this.setExternalId(reader.nextLong());
			} else if ("Kategori".equals(name)) {
				this.setCategory(new ProductCategoryJson().fromJson(reader));
			} else if ("Maengdeangivelse".equals(name)) {
				this.setQuantityExpression(reader.nextString());
			} else if ("Betegnelse".equals(name)) {
				this.setTitle(reader.nextString());
			} else if ("Varebeskrivelse".equals(name)) {
				this.setDescription(reader.nextString());
			} else if ("VaremaengdeBeskrivelse".equals(name)) {
				this.setQuantityDescription(reader.nextString());
			} else if ("Prissammenligning".equals(name)) {
				this.setPriceComparison(reader.nextString());
			} else if ("SparBudskabPris".equals(name)) {
				// Separate PriceJson objects are created for the save, special and regular prices,
				// so the three never share one instance.
				this.setSavePrice(new PriceJson().fromJson(reader));
			} else if ("TilbudsPris".equals(name)) {
				this.setSpecialPrice(new PriceJson().fromJson(reader));
			} else if ("NormalPris".equals(name)) {
				this.setRegularPrice(new PriceJson().fromJson(reader));
			} else if ("Billeder".equals(name)) {
				// Each image is given this product through setProduct before it is added, so the
				// image and the product point at each other.
				reader.beginArray();
				while (reader.hasNext()) {
					final ProductImage item = new ProductImageJson().fromJson(reader);
					item.setProduct(this);
					this.addProductImage(item);
				}
				reader.endArray();
			} else if ("TilbudsType".equals(name)) {
				this.setOfferType(OfferType.toEnum(reader.nextString()));
			} else if ("Gyldighed".equals(name)) {
				this.setValidPeriod(reader.nextString());
			} else if ("Fritvalg".equals(name)) {
				this.setFreeChoise(reader.nextString());
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return this;
	}
	
}
