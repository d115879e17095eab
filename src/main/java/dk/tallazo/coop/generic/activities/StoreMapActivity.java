/*
 * Shows a set of stores as markers on a map, with a map-type picker in the action bar and a search
 * box that replaces the markers with geocoded search results. onCreate takes the stores and a
 * location from the launching intent or from saved state, and falls back to a last known location.
 * setUpMapIfNeeded then wires the map listeners and waits for the first layout before placing
 * markers, because fitting the camera to bounds needs a map that has a size. Each marker's snippet
 * holds its store's index in mStores, and click, info-window and route handling all read that
 * index back, so the list and the markers must always be rebuilt together. The info window shows
 * name, address and distance, plus a car button whose touches are tracked by hand to open route
 * navigation in the Google Maps app.
 */
package dk.tallazo.coop.generic.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.AnalyticLogUtils;
import dk.tallazo.coop.generic.core.FontManager;
import dk.tallazo.coop.generic.core.LegacyLastLocationFinder;
import dk.tallazo.coop.generic.core.Util;
import dk.tallazo.coop.generic.core.location.GeoCodingStoreSearchController;
import dk.tallazo.coop.generic.data.store.Store;
import dk.tallazo.coop.generic.data.store.StoreCoordinates;
import dk.tallazo.coop.generic.ui.fragment.AlertDialogFragment;
import dk.tallazo.coop.generic.ui.fragment.SearchFragment;
import dk.tallazo.coop.generic.ui.generic.BaseActivity;
import dk.tallazo.coop.generic.ui.view.MapWrapperLayout;
import dk.tallazo.coop.generic.ui.view.RadioTabGroup;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class StoreMapActivity extends BaseActivity implements ActionBar.OnNavigationListener,
		SearchFragment.OnTextChangeListener, GeoCodingStoreSearchController.OnStoreSearchListener,
		GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMyLocationChangeListener {

	/**
	 * Extra keys for the launching intent; EXTRA_STORE_ARRAY and EXTRA_STORE are alternatives, and
	 * EXTRA_LOCATION is optional.
	 */
	public static final String EXTRA_LOCATION = "location";
	public static final String EXTRA_STORE_ARRAY = "stores";
	public static final String EXTRA_STORE = "store";
	/**
	 * Same value as EXTRA_STORE_ARRAY, so the hasExtra check in onCreate tests the very extra it
	 * then reads.
	 */
	private static final String KEY_STORE_ARRAY = "stores";
	private static final String KEY_SHOW_ROUTE_TO_STORE_BY_CLICK = "show_route_to_store_by_click";
	private static final String GOOGLE_MAPS_PACKAGE = "com.google.android.apps.maps";
	private static final String GOOGLE_MAPS_ACTIVITY_NAME = "com.google.android.maps.MapsActivity";

	/**
	 * Passed as the distance and time arguments of getLastBestLocation; 1000 * 60 * 30 is
	 * 1,800,000 ms, i.e. 30 minutes.
	 */
	private static final int MIN_LOCATION_DISTANCE = 500;
	private static final int MIN_LOCATION_TIME = 1000 * 60 * 30;
	private static String LOCATION_ERROR_DIALOG_TAG = "location_error_dialog_tag";

	/**
	 * True when the activity was opened for a single store; render then hides the right arrow in
	 * the info window. It is saved and restored across recreation.
	 */
	private boolean mShowRouteToStoreByClick = false;
	private GoogleMap mMap;
	private String[] mMapTypes;
	private Location mLocation;
	/**
	 * Stores on the map, in marker order: the marker with snippet "3" belongs to mStores.get(3).
	 */
	private ArrayList<Store> mStores = new ArrayList<Store>();
	private DecimalFormat mNumberFormat;
	/**
	 * Given the map and, on each info-window render, the current marker and its window view.
	 */
	private MapWrapperLayout mapWrapperLayout;

	/**
	 * Multiplies by screen density and adds 0.5 so the int cast rounds to nearest: 30 dp at
	 * density 1.33 gives 39.9 + 0.5 = 40.4, so 40 px rather than a truncated 39.
	 */
	public static int getPixelsFromDp(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_map);
		AnalyticLogUtils.getInstance().trackScreen(getClass().getSimpleName());

		mMapTypes = getResources().getStringArray(R.array.map_types);

		ActionBar actionBar = initActionBar();
		initListNavigation(actionBar);
		initSearch();

		FragmentManager fm = getSupportFragmentManager();

		// Getting the Intent that started this Activity
		Intent intent = getIntent();

		// First launch reads the intent: a store array replaces mStores, otherwise the single
		// store is added and route-by-click mode is switched on.
		if (intent != null && savedInstanceState == null) {
			if (intent.hasExtra(KEY_STORE_ARRAY)) {
				mStores = intent.getParcelableArrayListExtra(EXTRA_STORE_ARRAY);
			} else {
				Store store = intent.getParcelableExtra(EXTRA_STORE);
				mStores.add(store);
				mShowRouteToStoreByClick = true;
			}

			// May be null; the fallback below covers that.
			mLocation = intent.getParcelableExtra(EXTRA_LOCATION);
		} else {
			// mLocation is not saved with the state, so after recreation it comes from the
			// last-location fallback below until onMyLocationChange delivers a fix.
			mStores = savedInstanceState.getParcelableArrayList(KEY_STORE_ARRAY);
			mShowRouteToStoreByClick = savedInstanceState.getBoolean(KEY_SHOW_ROUTE_TO_STORE_BY_CLICK);
		}

		// If no location was passed, fall back to the best last known location
		if (mLocation == null) {
			mLocation = new LegacyLastLocationFinder(this).getLastBestLocation(MIN_LOCATION_DISTANCE,
					MIN_LOCATION_TIME);
		}

		// If best last known location is null then display message
		if (mLocation == null) {
			// The fragment manager restores a shown dialog after recreation, so the tag lookup
			// keeps a second copy from being stacked on top.
			AlertDialogFragment locationErrorDialog = (AlertDialogFragment) fm
					.findFragmentByTag(LOCATION_ERROR_DIALOG_TAG);
			if (locationErrorDialog == null) {
				AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(this);
				builder.setTitle(R.string.store_location_no_available).setBodyLayoutId(R.layout.view_dialog_message)
						.setPositiveButton(R.string.btn_ok, null);

				// The inflated body view is cast straight to TextView, so the root of
				// view_dialog_message must be a TextView.
				builder.setDialogAttachedListener(new AlertDialogFragment.OnDialogAttached() {

					@Override
					public void onAttach(View inflatedView) {
						TextView messageView = (TextView) inflatedView;
						messageView.setTypeface(FontManager.MAIN.getTypeface());
						messageView.setText(getString(R.string.store_gps_no_available));
					}
				});

				locationErrorDialog = builder.build();
				locationErrorDialog.show(fm, LOCATION_ERROR_DIALOG_TAG);
			}
		}

		// setUpMapIfNeeded fetches the map again if this returns null.
		mMap = ((SupportMapFragment) fm.findFragmentById(R.id.store_map)).getMap();
		setUpMapIfNeeded();

		// Both separators are '.'. The distance in metres groups by thousands (1234.6 m rounds to
		// 1235 and prints "1.235").
		DecimalFormatSymbols decimalSymbols = new DecimalFormatSymbols();
		decimalSymbols.setDecimalSeparator('.');
		decimalSymbols.setGroupingSeparator('.');
		// The default-locale instance is cast to DecimalFormat so the symbols above can replace
		// the locale's separators; render only ever passes it whole metres.
		mNumberFormat = (DecimalFormat) NumberFormat.getInstance();
		mNumberFormat.setDecimalFormatSymbols(decimalSymbols);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// These two values are what the restore branch of onCreate reads back.
		outState.putParcelableArrayList(KEY_STORE_ARRAY, mStores);
		outState.putBoolean(KEY_SHOW_ROUTE_TO_STORE_BY_CLICK, mShowRouteToStoreByClick);
		super.onSaveInstanceState(outState);
	}

	private ActionBar initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		return actionBar;
	}

	/**
	 * The spinner lists R.array.map_types and onNavigationItemSelected indexes mMapTypes, loaded
	 * from the same array, so both must keep the same order. Ice Cream Sandwich and later use the
	 * themed context with the app's own item layouts; older versions use the library's spinner
	 * layouts.
	 */
	private void initListNavigation(ActionBar actionBar) {
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		ArrayAdapter<CharSequence> listAdapter;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			listAdapter = ArrayAdapter.createFromResource(getSupportActionBar().getThemedContext(),
					R.array.map_types, R.layout.store_map_spinner_item);
			listAdapter.setDropDownViewResource(R.layout.store_map_spinner_dropdown_item);
		} else {
			listAdapter = ArrayAdapter.createFromResource(this, R.array.map_types, R.layout.sherlock_spinner_item);
			listAdapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		}
		actionBar.setListNavigationCallbacks(listAdapter, this);
	}

	/**
	 * The activity becomes the fragment's text listener, receiving onTextChanged and
	 * onQueryTextSubmit.
	 */
	private void initSearch() {
		SearchFragment searchFragment = (SearchFragment) getSupportFragmentManager().findFragmentById(
				R.id.search_fragment);
		searchFragment.setHasOptionsMenu(true);
		searchFragment.setOnTextChangeListener(this);
		searchFragment.setHomeMenuIconId(R.drawable.logo);
	}

	/**
	 * Registers this activity for marker clicks, info-window clicks and location changes, installs
	 * the custom info window, then defers marker placement until the map view is laid out.
	 */
	private void setUpMapIfNeeded() {

		final SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(
				R.id.store_map);

		if (mMap == null) {
			mMap = mapFragment.getMap();
		}

		mMap.setMyLocationEnabled(true);
		mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
		mMap.setOnMarkerClickListener(this);
		mMap.setOnInfoWindowClickListener(this);
		mMap.setOnMyLocationChangeListener(this);

		final View mapView = mapFragment.getView();

		// The listener removes itself on its first call so markers are added only once; below API
		// 16 the removal method has its older name.
		if (mapView.getViewTreeObserver().isAlive()) {
			mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressLint("NewApi")
				// We check which build version we are using.
				@Override
				public void onGlobalLayout() {

					if (android.os.Build.VERSION.SDK_INT < 16) {
						mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					} else {
						mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}

					// With stores, every marker is placed and the camera fits them; with none, it
					// zooms to level 17 on the known location; with neither, the camera stays put.
					if (mStores != null && !mStores.isEmpty()) {
						addMarkersToMap();
					} else {
						if (mLocation != null) {
							// Create a LatLng object for the current
							// location
							LatLng latLng = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
							// Zoom in the Google Map
							CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(17).build();
							mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
						}
					}

				}
			});
		}
		// Hands the wrapper the map and a 30 dp value converted to pixels.
		mapWrapperLayout = (MapWrapperLayout) findViewById(R.id.map_relative_layout);
		mapWrapperLayout.init(mMap, getPixelsFromDp(this, 30));

	}

	/**
	 * True only once mMap is non-null; map-type changes are refused before that.
	 */
	private boolean checkReady() {
		if (mMap == null) {
			return false;
		}

		return true;
	}

	/**
	 * Marker i gets snippet Integer.toString(i), e.g. "0", "1", "2" for three stores, which later
	 * code parses back with Integer.valueOf. The camera then fits the box around all stores with
	 * 50 px padding.
	 */
	private void addMarkersToMap() {
		// Collects all store positions so the camera can show them together
		LatLngBounds.Builder bounds = new LatLngBounds.Builder();

		for (int i = 0; i < mStores.size(); i++) {
			Store store = mStores.get(i);
			StoreCoordinates coordinates = store.getStoreCoordinates();
			mMap.addMarker(new MarkerOptions().position(new LatLng(coordinates.getLatitude(), coordinates
					.getLongitude())).title(store.getName()).snippet(Integer.toString(i))
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.bi_map_marker)));
			bounds.include(new LatLng(coordinates.getLatitude(), coordinates.getLongitude()));
		}

		mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 50));
	}

	/**
	 * Drops the clicked marker onto its store with a bounce: it starts 100 px above the store on
	 * screen and is moved every 16 ms over 1500 ms. The target comes from the store's coordinates,
	 * not marker.getPosition(), so a second click mid-bounce still aims at the true spot.
	 */
	@Override
	public boolean onMarkerClick(final Marker marker) {

		final Handler handler = new Handler();
		final long start = SystemClock.uptimeMillis();
		final StoreCoordinates storeCoordinates = mStores.get(Integer.valueOf(marker.getSnippet()))
				.getStoreCoordinates();
		final LatLng position = new LatLng(storeCoordinates.getLatitude(), storeCoordinates.getLongitude());
		final Projection proj = mMap.getProjection();
		final Point startPoint = proj.toScreenLocation(position);
		// Screen y grows downward, so a negative offset places the start above the store.
		startPoint.offset(0, -100);
		final LatLng startLatLng = proj.fromScreenLocation(startPoint);
		final Interpolator interpolator = new BounceInterpolator();
		handler.post(new Runnable() {
			@Override
			public void run() {
				long elapsed = SystemClock.uptimeMillis() - start;
				final long duration = 1500;

				float t = interpolator.getInterpolation((float) elapsed / duration);
				// A plain linear blend: t = 0 puts the marker at the raised start, t = 1 on the
				// store, and the bounce curve makes t overshoot and settle near the end.
				double lng = t * position.longitude + (1 - t) * startLatLng.longitude;
				double lat = t * position.latitude + (1 - t) * startLatLng.latitude;
				marker.setPosition(new LatLng(lat, lng));

				// Post again 16ms later.
				if (t < 1.0) {
					handler.postDelayed(this, 16);
				}
			}
		});
		// Returning false lets the map carry on with its default click handling, such as opening
		// the info window.
		return false;
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// itemPosition indexes mMapTypes, which lists the same entries as the spinner.
		return checkReady() && setLayer(mMapTypes[itemPosition]);
	}

	/**
	 * Matches the label against three string resources; any other label leaves the map type alone
	 * and returns false, so the selection counts as unhandled.
	 */
	private boolean setLayer(String layerName) {
		boolean ret = true;
		if (layerName.equals(getString(R.string.store_map_type_normal))) {
			mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		} else if (layerName.equals(getString(R.string.store_map_type_hybrid))) {
			mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		} else if (layerName.equals(getString(R.string.store_map_type_satellite))) {
			mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * Clearing both the list and the map before refilling keeps snippet indexes in step with the
	 * new list.
	 */
	@Override
	public void onStoreSearchResult(List<Store> result, String search) {
		mStores.clear();
		mMap.clear();
		mStores.addAll(result);
		addMarkersToMap();
	}

	@Override
	public void onException(Exception e) {
		// Any search failure gets the same not-found message.
		Toast.makeText(this, getString(R.string.store_search_not_found), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onDialogCancel() {
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// Opens details for the store at the marker's snippet index, passing on the current
		// location.
		Intent intent = new Intent(this, StoreDetailsActivity.class);
		intent.putExtra(EXTRA_STORE, mStores.get(Integer.valueOf(marker.getSnippet())));
		intent.putExtra(EXTRA_LOCATION, mLocation);
		startActivity(intent);
	}

	@Override
	public boolean onTextChanged(String newText) {
		// Typing alone does nothing; only a submitted query starts a search.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// An empty query starts no search but is still reported as handled. A new controller is
		// made for each submit, and its result arrives in onStoreSearchResult or onException.
		if (!TextUtils.isEmpty(query)) {
			GeoCodingStoreSearchController storeSearchController = new GeoCodingStoreSearchController(this,
					getSupportLoaderManager(), getSupportFragmentManager());
			storeSearchController.setOnStoreSearchListener(this);

			RadioTabGroup storeTabRadioGroup = (RadioTabGroup) findViewById(R.id.store_tab_radio_group);
			// The value depends only on whether the "all stores" tab is checked.
			int apiKeyType = (storeTabRadioGroup.getCheckedRadioButtonId() == R.id.store_all_tab) ? 10 : 20;
			storeSearchController.requestStoreForLocation(apiKeyType, query);
		}
		return true;
	}

	/**
	 * True when at least one activity resolves with MATCH_DEFAULT_ONLY; since the intent has an
	 * explicit class, that means the Maps activity itself is present and enabled.
	 */
	private boolean isGoogleMapInstalled(Intent intent) {
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		if (list.isEmpty()) {
			// Not installed or Google Maps application is disabled
			return false;
		} else {
			// Installed
			return true;
		}
	}

	@Override
	public void onMyLocationChange(Location location) {
		// Keeps distances and route starts current with the map's own location fix.
		mLocation = location;
	}

	/**
	 * Supplies the whole info window from one inflated view reused for every marker, redrawn on
	 * each request; it also records the marker so the car button's touch handling knows which
	 * store to route to.
	 */
	class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		private final View mWindow = getLayoutInflater().inflate(R.layout.store_map_balloon, null);
		private OnInfoWindowViewTouchListener mInfoViewListener;
		/**
		 * Location.distanceBetween writes the distance in metres into index 0.
		 */
		private final float[] mResult = new float[1];
		/**
		 * The marker whose window was drawn last; the route and press handling act on it.
		 */
		private Marker mMarker;

		public CustomInfoWindowAdapter() {
			View car = mWindow.findViewById(R.id.car);
			// Built once, bound to the car button inside mWindow.
			mInfoViewListener = new OnInfoWindowViewTouchListener(car);
		}

		@Override
		public View getInfoWindow(final Marker marker) {
			// The wrapper is told which marker and view are showing before the view is filled in.
			mapWrapperLayout.setMarkerWithInfoWindow(marker, mWindow);
			mMarker = marker;
			render(marker, mWindow);
			return mWindow;
		}

		@Override
		public View getInfoContents(Marker marker) {
			// The whole window is supplied by getInfoWindow().
			return null;
		}

		/**
		 * Fills the shared window for one marker. A distance of 1234.6 m rounds to 1235 and prints
		 * "1.235". With a location the distance gets 5 px right padding and the car button its
		 * inverse background; without one the title's drawables and the padding are cleared.
		 */
		private void render(Marker marker, View view) {
			TextView titleTextView = (TextView) view.findViewById(R.id.balloon_store_title);
			titleTextView.setTypeface(FontManager.MAIN_BOLD.getTypeface());
			titleTextView.setText(marker.getTitle());

			Store store = mStores.get(Integer.valueOf(marker.getSnippet()));
			TextView distanceTextView = (TextView) view.findViewById(R.id.balloon_store_distance);
			distanceTextView.setTypeface(FontManager.MAIN.getTypeface());

			TextView addressTextView = (TextView) view.findViewById(R.id.balloon_store_address);
			addressTextView.setTypeface(FontManager.MAIN.getTypeface());

			// Looked up in mWindow, the same view render is given, so it is the button the touch
			// listener was built for.
			Button carBtn = (Button) mWindow.findViewById(R.id.car);
			carBtn.setOnTouchListener(mInfoViewListener);

			if (!TextUtils.isEmpty(store.getAddress())) {
				addressTextView.setText(Util.fixCaseStartFromUpperOthersLower(store.getAddress()));
			} else {
				addressTextView.setText("");
			}

			if (mLocation != null) {
				Location.distanceBetween(mLocation.getLatitude(), mLocation.getLongitude(), store
						.getStoreCoordinates().getLatitude(), store.getStoreCoordinates().getLongitude(), mResult);
				String distance = mNumberFormat.format(Math.round(mResult[0]));
				if (!TextUtils.isEmpty(distance)) {
					distanceTextView.setText(distance);
				}
				distanceTextView.setPadding(0, 0, 5, 0);
				carBtn.setBackgroundResource(R.drawable.car_inverse);
			} else {
				titleTextView.setCompoundDrawables(null, null, null, null);
				distanceTextView.setPadding(0, 0, 0, 0);
			}

			// In single-store mode the arrow hinting at a details page is hidden.
			if (mShowRouteToStoreByClick) {
				View arrowRightImageView = view.findViewById(R.id.image_view_arrow_right);
				arrowRightImageView.setVisibility(View.GONE);
			}
		}

		/**
		 * A class representing an OnInfoWindowViewTouchListener object, which will be responsible for handling MotionEvents of the map
		 * info window.
		 */
		class OnInfoWindowViewTouchListener implements View.OnTouchListener {

			/**
			 * The car button whose presses are tracked.
			 */
			private final View mView;

			private final Rect mHitRect = new Rect();

			/**
			 * Set by startPress and cleared by endPress; endPress reports whether a press was
			 * active, so a delayed confirm fires only for a press not already released or
			 * cancelled.
			 */
			private boolean mViewPressed = false;

			public OnInfoWindowViewTouchListener(View v) {
				mView = v;
			}

			/**
			 * Posted 150 ms after ACTION_UP; it opens the route only if endPress finds the press
			 * still active.
			 */
			private final Runnable confirmClickRunnable = new Runnable() {

				@Override
				public void run() {
					if (endPress()) {
						onClickConfirmed();
					}
				}
			};

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mView.getHitRect(mHitRect);

				// Inside the button's size: DOWN starts a press, UP schedules the confirm, CANCEL
				// drops it, and the event is consumed. Outside, the press is dropped and the event
				// passed on.
				if ((0 <= event.getX() && event.getX() <= mView.getWidth() && 0 <= event.getY()
						&& event.getY() <= mView.getHeight())) {
					switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						startPress();
						break;

					// We need to delay releasing of the view a little so it shows the pressed state on the screen
					case MotionEvent.ACTION_UP:
						uiHandler.postDelayed(confirmClickRunnable, 150);
						break;

					case MotionEvent.ACTION_CANCEL:
						endPress();
						break;

					default:
						break;
					}
					return true;
				} else {
					// If the touch goes outside of the view's area
					// (like when moving finger out of the pressed button)
					// just release the press
					endPress();
					return false;
				}
			}

			/**
			 * This is called after the press is locked in or delayed effect confirmed.
			 */
			void onClickConfirmed() {
				// Fills R.string.store_navigation with the user's and the store's coordinates and
				// pins the intent to the Maps activity. BigDecimal.toPlainString keeps small
				// values such as 0.0001 out of the exponent form "1.0E-4" that double-to-string
				// gives.
				if (mLocation != null) {
					// The store's own coordinates, as the marker may still be bouncing.
					final StoreCoordinates storeCoordinates = mStores.get(Integer.valueOf(mMarker.getSnippet()))
							.getStoreCoordinates();
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.store_navigation,
							BigDecimal.valueOf(mLocation.getLatitude()).toPlainString(), BigDecimal.valueOf(mLocation
									.getLongitude()).toPlainString(), BigDecimal.valueOf(storeCoordinates.getLatitude())
									.toPlainString(), BigDecimal.valueOf(storeCoordinates.getLongitude()).toPlainString())));

					intent.setClassName(GOOGLE_MAPS_PACKAGE, GOOGLE_MAPS_ACTIVITY_NAME);
					// If that activity doesn't resolve, a toast shows instead of the intent
					// failing to start.
					if (isGoogleMapInstalled(intent)) {
						startActivity(intent);
					} else {
						Toast.makeText(StoreMapActivity.this,
								"Please install Google maps in order to provide route to the shop.", Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					Toast.makeText(StoreMapActivity.this, "Can't determine your current location.", Toast.LENGTH_SHORT)
							.show();
				}
			}

			/**
			 * Pressed state
			 */
			private void startPress() {
				// Repeated DOWN events have no effect while pressed; a pending confirm is
				// cancelled, and showInfoWindow makes the map redraw the window so the pressed
				// button state appears.
				if (!mViewPressed) {
					mViewPressed = true;
					uiHandler.removeCallbacks(confirmClickRunnable);
					if (mMarker != null) {
						mMarker.showInfoWindow();
					}
				}
			}

			/**
			 * Normal state
			 */
			private boolean endPress() {
				// Clears the press, cancels any pending confirm, and redraws the window back to
				// its normal state; returns false if nothing was pressed.
				if (mViewPressed) {
					mViewPressed = false;
					uiHandler.removeCallbacks(confirmClickRunnable);

					if (mMarker != null) {
						mMarker.showInfoWindow();
					}
					return true;
				} else {
					return false;
				}
			}
		}
	}
}
