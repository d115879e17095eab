/*
 * Shows the details of one recipe. newInstance puts the recipe id into the arguments, and
 * onActivityCreated reads that id and looks up the views. It then either starts a loader or reuses
 * a recipe it already holds, and onLoadFinished keeps the loaded recipe and fills the views
 * through initDetails. The favourites checkbox flips the stored favourite flag on a background
 * thread and tells the host activity, which onAttach requires to implement
 * OnFavouriteCheckedListener. The share menu item opens a chooser that offers a plain-text link
 * and a shopping-list conversion, and tapping the image opens an enlarged view.
 */
package dk.tallazo.coop.generic.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.imageloader.ImageLoader;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.activities.RecipeEnlargedImageActivity;
import dk.tallazo.coop.generic.activities.RecipeToShoppingListActivity;
import dk.tallazo.coop.generic.core.AppType;
import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.core.FontManager;
import dk.tallazo.coop.generic.core.LogWrapper;
import dk.tallazo.coop.generic.data.ImageSize;
import dk.tallazo.coop.generic.data.loader.EntityByIdLoader;
import dk.tallazo.coop.generic.data.recipe.Recipe;
import dk.tallazo.coop.generic.data.recipe.RecipeEnergyDistribution;
import dk.tallazo.coop.generic.data.recipe.RecipeImage;
import dk.tallazo.coop.generic.data.recipe.RecipeIngredient;
import dk.tallazo.coop.generic.data.recipe.SubRecipe;
import dk.tallazo.coop.generic.db.DatabaseHelper;
import dk.tallazo.coop.generic.db.dao.RecipeDao;
import dk.tallazo.coop.generic.ui.view.FramedImageView;

import java.sql.SQLException;
import java.util.Collection;

