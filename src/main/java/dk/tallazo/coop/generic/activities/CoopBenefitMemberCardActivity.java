/*
 * Member card screen that shows the signed-in member's barcode and accessory shop details inside a
 * sliding drawer. onCreate finishes at once when no user is authenticated. Otherwise it reads the
 * member info cached on the application object, applies fonts, fills in the shop names and
 * barcode, and makes the service phone line clickable. Back closes an open drawer before leaving
 * the screen, and a tap on the phone line opens the dialer with the service number.
 */
package dk.tallazo.coop.generic.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.AnalyticLogUtils;
import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.core.FontManager;
import dk.tallazo.coop.generic.core.LogWrapper;
import dk.tallazo.coop.generic.core.oauth.CoopAuthUtils;
import dk.tallazo.coop.generic.data.AccessoryShop;
import dk.tallazo.coop.generic.data.MemberInfo;
import dk.tallazo.coop.generic.ui.view.BarcodeView;
import dk.tallazo.coop.generic.ui.view.MemberCardSlidingDrawer;

/**
 * Show member card with barcode and member information
 */
public class CoopBenefitMemberCardActivity extends CoopBaseActivity implements
        View.OnClickListener {

    /**
     * Tag for the warning logged when an unauthenticated user reaches this screen.
     */
    static final String LOG_TAG = CoopBenefitMemberCardActivity.class
            .getSimpleName();

    // UI variable
    private MemberCardSlidingDrawer mCardSlider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_coop_benefit_membercard);

        AnalyticLogUtils.getInstance().trackScreen(getClass().getSimpleName());

        if (!CoopAuthUtils.isAuthenticated()) {
            LogWrapper.w(LOG_TAG,
                    "You are not authenticate to view membercard info.");
            // finish only schedules the close; onCreate returns here without touching the views or
            // the member info.
            finish();
        } else {

            CoopApplication application = (CoopApplication) getApplication();
            // Member info is the copy cached on the application object, which the profile logout
            // sets to null.
            final MemberInfo memberInfo = application.getMemberInfo();

            // Init UI
            mCardSlider = (MemberCardSlidingDrawer) findViewById(R.id.memberCardSlidingDrawer);
            TextView title = (TextView) findViewById(R.id.title);
            TextView paragraph_1 = (TextView) findViewById(R.id.paragraph_1);
            TextView paragraph_2 = (TextView) findViewById(R.id.paragraph_2);
            TextView paragraph_3 = (TextView) findViewById(R.id.paragraph_3);
            TextView heading = (TextView) findViewById(R.id.heading);
            TextView associationName = (TextView) findViewById(R.id.association_name);
            TextView storeName = (TextView) findViewById(R.id.store_name);
            TextView brandName = (TextView) findViewById(R.id.brand_name);
            TextView servicePhone = (TextView) findViewById(R.id.service_phone);
            BarcodeView barcode = (BarcodeView) findViewById(R.id.barcode);

            title.setTypeface(FontManager.COOP_BOLD.getTypeface());
            paragraph_1.setTypeface(FontManager.COOP.getTypeface());
            paragraph_2.setTypeface(FontManager.COOP.getTypeface());
            paragraph_3.setTypeface(FontManager.COOP.getTypeface());
            heading.setTypeface(FontManager.COOP.getTypeface());

            final AccessoryShop accessoryShop = memberInfo.getAccessoriesShop();
            associationName.setTypeface(FontManager.COOP_BOLD.getTypeface());
            associationName.setText(accessoryShop.getAssociationName());

            storeName.setTypeface(FontManager.COOP_BOLD.getTypeface());
            storeName.setText(accessoryShop.getStoreName());

            brandName.setTypeface(FontManager.COOP_BOLD.getTypeface());
            brandName.setText(accessoryShop.getBrandName());

            servicePhone.setTypeface(FontManager.COOP.getTypeface());
            // The number comes from its own resource and is inserted into the label's format
            // string; onClick reads the same resource, so the label and the dialed number stay in
            // step.
            servicePhone.setText(getString(
                    R.string.membercard_service_phone,
                    getString(R.string.membercard_service_phone_number)));
            servicePhone.setOnClickListener(this);

            // Converted with String.valueOf, so a numeric barcode reaches the view as its decimal
            // text.
            barcode.setCode(String.valueOf(memberInfo.getBarcode()));

        }
    }

    /**
     * Overide back key event, close member card slide if it is open
     */
    @Override
    public void onBackPressed() {
        // Back first animates an open drawer shut; only a closed drawer lets back leave the
        // screen.
        if (mCardSlider.isOpened()) {
            mCardSlider.animateClose();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.service_phone) {
            String phone = this
                    .getString(R.string.membercard_service_phone_number);
            // ACTION_DIAL opens the dialer with the number filled in, for example "tel:" followed
            // by the resource number, and leaves placing the call to the user.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(String
                    .format("tel:%s", phone)));
            startActivity(intent);
        }
    }
}
