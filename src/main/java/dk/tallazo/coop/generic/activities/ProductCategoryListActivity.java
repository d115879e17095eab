/*
 * Category screen: it shows the product category layout, reports its own class name as the tracked
 * screen and shows the up arrow in the action bar.
 */
package dk.tallazo.coop.generic.activities;

import android.os.Bundle;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.AnalyticLogUtils;
import dk.tallazo.coop.generic.ui.generic.BaseActivity;

public class ProductCategoryListActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_categories);
		
		AnalyticLogUtils.getInstance().trackScreen(this.getClass().getSimpleName());
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
}
