/*
 * Shows one special-offer banner whose SpecialOfferBanner data arrives as a Parcelable argument
 * set by newInstance. onActivityCreated reads that argument and fails without it, then looks up
 * and styles the text views and calls initSpecialOffer to fill in text and bind the icon through
 * the image loader. Taps on the banner, its details link or the all-offers link start product
 * details or the special-offer product list. Taps are ignored while the application reports offers
 * synchronizing.
 */
package dk.tallazo.coop.generic.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.imageloader.ImageLoader;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.activities.ProductDetailsActivity;
import dk.tallazo.coop.generic.activities.ProductListActivity;
import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.core.FontManager;
import dk.tallazo.coop.generic.data.OfferType;
import dk.tallazo.coop.generic.data.Price;
import dk.tallazo.coop.generic.data.SpecialOfferBanner;

import java.util.Locale;

public class SpecialOfferBannerFragment extends Fragment implements View.OnClickListener {


	public static final String EXTRA_SPECIAL_OFFER_BANNER = "special_offer_banner";

	/**
	 * This is compared case-insensitively with the special price name to decide whether the
	 * member-details link is shown.
	 */
	private static final String PERSONAL_OFFER_TYPE = "DIN PRIS";

	private SpecialOfferBanner mSpecialOffer;

	TextView mNumberOfProduct;
	TextView mNameOfProduct;
	TextView mSpecialPriceName;
	TextView mSpecialPrice;
	TextView mPricePerKg;
	TextView mPriceNameWithoutOffer;
	TextView mPriceWithoutOffer;
	TextView mOfferValidDate;
	TextView mAllSpecialOffers;
	TextView mSpecialOfferDetails;


	/**
	 * The banner is stored under EXTRA_SPECIAL_OFFER_BANNER, which is the key onActivityCreated
	 * requires.
	 */
	public static SpecialOfferBannerFragment newInstance(SpecialOfferBanner specialOfferBanner) {
		SpecialOfferBannerFragment specialOfferBannerFragment = new SpecialOfferBannerFragment();

		Bundle arguments = new Bundle();
		arguments.putParcelable(EXTRA_SPECIAL_OFFER_BANNER, specialOfferBanner);
		specialOfferBannerFragment.setArguments(arguments);

		return specialOfferBannerFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_special_offer_banner, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle arguments = getArguments();
		// Without the banner argument there is nothing to show, so the fragment throws instead of
		// rendering an empty view.
		if (arguments != null && arguments.containsKey(EXTRA_SPECIAL_OFFER_BANNER)) {
			mSpecialOffer = (SpecialOfferBanner) arguments.getParcelable(EXTRA_SPECIAL_OFFER_BANNER);
		} else {
			throw new IllegalStateException("Special Offer data is required.");
		}

		View view = getView();

		// The whole container and the details link both open product details, and the all-offers
		// link opens the offer list. All of them go through onClick.
		view.findViewById(R.id.special_offer_container).setOnClickListener(this);

		mNameOfProduct = (TextView) view.findViewById(R.id.text_view_name_of_product);
		mNumberOfProduct = (TextView) view.findViewById(R.id.text_view_number_of_product);
		mSpecialPriceName = (TextView) view.findViewById(R.id.text_view_special_price_name);
		mSpecialPrice = (TextView) view.findViewById(R.id.text_view_special_price);
		mPricePerKg = (TextView) view.findViewById(R.id.text_view_kg_price);
		mPriceNameWithoutOffer = (TextView) view.findViewById(R.id.text_view_price_name_without_offer);
		mPriceWithoutOffer = (TextView) view.findViewById(R.id.text_view_price_without_offer);
		mOfferValidDate = (TextView) view.findViewById(R.id.text_view_offer_valid_date);
		mSpecialOfferDetails = (TextView) view.findViewById(R.id.text_view_special_offer_details);
		mAllSpecialOffers = (TextView) view.findViewById(R.id.text_view_special_all_offers);
		mAllSpecialOffers.setOnClickListener(this);

		mSpecialOfferDetails.setOnClickListener(this);

		mNumberOfProduct.setTypeface(FontManager.COOP_BOLD.getTypeface());
		mNameOfProduct.setTypeface(FontManager.COOP_BOLD.getTypeface());
		mSpecialPriceName.setTypeface(FontManager.COOP_BOLD.getTypeface());
		mSpecialPrice.setTypeface(FontManager.COOP_BOLD.getTypeface());
		mPricePerKg.setTypeface(FontManager.COOP.getTypeface());
		mPriceNameWithoutOffer.setTypeface(FontManager.COOP_BOLD.getTypeface());
		mPriceWithoutOffer.setTypeface(FontManager.COOP_BOLD.getTypeface());
		mOfferValidDate.setTypeface(FontManager.COOP.getTypeface());
		mSpecialOfferDetails.setTypeface(FontManager.COOP.getTypeface());
		mAllSpecialOffers.setTypeface(FontManager.COOP.getTypeface());

		initSpecialOffer();
	}

