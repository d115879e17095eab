/*
 * Profile screen base that adds to the panel activity an action bar with up navigation and a
 * custom profile view holding a logout button. A logout click clears the stored OAuth token pair,
 * drops the cached member info and turns off special notifications. It then re-registers the
 * device's push id with the server and finishes the screen. Every other click goes to the panel's
 * handler.
 */
package dk.tallazo.coop.generic.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.google.android.gcm.GCMRegistrar;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.AnalyticLogUtils;
import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.core.FontManager;
import dk.tallazo.coop.generic.gcm.NotificationUtil;

/**
 * Base coop profile activity
 */

public class CoopBaseProfileActivity extends CoopBasePanelActivity {

    // UI variable
    protected ActionBar mActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        AnalyticLogUtils.getInstance().trackScreen(getClass().getSimpleName());

        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setCustomView(R.layout.view_coop_profile);
        mActionBar.setDisplayShowCustomEnabled(true);

        // Looked up after setCustomView, so the button from the custom action bar view exists and
        // can be wired to this activity's onClick.
        Button logoutButton = (Button) findViewById(R.id.logout_button);
        logoutButton.setTypeface(FontManager.COOP.getTypeface());
        logoutButton.setOnClickListener(this);
    }

    /**
     * onClick listener on view. Handles the logout button, other clicks are
     * passed on to the panel.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.logout_button) {

            SharedPreferences preferences = getSharedPreferences(
                    "secured_preferences", Activity.MODE_PRIVATE);
            // commit writes synchronously, so both tokens are gone from storage before the later
            // logout steps run.
            preferences.edit()
                    .remove("oauth_token")
                    .remove("oauth_token_secret")
                    .commit();

            //Remove member info
            CoopApplication app = (CoopApplication) getApplication();            
            app.setMemberInfo(null);
            
            //Disable devices notifications
            NotificationUtil.disableSpecialNotifications(app);
            
          //Re-register device in backend
            NotificationUtil.forceRegisterOnServer(GCMRegistrar.getRegistrationId(app), app);
                        
            //Finish screen
            finish();
            
        } else {
            // Login, arrow and overlay clicks are handled by the panel activity.
            super.onClick(v);
        }
    }
}
