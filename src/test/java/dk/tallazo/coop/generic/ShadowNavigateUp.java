package dk.tallazo.coop.generic;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * The task stack's part in going up, which Robolectric leaves out: the screen finishes and the
 * parent (standard launch mode) is started afresh, for Host.follow to pick up. Set for all tests in
 * robolectric.properties, as a shadow of Activity must be the same in every test of the JVM.
 */
@Implements(Activity.class)
public class ShadowNavigateUp extends ShadowActivity {

    @Implementation
    protected boolean navigateUpTo(Intent upIntent) {
        realActivity.startActivity(new Intent(upIntent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        realActivity.finish();
        return true;
    }
}
