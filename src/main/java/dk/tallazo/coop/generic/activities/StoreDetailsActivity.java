/*
 * Shows one store's details: a header with name, address, phone, today's hours, an open marker and
 * the distance from the user, then a stack of opening-hour timetables. The store and an optional
 * location arrive as Intent extras, and onCreate must set both fields before initHeader and
 * initOpeningHoursSection read them. When no location is passed, a last-known fix is looked up,
 * and later fixes come back through onLocationChanged to refresh the distance. Clicks dial the
 * store, open the map after a Play services check (retried through onActivityResult), open a
 * more-details screen or view the smiley link.
 */
package dk.tallazo.coop.generic.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.AnalyticLogUtils;
import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.core.FontManager;
import dk.tallazo.coop.generic.core.ILastLocationFinder;
import dk.tallazo.coop.generic.core.LegacyLastLocationFinder;
import dk.tallazo.coop.generic.core.Util;
import dk.tallazo.coop.generic.data.store.BaseOpeningHours;
import dk.tallazo.coop.generic.data.store.OpeningHours;
import dk.tallazo.coop.generic.data.store.OpeningHoursException;
import dk.tallazo.coop.generic.data.store.Store;
import dk.tallazo.coop.generic.ui.generic.BaseStoreActivity;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;

public class StoreDetailsActivity extends BaseStoreActivity implements View.OnClickListener, LocationListener {

    /**
     * Extra keys read in onCreate and reused when this screen launches the map and more-details
     * screens, so all three agree on them.
     */
    public static final String EXTRA_STORE = "store";
    public static final String EXTRA_LOCATION = "location";

    /**
     * The request code for showing the google play services dialog.
     */
    private static final int RQ_PLAY_SERVICE_DIALOG = 500;

    /**
     * The store whose details we are showing to the user.
     */
    private Store mStore;

