/*
 * Checks that the application returns the offer-front activity of the built flavour, and that
 * AppType.toEnum maps a known chain id to its constant but throws IllegalStateException for an
 * unknown id or for null.
 */
package dk.tallazo.coop.generic.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dk.tallazo.coop.generic.activities.OfferFrontKvicklyActivity;

@RunWith(RobolectricTestRunner.class)
public class AppTypeTest {

    @Test
    public void theBuiltFlavourOpensItsOwnOfferFront() {
        CoopApplication app = (CoopApplication) RuntimeEnvironment.getApplication();
        assertEquals(OfferFrontKvicklyActivity.class, app.getOfferFrontActivity());
    }

    @Test
    public void anUnknownChainIdIsRefused() {
        assertEquals(AppType.DAGLI_BRUGSEN, AppType.toEnum("4"));
        assertThrows(IllegalStateException.class, () -> AppType.toEnum("5"));
        assertThrows(IllegalStateException.class, () -> AppType.toEnum(null));
    }
}
