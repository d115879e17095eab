/*
 * Shows further details for the Store passed in the intent: an awards line under a chief heading,
 * then each department's name followed by its opening hours. Department rows are inflated one by
 * one into the container layout, and the hours are merged into day ranges and turned into views by
 * methods inherited from BaseStoreActivity.
 */
package dk.tallazo.coop.generic.activities;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.flurry.android.FlurryAgent;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.AnalyticLogUtils;
import dk.tallazo.coop.generic.core.FontManager;
import dk.tallazo.coop.generic.data.store.Store;
import dk.tallazo.coop.generic.data.store.StoreDepartment;
import dk.tallazo.coop.generic.ui.generic.BaseStoreActivity;

public class StoreMoreDetailsActivity extends BaseStoreActivity {

	private final static String LOG_TAG = StoreMoreDetailsActivity.class.getSimpleName();

	public static final String EXTRA_STORE = "store";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_store_more_details);
		AnalyticLogUtils.getInstance().trackScreen(getClass().getSimpleName());

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		LinearLayout container = (LinearLayout) findViewById(R.id.container);

		// The store extra is required; its awards and departments drive the two sections below.
		Store store = getIntent().getParcelableExtra(EXTRA_STORE);
		String awards = store.getAwards();

		initStoreChiefSection(awards);
		initOpeningHoursSection(store, container);
		FlurryAgent.logEvent(LOG_TAG, null);
	}

	/**
	 * Only a non-empty awards string reveals the heading, the name line and the divider; otherwise
	 * they keep their layout visibility.
	 */
	protected void initStoreChiefSection(String awards) {
		if (awards.length() > 0) {
			TextView chief = (TextView) findViewById(R.id.chief);
			TextView chiefName = (TextView) findViewById(R.id.chief_name);
			Typeface tf = FontManager.MAIN.getTypeface();
			chief.setTypeface(tf);
			chiefName.setTypeface(tf);
			chiefName.setText(awards);
			chief.setVisibility(View.VISIBLE);
			chiefName.setVisibility(View.VISIBLE);
			findViewById(R.id.divider).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A null or empty department array leaves the title hidden and adds nothing. Each department
	 * adds a bold name row, then a view built from its current opening hours merged into day
	 * ranges.
	 */
	public void initOpeningHoursSection(Store store, ViewGroup container) {

		StoreDepartment[] departments = store.getDepartments();

		if (departments != null && departments.length > 0) {
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			TextView title = (TextView) findViewById(R.id.store_extra_title);
			Typeface tf = FontManager.MAIN_BOLD.getTypeface();
			title.setTypeface(tf);
			title.setText(getString(R.string.store_extra_section));
			title.setVisibility(View.VISIBLE);

			for (StoreDepartment dep : departments) {
				// Inflating against the container with attachToRoot false gives the row the
				// container's layout params while still returning the TextView itself, so it can
				// be set up before addView.
				TextView depTextView = (TextView) layoutInflater.inflate(R.layout.store_more_department_name,
						container, false);
				depTextView.setText(dep.getName());
				depTextView.setTypeface(tf);
				container.addView(depTextView);
				makeViewForOpeningHours(container, mergeDaysToRanges(dep.getOpeningHours().getCurrent()));
			}
		}
	}

}
