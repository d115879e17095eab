/*
 * Exercises BaseAsyncTaskLoader through RlzBannerLoader without a LoaderManager. load registers a
 * listener that appends each delivered list, starts loading and waits for the first delivery. One
 * test loads from the running server; the other stops the server, expects an empty list with an
 * IOException, then restarts it and forces a second load that clears the stored exception.
 */
package dk.tallazo.coop.generic.core.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dk.tallazo.coop.generic.Host;
import dk.tallazo.coop.generic.data.CoopBanner;
import dk.tallazo.coop.generic.data.loader.RlzBannerLoader;
import dk.tallazo.coop.generic.server.StandInServer;

/** BaseAsyncTaskLoader as the front page uses it: the banner loader's result, and its failure. */
@RunWith(RobolectricTestRunner.class)
public class BaseAsyncTaskLoaderTest {

    @Test
    public void aStartedLoaderDeliversItsResultAndKeepsNoException() {
        Host.startServer();
        RlzBannerLoader loader = new RlzBannerLoader(Host.app());
        List<List<CoopBanner>> delivered = load(loader);
        assertEquals(3, delivered.get(0).size());
        assertNull(loader.getLoadException());
    }

    @Test
    public void aFailedLoadDeliversAnEmptyListWithItsExceptionUntilTheNextLoad() {
        // With the server stopped, the banner request fails.
        StandInServer.stop();
        RlzBannerLoader loader = new RlzBannerLoader(Host.app());
        List<List<CoopBanner>> delivered;
        try {
            delivered = load(loader);
            assertTrue(delivered.get(0).isEmpty());
            assertTrue(loader.getLoadException() instanceof IOException);
        } finally {
            // Restarts the server in finally so that a failed assertion does not leave it down for
            // the next load or test.
            Host.startServer();
        }
        // forceLoad starts a second load on the same loader, and the listener appends its result
        // after the first.
        loader.forceLoad();
        assertTrue(Host.runUntil(() -> delivered.size() == 2, 10000));
        assertEquals(3, delivered.get(1).size());
        assertNull(loader.getLoadException());
    }

    private static List<List<CoopBanner>> load(RlzBannerLoader loader) {
        List<List<CoopBanner>> delivered = new ArrayList<>();
        // The listener records every delivery in order, so index 0 is the first load and index 1
        // the next.
        loader.registerListener(0, (l, data) -> delivered.add(data));
        loader.startLoading();
        assertTrue(Host.runUntil(() -> !delivered.isEmpty(), 10000));
        return delivered;
    }
}
