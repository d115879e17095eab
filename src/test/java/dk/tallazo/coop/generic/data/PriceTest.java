/*
 * Checks that Price.formatPrice, given a Price or a raw string, turns a dot-decimal amount into
 * two decimals after a comma. It gives an empty string for a null Price, an unset amount or empty
 * text, and returns other text unchanged.
 */
package dk.tallazo.coop.generic.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The prices the offer and shopping-list screens show. */
@RunWith(RobolectricTestRunner.class)
public class PriceTest {

    @Test
    public void pricesShowTwoDecimalsAfterAComma() {
        Price offer = new Price();
        offer.setAmount("12.00");
        assertEquals("12,00", Price.formatPrice(offer));
        assertEquals("4,50", Price.formatPrice("4.5"));
        // No thousands separator is added, so 1234.5 becomes 1234,50.
        assertEquals("1234,50", Price.formatPrice("1234.5"));
        // A catalogue line's price, stored as the app formats it.
        assertEquals("14,00", Price.formatPrice("14,00"));
    }

    @Test
    public void aMissingPriceShowsNothingAndTextStaysAsItIs() {
        assertEquals("", Price.formatPrice((Price) null));
        assertEquals("", Price.formatPrice(new Price()));
        assertEquals("", Price.formatPrice(""));
        assertEquals("See in store", Price.formatPrice("See in store"));
    }
}