    /**
     * The location of the user.
     */
    private Location mLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_details);

        AnalyticLogUtils.getInstance().trackScreen(getClass().getSimpleName());

        // Gather the data
        Intent intent = getIntent();
        // Either extra may be absent, in which case getParcelableExtra gives null.
        mLocation = intent.getParcelableExtra(EXTRA_LOCATION);
        mStore = intent.getParcelableExtra(EXTRA_STORE);
        if (mLocation == null) {
            // The listener is set before the lookup so that a later fix can still reach
            // onLocationChanged; the lookup itself may return null, which leaves the distance
            // blank.
            ILastLocationFinder locationFinder = new LegacyLastLocationFinder(this);
            locationFinder.setChangedLocationListener(this);
            mLocation = locationFinder.getLastBestLocation(500, 1800000L);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initHeader();
        initOpeningHoursSection();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Replaces the stored location and recomputes the distance text, which also serves a
        // location first found after onCreate.
        mLocation = location;
        updateStoreDistance();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.bu_store_phone_details) {
            // Builds a tel: URI from the store phone number; ACTION_DIAL opens the dialer with the
            // number filled in but does not place the call.
            Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse(String.format("tel:%s", mStore.getTelephone())));
            startActivity(dial);
        } else if (id == R.id.bu_store_locate) {
            // Passing the request code lets a Play services dialog report back to
            // onActivityResult, which then opens the map.
            if (Util.isGooglePlayServicesAvailable(this, RQ_PLAY_SERVICE_DIALOG)) {
                startMapActivity();
            }
        } else if (id == R.id.bu_detailed_view_more) {
            Intent intent = new Intent(this, StoreMoreDetailsActivity.class);
            intent.putExtra(EXTRA_STORE, mStore);
            startActivity(intent);
        } else if (id == R.id.image_view_smiley) {
            // The smiley value is parsed as a URI as it stands; NO_HISTORY keeps the viewer out of
            // the back stack.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s", mStore.getSmiley())))
                    .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_FROM_BACKGROUND);
            startActivity(intent);
        }
    }

    /**
     * Start the store map.
     */
    private void startMapActivity() {
        Intent intent =
                new Intent(this, StoreMapActivity.class);
        intent.putExtra(EXTRA_STORE, mStore);
        intent.putExtra(EXTRA_LOCATION, mLocation);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for the Play services request opens the map; every other result
        // goes to the superclass.
        if (resultCode == RESULT_OK && requestCode == RQ_PLAY_SERVICE_DIALOG) {
            startMapActivity();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Initializes the header.
     */
    public void initHeader() {

        Button storePhoneNumber = (Button) findViewById(R.id.bu_store_phone_details);
        Button storeLocateOnMap = (Button) findViewById(R.id.bu_store_locate);

        TextView storeTitle = (TextView) findViewById(R.id.text_view_store_title);
        TextView storeAddress = (TextView) findViewById(R.id.text_view_store_address);
        TextView storeZipCodeCity = (TextView) findViewById(R.id.text_view_store_zip_code_city);
        TextView storeOpenToday = (TextView) findViewById(R.id.text_view_open_today);
        TextView storeTime = (TextView) findViewById(R.id.text_view_store_time);

        ImageView storeIsOpen = (ImageView) findViewById(R.id.image_view_store_is_open);

        Typeface font = FontManager.MAIN.getTypeface();

        storePhoneNumber.setTypeface(font);
        storeLocateOnMap.setTypeface(font);
        storeTitle.setTypeface(font);
        storePhoneNumber.setTypeface(font);

        storeTitle.setTypeface(FontManager.MAIN_BOLD.getTypeface());
        storeAddress.setTypeface(font);
        storeZipCodeCity.setTypeface(font);
        storeTime.setTypeface(font);


        storeOpenToday.setTypeface(FontManager.MAIN_BOLD.getTypeface());

        // Store Open/Closed
        if (mStore.isOpen()) {
            storeIsOpen.setImageResource(R.drawable.i_open);
        }

        storePhoneNumber.setText(mStore.getTelephone());
        storeAddress.setText(Util.fixCaseStartFromUpperOthersLower((mStore.getAddress())));
        // Zip code and city are joined with one space before the case change, e.g. "1000" and
        // "CITY" become one string "1000 CITY".
        storeZipCodeCity.setText(Util.fixCaseStartFromUpperOthersLower(String.format("%s %s", mStore.getZipCode(), mStore.getCity())));
        storeTitle.setText(mStore.getName());

        // Today's entry is picked from the store's opening hours and shown as "from - to", e.g.
        // "08:00 - 20:00".
        BaseOpeningHours hours = Store.getTodaysOpeningHours(mStore.getOpeningHours());
        String openingHours = String.format("%s - %s", hours.getFromTime(), hours.getToTime());

        storeTime.setText(openingHours);

        updateStoreDistance();
    }

    /**
     * Set the distance text.
     */
    private void updateStoreDistance() {
        // With no location yet, the distance view is left untouched.
        if (mLocation != null) {
            TextView storeDistance = (TextView) findViewById(R.id.text_view_store_distance);
            storeDistance.setTypeface(FontManager.MAIN.getTypeface());

            // The NumberFormat comes from the application instance, so turning grouping on here
            // also affects later users of that same object.
            NumberFormat nf = CoopApplication.getInstance().getNumberFormat();
            nf.setGroupingUsed(true);

            // Location.distanceBetween writes the distance in meters into result[0]; it is rounded
            // to whole meters and grouped, e.g. 12345.6 becomes 12346 and shows with a locale
            // grouping separator such as "12,346".
            float[] result = new float[1];
            //Calculate distance
            Location.distanceBetween(mLocation.getLatitude(), mLocation.getLongitude(),
                    mStore.getStoreCoordinates().getLatitude(), mStore.getStoreCoordinates().getLongitude(), result);

            storeDistance.setText(getString(R.string.store_distance, nf.format(Math.round(result[0]))));
        }
    }

    /**
     * Initialize opening and exceptions hours
     */
    public void initOpeningHoursSection() {

        OpeningHours openingHours = mStore.getOpeningHours();

        ViewGroup openHoursSection = (ViewGroup) findViewById(R.id.store_open_hours_container);

        // The title carries the current week number from the default Calendar.
        String stringWeekOfYear = getString(R.string.store_actual_opening_hours, Calendar.getInstance().get(Calendar.WEEK_OF_YEAR));
        // Sections are added in call order, so the container shows current hours, then upcoming
        // exceptions, then general hours.
        makeViewForOpeningHours(openHoursSection, stringWeekOfYear, mergeDaysToRanges(openingHours.getCurrent()));
        makeViewForOpeningHoursExceptions(openHoursSection, getString(R.string.store_opening_hours_exception), openingHours.getExceptions());
        makeViewForOpeningHours(openHoursSection, getString(R.string.store_general_opening_hours), mergeDaysToRanges(openingHours.getGeneral()));
    }

    /**
     * Create an UI view for exception hours
     *
     * @param openHoursSection The container the timetable is added to.
     * @param titleText        The header to place above the timetable.
     * @param exceptionHours   The exception hours to make views from.
     */
    public void makeViewForOpeningHoursExceptions(ViewGroup openHoursSection, String titleText,
                                                  OpeningHoursException[] exceptionHours) {
        // A null or empty array adds neither a header nor rows.
        if (exceptionHours == null || exceptionHours.length <= 0) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Typeface mainFont = FontManager.MAIN.getTypeface();
        int numViewsActuallyDisplayed = 0;
        // Eliminate exceptions hours that have already taken place.
        Calendar startOfToday = Calendar.getInstance();
        // Clearing hour, minute, second and millisecond gives midnight at the start of today as
        // the cutoff.
        startOfToday.set(Calendar.HOUR_OF_DAY, 0);
        startOfToday.set(Calendar.MINUTE, 0);
        startOfToday.set(Calendar.SECOND, 0);
        startOfToday.set(Calendar.MILLISECOND, 0);
        Date nowDate = startOfToday.getTime();
        // E.g. an exception dated yesterday is skipped, one dated today at midnight equals the
        // cutoff and is shown, and one dated today at 14:00 is after it and is shown.
        for (OpeningHoursException exception : exceptionHours) {
            // Dates are compared to the start of today, so only an exception stamped before
            // today is skipped.
            if (!exception.getDate().after(nowDate) && !exception.getDate().equals(nowDate)) {
                continue;
            }
            numViewsActuallyDisplayed++;

            // Only if at least one view is shown, then draw the view. Ensure it stays above entries.
            if (numViewsActuallyDisplayed == 1) {
                createTimetableHeader(openHoursSection, titleText, inflater);
            }

            // Inflated without attaching so the row can be filled before it is added to the
            // container.
            ViewGroup rangeLayout = (ViewGroup) inflater.inflate(R.layout.store_timetable, openHoursSection, false);
            TextView days = rangeLayout.findViewById(R.id.days);
            TextView hours = rangeLayout.findViewById(R.id.hours);
            hours.setTypeface(mainFont);
            days.setTypeface(mainFont);

            // The exception's day number, date and times go through OpeningHoursDayRange so the
            // row gets its label and hours text from the same type.
            OpeningHoursDayRange exceptRange = new OpeningHoursDayRange(exception.getDayNumber(),
                    exception.getDate(), exception.getFromTime(), exception.getToTime());
            days.setText(exceptRange.getLabel());
            hours.setText(exceptRange.getHours());
            openHoursSection.addView(rangeLayout);

            // Draws a divider.
            View divider = createDivider();
            openHoursSection.addView(divider);
        }
    }
}
