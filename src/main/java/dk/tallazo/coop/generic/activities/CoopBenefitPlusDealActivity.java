/*
 * Plus deal screen with a single button that opens the plus deal web page through an ACTION_VIEW
 * intent after the shared views are set up.
 */
package dk.tallazo.coop.generic.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.AnalyticLogUtils;
import dk.tallazo.coop.generic.core.FontManager;

public class CoopBenefitPlusDealActivity extends CoopBaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_coop_benefit_plus_deal);

        AnalyticLogUtils.getInstance().trackScreen(getClass().getSimpleName());
        
        initCommonViews();
        
        Button plusDealButton = (Button) findViewById(R.id.button_plus_deal);
        plusDealButton.setTypeface(FontManager.COOP.getTypeface());
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.button_plus_deal) {
            // NO_HISTORY keeps the launched page off the back stack once the user leaves it, so
            // coming back to the app returns here rather than to the page.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.coop_plus_deal_url))).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_FROM_BACKGROUND);
            startActivity(intent);
        }
    }

    
    
}
