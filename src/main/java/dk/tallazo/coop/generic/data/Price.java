package dk.tallazo.coop.generic.data;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.db.GenericEntity;
import dk.tallazo.coop.generic.db.dao.PriceDao;

import java.text.NumberFormat;

/**
 * One price of a product (regular, save or special): the amount as the server sends it and the
 * label shown with it.
 */
@DatabaseTable(daoClass = PriceDao.class, tableName = Price.TABLE_NAME)
public class Price extends GenericEntity {

    public static final String TABLE_NAME = "PRICE";
    public static final String COLUMN_AMOUNT = "AMOUNT";
    public static final String COLUMN_NAME = "NAME";

    @DatabaseField(columnName = COLUMN_AMOUNT)
    private String amount;

    @DatabaseField(columnName = COLUMN_NAME)
    private String name;

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Formats the amount of a price; "" when there is no price or no amount.
     */
    public static String formatPrice(Price price) {
        return price == null ? "" : formatPrice(price.getAmount());
    }

    /**
     * Formats an amount with the application's number format and two decimals: "12.5", "12,5"
     * and "12,50" all give "12,50". An amount that is not a number is returned as it is, and
     * null or an empty amount gives "".
     */
    public static String formatPrice(String amount) {
        if (TextUtils.isEmpty(amount)) {
            return "";
        }
        try {
            final double value = Double.parseDouble(amount.trim().replace(',', '.'));
            final NumberFormat format = (NumberFormat) CoopApplication.getInstance().getNumberFormat().clone();
            format.setMinimumFractionDigits(2);
            return format.format(value);
        } catch (NumberFormatException e) {
            return amount;
        }
    }
}
