package dk.tallazo.coop.generic.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import dk.tallazo.coop.generic.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppTypeTest {

    @Test
    public void theBuiltFlavourIsTheKvicklyChain() {
        String appId = RuntimeEnvironment.getApplication().getString(R.string.app_id);
        assertEquals(AppType.KVICKLY, AppType.toEnum(appId));
    }

    @Test
    public void anUnknownChainIdIsRefused() {
        assertThrows(IllegalStateException.class, () -> AppType.toEnum("5"));
        assertThrows(IllegalStateException.class, () -> AppType.toEnum(null));
    }
}