	/**
	 * Fills each text view from the banner. Optional parts are hidden as they are found: the
	 * special price name and the offer price use INVISIBLE, which keeps their space, while the
	 * details link uses GONE.
	 */
	private void initSpecialOffer() {
		// quantity
		final String quantityExpression = mSpecialOffer.getQuantityExpression();

		setUpperText(quantityExpression, mNumberOfProduct); // quantity

		// product title
		final String title = mSpecialOffer.getTitle();
		setUpperText(title, mNameOfProduct);

		// special name
		final String specialNamePrice = mSpecialOffer.getSpecialPriceName();
		if(!TextUtils.isEmpty(specialNamePrice)) {
			setUpperText(specialNamePrice, mSpecialPriceName);
			mSpecialPriceName.setVisibility(View.VISIBLE);
		} else {
			mSpecialPriceName.setVisibility(View.INVISIBLE);
		}

		//price
        final String offerPrice = Price.formatPrice(mSpecialOffer.getSpecialPrice());

        // When the formatted offer price is empty, the view is hidden and keeps its layout text.
        if(!TextUtils.isEmpty(offerPrice)) {
        	mSpecialPrice.setText(offerPrice); // Offer price
        } else {
        	mSpecialPrice.setVisibility(View.INVISIBLE);
        }

		mPricePerKg.setText(mSpecialOffer.getPriceComparison());
		mPriceNameWithoutOffer.setText(mSpecialOffer.getRegularPriceName());
		mPriceWithoutOffer.setText(Price.formatPrice(mSpecialOffer.getRegularPrice()));
		mOfferValidDate.setText(mSpecialOffer.getValidPeriod());

		// The details link is shown only for the personal-price offer. For example, a special
		// price name of "din pris" matches, and any other or empty name removes the link.
		if (PERSONAL_OFFER_TYPE.equalsIgnoreCase(specialNamePrice)) {
			mSpecialOfferDetails.setText(R.string.special_offer_banner_show_member_details);
		} else {
			mSpecialOfferDetails.setVisibility(View.GONE);
		}

		// Icon
		final View view = getView();
		ImageView imageView = (ImageView) view.findViewById(R.id.image_view_offer);
		bindIcon(view, imageView, mSpecialOffer.getIconUrl());
	}


	/**
	 * Null or empty text clears the view. Otherwise the text is upper-cased using the device's
	 * default locale.
	 */
	private void setUpperText(String text, TextView textView) {
		textView.setText(TextUtils.isEmpty(text)
				? null
				: text.toUpperCase(Locale.getDefault()));
	}

	/**
	 * With no URL the progress indicator is hidden and the image view is left untouched.
	 */
	private void bindIcon(View owner, final ImageView imageView, String url) {

		final ProgressBar progress = (ProgressBar) owner.findViewById(R.id.progress_image);

        if (!TextUtils.isEmpty(url)) {
			ImageLoader imageLoader = (ImageLoader) getActivity()
					.getApplicationContext().getSystemService("com.google.android.imageloader");

			ImageLoader.BindResult bindResult = imageLoader.bind(imageView, url, new ImageLoader.Callback() {

				@Override
				public void onImageLoaded(ImageView source, String url) {
					progress.setVisibility(View.GONE);
					imageView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onImageError(ImageView source, String url,
										 Throwable error) {
					progress.setVisibility(View.GONE);

				}
			});

			// OK means the image was available at once, so it is shown now. ERROR only hides the
			// progress. Any other result leaves the progress visible until one of the callbacks
			// runs.
			if (bindResult == ImageLoader.BindResult.OK) {
				progress.setVisibility(View.GONE);
				imageView.setVisibility(View.VISIBLE);

			} else if (bindResult == ImageLoader.BindResult.ERROR) {
				progress.setVisibility(View.GONE);
			}
		} else {
			progress.setVisibility(View.GONE);
		}

	}


	@Override
	public void onClick(View v) {

		// Navigation is skipped while offers are synchronizing.
		if (CoopApplication.getInstance().areOffersSynchronizing()) {
			return;
		}
		int id= v.getId();
		final Context context = getActivity().getApplicationContext();

		if (id == R.id.text_view_special_offer_details || id == R.id.special_offer_container) {
			Intent productDetailActivity = new Intent(context,
					ProductDetailsActivity.class);
			// Product details receives a one-element id array and starts at position 0, so only
			// this offer's product is shown.
			long[] ids = {mSpecialOffer.getProductId()};
			productDetailActivity.putExtra("product_ids", ids);
			productDetailActivity.putExtra("current_product_position", 0);

			startActivity(productDetailActivity);
		} else if (id == R.id.text_view_special_all_offers) { // Show all Products with special offer
			Intent allSpecialOffersActivity = new Intent(context,
					ProductListActivity.class);

			allSpecialOffersActivity.putExtra("offer_type",
					(Parcelable) OfferType.SPECIAL_OFFER);

			// Up navigation goes to home
			allSpecialOffersActivity.putExtra("up_to_home", true);

			startActivity(allSpecialOffersActivity);
		}

	}

}
