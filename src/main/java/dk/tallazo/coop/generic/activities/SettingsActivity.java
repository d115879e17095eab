/*
 * Settings screen with a general-offers notification switch, a login panel and a banner. It
 * subscribes to the session dirty event in onCreate and unsubscribes in onDestroy; onStart
 * rebuilds the panel and switches only when that event is marked dirty for this class. The switch
 * is loaded from NotificationUtil during setup and written back on every pause. The banner opens
 * another app, or its store page when that app isn't installed.
 */
package dk.tallazo.coop.generic.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.AnalyticLogUtils;
import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.core.DirtyStateManager;
import dk.tallazo.coop.generic.core.FontManager;
import dk.tallazo.coop.generic.core.oauth.LoginActivity;
import dk.tallazo.coop.generic.gcm.NotificationUtil;

import org.jraf.android.backport.switchwidget.Switch;

public class SettingsActivity extends CoopBasePanelActivity {

    static final String CLASS_NAME = SettingsActivity.class.getSimpleName();
    private DirtyStateManager mDirtyStateManager;
    private Switch mGeneralNotifSwitch;
    private TextView mGeneralOfferSwitchLabel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tracking
        AnalyticLogUtils.getInstance().trackScreen(this.getClass().getSimpleName());

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setCustomView(R.layout.view_logo);
        actionBar.setDisplayShowCustomEnabled(true);

        mDirtyStateManager = CoopApplication.getInstance().getDirtyStateManager();
        // The subscription is keyed by this class's name and must be paired with the unsubscribe
        // in onDestroy.
        mDirtyStateManager.subscribe(DirtyStateManager.EVENT_SESSION, CLASS_NAME);

        // The layout must be set before initViews and initCoopPanel, which look up views in it.
        setContentView(R.layout.activity_preference);
        initViews();
        initCoopPanel();

        findViewById(R.id.banner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns null when the target package isn't installed; the code then falls back
                // to a market URI for the same package.
                Intent intent = getPackageManager().getLaunchIntentForPackage("dk.coop.coopplus");
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW);
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    goToMarket.setData(Uri.parse("market://details?id=dk.coop.coopplus"));
                    startActivity(goToMarket);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        mDirtyStateManager.unsubscribe(DirtyStateManager.EVENT_SESSION, CLASS_NAME);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mDirtyStateManager.isDirty(DirtyStateManager.EVENT_SESSION, CLASS_NAME)) {
            initCoopPanel();
            setupSwitches();
        }
    }

    @Override
    protected void onPause() {
        Context context = getApplicationContext();
        // Applies the switch's current state on every pause, even if unchanged. When the switch is
        // disabled because GCM is unsupported, its checked value is still applied.
        if (mGeneralNotifSwitch.isChecked()) {
            NotificationUtil.enableGeneralNotifications(context);
        } else {
            NotificationUtil.disableGeneralNotifications(context);
        }

        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The login button is handled here; every other click is passed to the base panel
        // activity.
        if (R.id.login_button == id) {
            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
        } else {
            super.onClick(view);
        }
    }

    private void initViews() {
        mGeneralNotifSwitch = (Switch) findViewById(R.id.general_offers_switch);
        mGeneralOfferSwitchLabel = (TextView) findViewById(R.id.text_view_general_switch);

        TextView offerDesc = (TextView) findViewById(R.id.text_view_offers_desc);
        TextView badge = (TextView) findViewById(R.id.text_view_badge_desc);
        TextView addToShoppingList = (TextView) findViewById(R.id.text_view_add_to_shopping_list_desc);
        TextView addedToShoppintList = (TextView) findViewById(R.id.text_view_added_to_shopping_list);
        TextView addToFavourite = (TextView) findViewById(R.id.text_view_add_to_favourite);
        TextView removeFromFavourite = (TextView) findViewById(R.id.text_view_remove_from_favourite);

        final Typeface font = FontManager.MAIN.getTypeface();
        mGeneralOfferSwitchLabel.setTypeface(font);
        offerDesc.setTypeface(font);
        badge.setTypeface(font);
        addToShoppingList.setTypeface(font);
        addedToShoppintList.setTypeface(font);
        addToFavourite.setTypeface(font);
        removeFromFavourite.setTypeface(font);
        // Runs after the switch and label are looked up, because setupSwitches reads both.
        setupSwitches();
    }

    private void setupSwitches() {
        Context context = getApplicationContext();
        boolean isGCMSupported = NotificationUtil.isGCMSupported(context);
        // The checked state reflects the stored setting. The switch and its label are enabled only
        // when GCM is supported, so the label greys out in step with the switch.
        mGeneralNotifSwitch.setChecked(NotificationUtil.isEnabledForGeneral(context));
        mGeneralNotifSwitch.setEnabled(isGCMSupported);
        mGeneralOfferSwitchLabel.setEnabled(isGCMSupported);
    }
}