public class RecipeDetailsFragment extends SherlockFragment implements
		LoaderManager.LoaderCallbacks<Recipe> {

	/**
	 * Id under which the details loader is registered with the LoaderManager; restartLoader with
	 * this id drops any earlier load kept under it.
	 */
	private static final int RECIPE_DETAILS_LOADER = 10;
	/**
	 * Request code that onActivityResult matches to recognise the return from the share chooser.
	 */
	private static final int RQ_SHARE_RESULT = 1001;

	static final String LOG_TAG = RecipeDetailsFragment.class.getSimpleName();
	public static final String EXTRA_RECIPE_ID = "recipe_id";

	private long mRecipeId;
	/**
	 * Stays null until onLoadFinished, so the favourite click handler and shareRecipe do nothing
	 * before then; if it is still set when onActivityCreated runs again, the views are filled from
	 * it without reloading.
	 */
	private Recipe mRecipe;
	private View mProgress;
	private TextView mTitle;
	private TextView mDescription;
	private TextView mNumberOfPersons;
	private TextView mPreparation;
	private TextView mProteins;
	private TextView mCarbohydrates;
	private TextView mFats;
	private ViewGroup mEnergyDistContainer;
	private LinearLayout mIngredients;
	private CheckBox mIsFavorites;
	private FramedImageView mRecipeIcon;
	/**
	 * Set when the share chooser is launched and cleared only on a cancelled result, so while it
	 * is set, taps on the share item fall through to the superclass instead of opening a second
	 * chooser.
	 */
	private boolean mIsShownShareChooser;
	/**
	 * Host activity, assigned in onAttach and notified after every favourite toggle.
	 */
	OnFavouriteCheckedListener mCallback;

	public interface OnFavouriteCheckedListener {
		public void onChecked();
	}

	/**
	 * onActivityCreated throws IllegalStateException when the id argument is missing, so the
	 * fragment must be created with this method or given the same argument.
	 */
	public static RecipeDetailsFragment newInstance(long recipeId) {
		RecipeDetailsFragment details = new RecipeDetailsFragment();
		Bundle args = new Bundle();
		args.putLong(EXTRA_RECIPE_ID, recipeId);
		details.setArguments(args);
		return details;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_recipe_details, container,
				false);
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Casting here makes a host that lacks the interface fail at attach time, with a
			// message naming the activity, rather than on the first click.
			mCallback = (OnFavouriteCheckedListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFavouriteCheckedListener");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle arguments = getArguments();
		if (arguments != null && arguments.containsKey(EXTRA_RECIPE_ID)) {
			mRecipeId = arguments.getLong(EXTRA_RECIPE_ID);
		} else {
			throw new IllegalStateException("No recipe specified to show details");
		}

		setHasOptionsMenu(true);

		// getView returns the view inflated in onCreateView, so every lookup below depends on
		// fragment_recipe_details containing these ids.
		View view = getView();
		mProgress = view.findViewById(R.id.progress);
		mTitle = (TextView) view.findViewById(R.id.title);
		mDescription = (TextView) view.findViewById(R.id.description);
		mNumberOfPersons = (TextView) view.findViewById(R.id.number_of_persons);
		mPreparation = (TextView) view.findViewById(R.id.preparation);
		TextView energyDistTitle = (TextView) view.findViewById(R.id.energy_dist_title);
		mProteins = (TextView) view.findViewById(R.id.proteins);
		mCarbohydrates = (TextView) view.findViewById(R.id.carbohydrates);
		mFats = (TextView) view.findViewById(R.id.fats);
		mEnergyDistContainer = (ViewGroup) view.findViewById(R.id.energy_distribution);
		mIngredients = (LinearLayout) view.findViewById(R.id.ingredients);
		mIsFavorites = (CheckBox) view.findViewById(R.id.add_to_favorites);
		mRecipeIcon = (FramedImageView) view.findViewById(R.id.recipe_icon);
		TextView ingredTitle = (TextView) view.findViewById(R.id.ingredients_title);
		TextView preparationTitle = (TextView) view.findViewById(R.id.preparation_title);

		mIsFavorites.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox checkBox = (CheckBox) v;
				// Before the recipe has loaded, a click changes neither the label nor the stored
				// flag.
				if(mRecipe != null) {
					// The CheckBox has already flipped its checked state when onClick runs, so
					// checked now means the recipe is a favourite and the label offers removal.
					String text = checkBox.isChecked() ? getString(R.string.remove_from_favorites) : getString(R.string.add_to_favorites);
					checkBox.setText(text);
					// The toggle runs off the UI thread, and the callback below fires at once, not
					// after the database write finishes.
					Thread t = new ToggleFavoriteJob(mRecipe);
					t.start();
					mCallback.onChecked();
				}
			}
		});

		// Set typeface
        mTitle.setTypeface(FontManager.MAIN_BOLD.getTypeface());
		mDescription.setTypeface(FontManager.MAIN.getTypeface());
        mNumberOfPersons.setTypeface(FontManager.MAIN.getTypeface());
		mPreparation.setTypeface(FontManager.MAIN.getTypeface());
        energyDistTitle.setTypeface(FontManager.MAIN_BOLD.getTypeface());
		mProteins.setTypeface(FontManager.MAIN.getTypeface());
		mCarbohydrates.setTypeface(FontManager.MAIN.getTypeface());
		mFats.setTypeface(FontManager.MAIN.getTypeface());
        ingredTitle.setTypeface(FontManager.MAIN_BOLD.getTypeface());
		preparationTitle.setTypeface(FontManager.MAIN_BOLD.getTypeface());

		// The progress view shown here is hidden again in onLoadFinished once the loader delivers.
		if (mRecipe == null) {
			mProgress.setVisibility(View.VISIBLE);
			getLoaderManager().restartLoader(RECIPE_DETAILS_LOADER, null, this);
		} else {
			initDetails(mRecipe);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.recipe_details, menu);
	}

	/**
	 * Background worker that flips the favourite flag on the shared Recipe instance and writes it
	 * back through the Recipe DAO.
	 */
	private static class ToggleFavoriteJob extends Thread {
		private Recipe mRecipe;

		public ToggleFavoriteJob(Recipe r) {
			mRecipe = r;
		}

		@Override
		public void run() {
			DatabaseHelper dbHelper = CoopApplication.getInstance().getDatabaseHelper();
			// Locking on the recipe makes toggles from quick repeated clicks run one after
			// another, so each reads the value the previous one left.
			synchronized (mRecipe) {
				int favorite = mRecipe.getFavorite();
				try {
					RecipeDao dao = dbHelper.getDao(Recipe.class);
					// Only 0 counts as not favourite, so 0 becomes 1 and any other value, e.g. 1,
					// becomes 0.
					int newVal = favorite == 0 ? 1 : 0;
					mRecipe.setFavorite(newVal);
					dao.update(mRecipe);
				} catch (SQLException e) {
					LogWrapper.e(LOG_TAG, "Unable to update recipe with new favourite status.", e);
					// On failure the in-memory value is put back so the object matches the
					// database again; the checkbox label is not changed back.
					mRecipe.setFavorite(favorite);
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handled stays false when the chooser is already showing or the item is not the share
		// item, so the superclass gets the item.
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.menu_share:
				if (!mIsShownShareChooser) {
					shareRecipe(mRecipe);
					handled = true;
				}
				break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public Loader<Recipe> onCreateLoader(int loaderId, Bundle args) {
		// The loader gets the application context rather than the activity.
		Context appContext = getActivity().getApplicationContext();
		// Loads the Recipe entity for mRecipeId, which onActivityCreated sets before starting the
		// loader.
		return new EntityByIdLoader<Recipe>(mRecipeId, Recipe.class, appContext);
	}

	@Override
	public void onLoadFinished(Loader<Recipe> arg0, Recipe recipe) {
		// initDetails reads fields of the recipe directly, so it expects a loaded, non-null
		// entity.
		mRecipe = recipe;
		initDetails(recipe);
		mProgress.setVisibility(View.GONE);
	}

	@Override
	public void onLoaderReset(Loader<Recipe> arg0) {
	}

	private void shareRecipe(Recipe recipe) {
		if (recipe != null) {
			Context appContext = getActivity().getApplicationContext();

			// This explicit intent is added to the chooser as an extra initial entry, so
			// converting to a shopping list appears next to the share targets; the target activity
			// receives the local id under EXTRA_RECIPE_ID.
			Intent convertToShoppingListIntent = new Intent(appContext,
					RecipeToShoppingListActivity.class);
			convertToShoppingListIntent.putExtra(EXTRA_RECIPE_ID, recipe.getId());

			// The shared link is the recipe's external id formatted into the recipe_html_url
			// string resource.
			String recipeUrl = getString(R.string.recipe_html_url,
					recipe.getExternalId());
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, recipe.getName());
			sendIntent.putExtra(Intent.EXTRA_TEXT, recipeUrl);

			Intent chooser = Intent.createChooser(sendIntent,
					getString(R.string.share_recipe_action_chooser));
			chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
					new Parcelable[] { convertToShoppingListIntent });
			// Started for a result so that onActivityResult can reset the guard flag.
			startActivityForResult(chooser, RQ_SHARE_RESULT);

			mIsShownShareChooser = true;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a cancelled chooser clears the flag; any other result leaves sharing blocked.
		if (requestCode == RQ_SHARE_RESULT
				&& resultCode == Activity.RESULT_CANCELED) {
			mIsShownShareChooser = false;
		}
	}

	/**
	 * Fills every detail view from a loaded recipe and rebuilds the ingredient list from scratch;
	 * called from onLoadFinished and from onActivityCreated when a recipe is already held.
	 */
	private void initDetails(Recipe recipe) {
		Context appContext = getActivity().getApplicationContext();
		Resources res = appContext.getResources();

		mTitle.setText(recipe.getName());
		String description = recipe.getFullDescription();
		// A null or empty description clears the text instead of being passed to Html.fromHtml.
		mDescription.setText(!TextUtils.isEmpty(description) ? Html
				.fromHtml(description) : null);

		int numberOfPersons = recipe.getNumberOfPersons();
		// The count both picks the plural form and fills the format argument, e.g. 4 selects the
		// "other" form with 4 put into it.
		mNumberOfPersons.setText(res.getQuantityString(R.plurals.number_of_persons,
				numberOfPersons, numberOfPersons));

		Collection<SubRecipe> subRecipes = recipe.getSubRecipes();
		// The preparation texts of all sub-recipes are joined in order, with no separator, and
		// rendered once as HTML.
		StringBuilder preparation = new StringBuilder();
		LayoutInflater inflater = LayoutInflater.from(appContext);
		// Removing the old rows keeps a second call from adding duplicate ingredients.
		mIngredients.removeAllViews();
		for (SubRecipe subrecipe : subRecipes) {
			preparation.append(subrecipe.getText());
			String subtitle = subrecipe.getName();
			// A sub-recipe without a name adds its ingredients with no heading above them.
			if (!TextUtils.isEmpty(subtitle)) {
				// Create a new TextView programatically from a layout
				TextView view = (TextView)inflater.inflate(R.layout.view_subrecipe_title, mIngredients, false);
				view.setTypeface(FontManager.MAIN_BOLD.getTypeface());
				view.setText(subtitle);
				// Add the sub-title as first view, then the ingredient, and so on
				mIngredients.addView(view);
			}
			Collection<RecipeIngredient> ingredients = subrecipe.getIngredients();
			for (RecipeIngredient recipeIngredient : ingredients) {
				TextView view = (TextView)inflater.inflate(R.layout.view_ingredient, mIngredients, false);
				view.setTypeface(FontManager.MAIN.getTypeface());
				view.setText(recipeIngredient.toHumanReadableString());
				mIngredients.addView(view);
			}
		}
		mIngredients.invalidate();

		mPreparation.setText(Html.fromHtml(preparation.toString()));

		// Any nonzero value counts as favourite, matching the check in ToggleFavoriteJob.
		boolean isFavorite = (recipe.getFavorite() != 0);
		mIsFavorites.setChecked(isFavorite);
		String text = isFavorite ? res.getString(R.string.remove_from_favorites) : res.getString(R.string.add_to_favorites);
		mIsFavorites.setText(text);

		RecipeEnergyDistribution energyDist = recipe.getEnergyDistribution();
		int energy = energyDist.getEnergy();
		// With energy 0 or less the whole container is hidden, and the protein, carbohydrate and
		// fat rows keep whatever text they had.
		if (energy > 0) {
			mEnergyDistContainer.setVisibility(View.VISIBLE);
			String proteinReadableValue = getEnergyReadableString(res,
					energyDist.getProteinWeight(),
					energyDist.getProteinPercentage());
			mProteins.setText(applyEnergyDistSpan(
					res.getString(R.string.proteins), proteinReadableValue));
			String carbohydratesReadableValue = getEnergyReadableString(res,
					energyDist.getCarbohydrateWeight(),
					energyDist.getCarbohydratePercentage());
			mCarbohydrates.setText(applyEnergyDistSpan(
					res.getString(R.string.carbohydrates),
					carbohydratesReadableValue));
			String fatReadableValue = getEnergyReadableString(res,
					energyDist.getFatWeight(), energyDist.getFatPercentage());
			mFats.setText(applyEnergyDistSpan(res.getString(R.string.fats),
					fatReadableValue));
		} else {
			mEnergyDistContainer.setVisibility(View.GONE);
		}

		RecipeImage img = null;
		// Declared final so that the anonymous click listener can capture it.
		final String imageUrl;
		// The Super Brugsen app shows the big image both inline and when enlarged; other apps show
		// the middle size inline and open the big one on tap.
		if (AppType.SUPER_BRUGSEN == AppType.toEnum(getString(R.string.app_id))) {
			img = recipe.getRecipeImage(ImageSize.BIG);
			imageUrl = img.getUrl();
		} else {
			img = recipe.getRecipeImage(ImageSize.MIDDLE);
			imageUrl = recipe.getRecipeImage(ImageSize.BIG).getUrl();
		}

		mRecipeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent imageIntent = new Intent(getActivity(), RecipeEnlargedImageActivity.class);
				imageIntent.putExtra("image_url", imageUrl);
				startActivity(imageIntent);
			}
		});

		bindRecipeImage(img, appContext);
	}

	/**
	 * Returns the combined weight and percentage text, the weight-only text, the percentage with
	 * "%", or an empty string when neither is positive; e.g. weight 0 and percentage 25 give
	 * "25%".
	 */
	private String getEnergyReadableString(Resources res, int weight,
			int percentage) {
		String value = "";
		if (weight > 0 && percentage > 0) {
			value = res.getString(R.string.energy_distribution_value, weight,
					percentage);
		} else if (weight > 0) {
			value = res.getString(R.string.energy_distribution_weight_value,
					weight);
		} else if (percentage > 0) {
			value = String.valueOf(percentage) + "%";
		}
		return value;
	}

	/**
	 * Binds the image URL to the icon through the ImageLoader, obtained as a system service from
	 * the given context.
	 */
	private void bindRecipeImage(RecipeImage image, Context context) {
		AppType currentApp = AppType.toEnum(getString(R.string.app_id));
		final boolean isKvickly = AppType.KVICKLY == currentApp;

		ImageLoader imageLoader = (ImageLoader) context.getSystemService("com.google.android.imageloader");
		// When a load finishes later, an error shows the default drawable, and a success shows the
		// frame for Kvickly and enables the icon so a tap opens the enlarged image.
		ImageLoader.BindResult bindResult = imageLoader.bind(mRecipeIcon, image.getUrl(), new ImageLoader.Callback() {

			@Override
			public void onImageError(ImageView view, String imageUrl, Throwable error) {
				view.setImageResource(R.drawable.ic_recipe_details_def);
			}

			@Override
			public void onImageLoaded(ImageView view, String imageUrl) {
				if (isKvickly) {
					mRecipeIcon.showFrame();
				}
				mRecipeIcon.setEnabled(true);
			}
		});

		// While the image is still loading or after an error, the icon shows the placeholder and
		// is disabled, so a tap does nothing; otherwise the image was bound at once.
		if (ImageLoader.BindResult.LOADING == bindResult || ImageLoader.BindResult.ERROR == bindResult) {
			if (isKvickly) {
				mRecipeIcon.hideFrame();
			}
			mRecipeIcon.setImageResource(R.drawable.ic_recipe_details_def);
			mRecipeIcon.setEnabled(false);
		} else if (isKvickly) {
			// Show the frame around the loaded image
			mRecipeIcon.showFrame();
		}
	}

	/**
	 * Joins label and value into one text with the label bold and the rest normal; e.g. a
	 * 9-character label is bold over positions 0 to 9.
	 */
	private CharSequence applyEnergyDistSpan(String firstText,
			String secondText) {
		SpannableStringBuilder textBuilder = new SpannableStringBuilder();
		textBuilder.append(firstText).append(secondText);
		textBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, firstText.length(),
				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		textBuilder.setSpan(new StyleSpan(Typeface.NORMAL), firstText.length(),
				textBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		return textBuilder;
	}
}
