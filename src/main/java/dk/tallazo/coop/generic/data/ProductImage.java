/*
 * Maps one row of PRODUCT_IMAGE through OrmLite: an image URL, its size, and the product it
 * belongs to, linked through the PRODUCT_ID foreign column. The second setSize accepts the feed's
 * text key, so parsing code can pass the raw key instead of the enum.
 */
package dk.tallazo.coop.generic.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import dk.tallazo.coop.generic.db.GenericEntity;
import dk.tallazo.coop.generic.db.dao.ProductImageDao;

/**
 * One image URL of a given size belonging to a product. A product holds at most one image per
 * size.
 */
@DatabaseTable(daoClass = ProductImageDao.class, tableName = ProductImage.TABLE_NAME)
public class ProductImage extends GenericEntity {

    public static final String TABLE_NAME = "PRODUCT_IMAGE";
    public static final String COLUMN_IMAGE_URL = "IMAGE_URL";
    public static final String COLUMN_IMAGE_SIZE = "IMAGE_SIZE";
    public static final String FK_COLUMN_PRODUCT_ID = "PRODUCT_ID";

    @DatabaseField(columnName = COLUMN_IMAGE_URL)
    private String url;

    /**
     * uniqueCombo on this field and on product makes the pair (IMAGE_SIZE, PRODUCT_ID) unique in
     * the table. Inserting a second image of the same size for the same product is rejected by the
     * database.
     */
    @DatabaseField(columnName = COLUMN_IMAGE_SIZE, uniqueCombo = true)
    private ImageSize size;

    /**
     * As a foreign field, only the product's id is stored in PRODUCT_ID. A loaded image's product
     * holds just that id unless it is refreshed.
     */
    @DatabaseField(columnName = FK_COLUMN_PRODUCT_ID, foreign = true, uniqueCombo = true)
    private Product product;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public ImageSize getSize() {
        return size;
    }

    public void setSize(ImageSize size) {
        this.size = size;
    }

    /**
     * Converts the feed's size key through ImageSize.toEnum.
     */
    public void setSize(String sizeKey) {
        this.size = ImageSize.toEnum(sizeKey);
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }
}
