/*
 * Plus offer screen that inflates its layout, records a screen view for analytics and sets up the
 * shared views through initCommonViews.
 */
package dk.tallazo.coop.generic.activities;

import android.os.Bundle;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.AnalyticLogUtils;

public class CoopBenefitPlusOfferActivity extends CoopBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_coop_benefit_plus_offer);
        
        AnalyticLogUtils.getInstance().trackScreen(getClass().getSimpleName());
        
        initCommonViews();
    }
}
