/*
 * Lets the user pick ingredients of one recipe and copy them into the shopping list. A loader
 * reads the recipe's ingredients by the id passed in the intent, and onLoadFinished turns each one
 * into a display string in mIngredients, which the adapter shows as a multi-choice list. Checked
 * rows are mirrored in mSelectedIngredients, keyed by list position, and both collections are
 * parcelled through SavedState when the activity is recreated. "Add selected" hands the selection
 * to a background thread that inserts shopping list items and posts a toast. "Add all" first
 * checks every row and asks for confirmation.
 */
package dk.tallazo.coop.generic.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.AnalyticLogUtils;
import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.core.FontManager;
import dk.tallazo.coop.generic.core.LogWrapper;
import dk.tallazo.coop.generic.data.ShoppingListItem;
import dk.tallazo.coop.generic.data.loader.IngredientsDbLoader;
import dk.tallazo.coop.generic.data.recipe.RecipeIngredient;
import dk.tallazo.coop.generic.db.DatabaseHelper;
import dk.tallazo.coop.generic.db.ShoppingListChild;
import dk.tallazo.coop.generic.db.dao.ShoppingListItemDao;
import dk.tallazo.coop.generic.ui.fragment.AlertDialogFragment;
import dk.tallazo.coop.generic.ui.generic.BaseActivity;
import dk.tallazo.coop.generic.ui.view.CheckedTextView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RecipeToShoppingListActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<List<RecipeIngredient>>, View.OnClickListener {
    public static final String EXTRA_RECIPE_ID = "recipe_id";
    /**
     * Logcat filter
     */
    static final String LOG_TAG = RecipeToShoppingListActivity.class.getSimpleName();
    /**
     * Keeps the selection map in step with the ListView's own checked state. In multiple-choice
     * mode the ListView toggles the row's check before calling this listener, so isItemChecked
     * already reports the new state. The stored value is the row's visible text, which later
     * becomes the shopping item title.
     */
    private final AdapterView.OnItemClickListener mOnIngredientClickListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    CheckedTextView itemView = (CheckedTextView) view;
                    if (((ListView) parent).isItemChecked(position))
                        mSelectedIngredients.put(position, itemView.getText().toString());
                    else
                        mSelectedIngredients.remove(position);
                    // "Add selected" is enabled only while at least one entry is selected.
                    mAddSelected.setEnabled(mSelectedIngredients.size() > 0);
                }
            };
    private static final String CONFIRMATION_DIALOG = "confirmation_dialog";
    private static final String KEY_SAVED_STATE = "saved_ingredients_state";
    private ListView mIngredientsList;

    private Button mAddSelected;
    private Button mAddAll;
    private BaseAdapter mIngredientsAdapter;
    private List<String> mIngredients;
    private View mProgress;
    private View mListHeader;

    private static final int INGREDIENTS_LOADER = 100;

    private long mRecipeId;
    /**
     * Keys are list positions and values are the displayed ingredient strings. It must stay
     * consistent with the rows checked in mIngredientsList.
     */
    private SparseArray<String> mSelectedIngredients;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recipe_to_shopping_list);

        // Tracking
        AnalyticLogUtils.getInstance().trackScreen(this.getClass().getSimpleName());

        // -1 is the default, so a missing extra, or any negative id, makes the activity throw
        // instead of loading.
        mRecipeId = getIntent().getLongExtra(EXTRA_RECIPE_ID, -1L);
        if (mRecipeId < 0) throw new IllegalStateException("Recipe id is required for this activity.");

        mIngredients = new ArrayList<String>();
        mIngredientsAdapter = new IngredientsAdapter(mIngredients, getApplicationContext());

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        TextView title = (TextView) findViewById(R.id.title);
        View emptyText = findViewById(R.id.empty);
        mProgress = findViewById(R.id.progress);
        mAddSelected = (Button) findViewById(R.id.button_add_selected);
        mAddAll = (Button) findViewById(R.id.button_add_all);
        mListHeader = findViewById(R.id.list_header);
        mIngredientsList = (ListView) findViewById(R.id.list);

        emptyText.setVisibility(View.GONE);
        mIngredientsList.setEmptyView(emptyText);
        mIngredientsList.setSelector(R.drawable.list_item_selector);
        mIngredientsList.setAdapter(mIngredientsAdapter);
        mIngredientsList.setOnItemClickListener(mOnIngredientClickListener);
        // Multiple-choice mode makes the ListView track a checked state per row, which the click
        // listener reads.
        mIngredientsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        title.setTypeface(FontManager.MAIN.getTypeface());
        mAddAll.setTypeface(FontManager.MAIN_BOLD.getTypeface());
        mAddSelected.setTypeface(FontManager.MAIN_BOLD.getTypeface());

        mAddAll.setOnClickListener(this);
        mAddSelected.setOnClickListener(this);

        // On restore, the ingredient strings and selection come from the saved state. The loader
        // is reattached only when no ingredients were saved, for example while it was still running.
        if (savedInstanceState != null) {
            // Restores the ingredient strings and the selection map written in
            // onSaveInstanceState.
            SavedState savedState = (SavedState) savedInstanceState.getParcelable(KEY_SAVED_STATE);
            mSelectedIngredients = savedState.mSelectedIngredients;
            mIngredients.addAll(savedState.mIngredients);
            mIngredientsAdapter.notifyDataSetChanged();
            mAddSelected.setEnabled(mSelectedIngredients.size() > 0);
            // An empty restored list means no load result was ever stored, so the progress view is
            // shown and the loader is attached again.
            if (mIngredients.isEmpty()) {
                mProgress.setVisibility(View.VISIBLE);
                getSupportLoaderManager().initLoader(INGREDIENTS_LOADER, null, this);
            }
        } else {
            mSelectedIngredients = new SparseArray<String>();
            mAddSelected.setEnabled(false);
            mProgress.setVisibility(View.VISIBLE);
            getSupportLoaderManager().initLoader(INGREDIENTS_LOADER, null, this);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The SavedState holds references to the live list and map; they are flattened only when
        // the bundle is parcelled.
        SavedState savedState = new SavedState();
        savedState.mSelectedIngredients = mSelectedIngredients;
        savedState.mIngredients = mIngredients;
        outState.putParcelable(KEY_SAVED_STATE, savedState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public Loader<List<RecipeIngredient>> onCreateLoader(int i, Bundle bundle) {
        // The loader is bound to the recipe id read in onCreate and uses the application context.
        return new IngredientsDbLoader(mRecipeId, getApplicationContext());
    }

    @Override
    public void onLoadFinished(Loader<List<RecipeIngredient>> listLoader, List<RecipeIngredient> ingredients) {
        // Appends one readable string per ingredient. A string's index in mIngredients is both its
        // list row and its key in mSelectedIngredients.
        for (RecipeIngredient ingredient : ingredients) {
            mIngredients.add(ingredient.toHumanReadableString().toString());
        }

        mIngredientsAdapter.notifyDataSetChanged();

        // With zero ingredients, "add all" stays disabled and the header becomes INVISIBLE, so it
        // still keeps its space in the layout.
        boolean hasIngredients = ingredients.size() > 0;

        mAddAll.setEnabled(hasIngredients);
        mListHeader.setVisibility(hasIngredients ? View.VISIBLE : View.INVISIBLE);
        mProgress.setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<List<RecipeIngredient>> listLoader) {
        // nothing to do
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // The activity listens to both buttons, so the view id decides the action.
        if (viewId == R.id.button_add_selected) {
            addToShoppingListAndExit();
        } else if (viewId == R.id.button_add_all) {
            // Every row is checked before the dialog opens, so the user sees what will be added.
            // Cancelling unchecks everything through toggleAllItems(false).
            toggleAllItems(true);
            showConfirmation();
        }
    }

    private void addToShoppingListAndExit() {
        // The live selection map is handed over as-is. The thread is started before finish, so the
        // insert continues after the activity closes, and it holds only the application context.
        new AddIngredientsToShoppingListJob(mSelectedIngredients, getApplicationContext()).start();
        finish();
    }

    /**
     * Updates each row's check and the map together so the two agree. For example, with 3
     * ingredients, true yields {0:a, 1:b, 2:c} and enables "add selected"; false removes keys 0–2
     * and disables it.
     */
    private void toggleAllItems(boolean selectAllItems) {
        for (int i = 0; i < mIngredients.size(); i++) {
            mIngredientsList.setItemChecked(i, selectAllItems);
            if (selectAllItems) mSelectedIngredients.put(i, mIngredients.get(i));
            else mSelectedIngredients.remove(i);
        }
        mAddSelected.setEnabled(selectAllItems);
    }

    private void showConfirmation() {
        AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(getApplicationContext());
        builder.setTitle(R.string.sl_confirmation_text)
                .setPositiveButton(R.string.btn_add, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addToShoppingListAndExit();
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleAllItems(false);
                    }
                });
        AlertDialogFragment confirmation = builder.build();
        confirmation.show(getSupportFragmentManager(), CONFIRMATION_DIALOG);
    }

    /**
     * Background job that builds one ShoppingListItem per selected entry, iterating the
     * SparseArray in key order, i.e. list order. It saves them in one DAO call and then reports
     * the count on the main thread.
     */
    private static class AddIngredientsToShoppingListJob extends Thread {
        private final SparseArray<String> mIngredientsData;
        private final Context mContext;
        private final Handler mUiHandler;

        public AddIngredientsToShoppingListJob(SparseArray<String> ingredientsData, Context context) {
            mIngredientsData = ingredientsData;
            mContext = context;
            // The Handler is bound to the main looper, so the posted toast runs on the UI thread
            // whichever thread built the job.
            mUiHandler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void run() {
            DatabaseHelper dbHelper = CoopApplication.getInstance().getDatabaseHelper();
            try {
                ShoppingListItemDao shoppingListItemDao = (ShoppingListItemDao) dbHelper.getDao(ShoppingListItem.class);
                // The number of selected entries sizes the list and is also the count shown in the
                // toast.
                int ingredientsCount = mIngredientsData.size();
                List<ShoppingListItem> items = new ArrayList<ShoppingListItem>(ingredientsCount);
                for (int i = 0; i < ingredientsCount; i++) {
                    ShoppingListItem item = new ShoppingListItem();
                    item.setItemType(ShoppingListChild.ItemType.INGREDIENT);
                    item.setTitle(mIngredientsData.valueAt(i));
                    item.setNeedToBuy(1);
                    items.add(item);
                }
                shoppingListItemDao.addToShoppingList(items);

                // The toast appears only after the insert succeeds. On SQLException the failure is
                // only logged and the user sees no message.
                onFinished(ingredientsCount);
            } catch (SQLException e) {
                LogWrapper.e(LOG_TAG, "Unable to save ingredients to shopping list", e);
            }
        }

        private void onFinished(final int added) {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The count picks the plural form and also fills the format argument; for
                    // example, 1 selects the singular text.
                    String message = mContext.getResources().getQuantityString(R.plurals.sl_ingredients_added, added, added);
                    Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Wraps the same list instance as the activity's mIngredients. The activity mutates that list
     * and then calls notifyDataSetChanged.
     */
    private static class IngredientsAdapter extends BaseAdapter {
        private final List<String> mIngredients;
        private final LayoutInflater mInflater;

        public IngredientsAdapter(List<String> ingredients, Context context) {
            mIngredients = ingredients;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mIngredients.size();
        }

        @Override
        public String getItem(int position) {
            return mIngredients.get(position);
        }

        @Override
        public long getItemId(int position) {
            // A row's id is simply its position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            IngredientViewHolder holder;
            // View-holder reuse. The holder is tagged on the CheckedTextView, which is itself the
            // returned row view, so a recycled convertView yields its holder via getTag.
            if (convertView == null) {
                holder = new IngredientViewHolder();
                holder.mIngredientName = (CheckedTextView) mInflater.inflate(R.layout.list_item_share_recipe_ingredients, parent, false);
                holder.mIngredientName.setTypeface(FontManager.MAIN.getTypeface());
                holder.mIngredientName.setTag(holder);
            } else {
                holder = (IngredientViewHolder) convertView.getTag();
            }
            holder.mIngredientName.setText(getItem(position));
            return holder.mIngredientName;
        }

    }

    private static class IngredientViewHolder {
        CheckedTextView mIngredientName;

    }

    /**
     * Parcel layout: the ingredient string list, then the selection count, then that many
     * key/string pairs.
     */
    static class SavedState implements Parcelable {

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }

            @Override
            public SavedState createFromParcel(Parcel source) {
                SavedState savedState = new SavedState(source);
                return savedState;
            }
        };

        List<String> mIngredients;
        SparseArray<String> mSelectedIngredients;

        SavedState() {
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them: strings, count, then
         * key/value pairs.
         */
        private SavedState(Parcel source) {
            mIngredients = new ArrayList<String>();
            source.readStringList(mIngredients);
            int selectedCnt = source.readInt();
            mSelectedIngredients = new SparseArray<String>(selectedCnt);
            for (int i = 0; i < selectedCnt; i++) {
                mSelectedIngredients.put(source.readInt(), source.readString());
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Write order must match the private Parcel constructor, which reads the string list first
         * and then the count-prefixed pairs.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            if (mIngredients != null)
                dest.writeStringList(mIngredients);
            if (mSelectedIngredients != null) {
                int dataSize = mSelectedIngredients.size();
                dest.writeInt(dataSize);
                for (int i = 0; i < dataSize; i++) {
                    dest.writeInt(mSelectedIngredients.keyAt(i));
                    dest.writeString(mSelectedIngredients.valueAt(i));
                }
            }

        }
    }
}
