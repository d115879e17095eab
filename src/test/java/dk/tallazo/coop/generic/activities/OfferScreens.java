package dk.tallazo.coop.generic.activities;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import java.util.ArrayList;
import java.util.List;

import dk.tallazo.coop.generic.Host;
import dk.tallazo.coop.generic.R;

/** What the offer screens' tests share: a user's steps from the start, and what a screen shows. */
final class OfferScreens {

    private OfferScreens() {
    }

    /** Launches the app and waits for its first offer sync (as a member or a guest). */
    static Activity launch(boolean member) {
        Activity front = Host.launch();
        String key = member ? "last_member_offers_sync_date" : "last_user_offers_sync_date";
        assertTrue(Host.runUntil(() -> PreferenceManager.getDefaultSharedPreferences(Host.app()).getLong(key, 0) > 0, 20000));
        return front;
    }

    /** From the front page, the Offers button. */
    static OfferFrontKvicklyActivity openHub(Activity front) {
        front.findViewById(R.id.btn_offers).performClick();
        OfferFrontKvicklyActivity hub = Host.follow(front);
        Host.settle(1000);
        return hub;
    }

    /** Picks an item of the activity's options menu, as the action bar's overflow does. */
    static void menu(Activity activity, int menuId, int itemId) {
        SherlockFragmentActivity sherlock = (SherlockFragmentActivity) activity;
        MenuBuilder menu = new MenuBuilder(activity);
        sherlock.getSupportMenuInflater().inflate(menuId, menu);
        sherlock.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId));
    }

    /** Waits for a list's rows and taps the row whose texts include the given one. */
    static void tapRow(ListView list, String text) {
        assertTrue(Host.runUntil(() -> texts(list).contains(text), 10000));
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                return;
            }
        }
    }

    /** The view of the pager's current page. */
    static View page(ViewPager pager) {
        return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    /** The first shown view with the given text, or null. */
    static TextView withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts a user sees in a view and its children. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }
}
