package dk.tallazo.coop.generic.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab index i on the action bar and entry i in mTabContent describe the same page, so tabs and
 * entries are always added and cleared together to keep the two lists aligned.
 */
public class TabsAdapter extends FragmentStatePagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener {
    private final Context mContext;
    private final ActionBar mActionBar;
    private final ViewPager mViewPager;
    private final List<TabInfo> mTabContent = new ArrayList<TabInfo>();
    private boolean mNotifyOnChange = true;

    /**
     * Creates a new tabs adapter and places the tabs on the given action bar.
     * 
     * @param actionBar The actionBar for the tabs.
     * @param pager The viewpager for the pages of the adapter.
     * @param activity The activity of which all fragments are contained within.
     */
    public TabsAdapter(ActionBar actionBar, ViewPager pager, FragmentActivity activity) {
        super(activity.getSupportFragmentManager());
        mViewPager = pager;
        mViewPager.setOnPageChangeListener(this);
        mViewPager.setAdapter(this);
        mActionBar = actionBar;
        // The application context is kept rather than the activity, and is used only to
        // instantiate tab fragments.
        mContext = activity.getApplicationContext();
    }

    /**
     * Adds a tab to the adapter.
     * 
     * @param text The text to display in the tab.
     * @param fragmentClass The fragment to display in the content area.
     * @return The tab added.
     */
    public Tab addTab(String text, Class<? extends Fragment> fragmentClass) {
        return addTab(text, fragmentClass, null);
    }

    /**
     * Adds a tab to the adapter with a specific set of arguments.
     * 
     * @param text The text to display in the tab.
     * @param fragmentClass The fragment to display in the content area.
     * @param args The arguments.
     * @return The tab added.
     */
    public Tab addTab(String text, Class<? extends Fragment> fragmentClass, Bundle args) {
        Tab tab = mActionBar.newTab();
        tab.setText(text);
        tab.setTabListener(this);
        mActionBar.addTab(tab);
        mTabContent.add(new TabInfo(fragmentClass, args));
        // With notification switched off the pager does not see the new page until
        // notifyDataSetChanged is called, though the tab already shows on the action bar.
        if (mNotifyOnChange) {
            notifyDataSetChanged();
        }
        return tab;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Any explicit notify re-enables immediate notification, so setNotifyOnChange(false) only
        // batches changes until the next notify.
        mNotifyOnChange = true;
    }

    /**
     * Sets whether to notify the data set on change or postpone the update untill {@link TabsAdapter#notifyDataSetChanged()} is called.
     * 
     * @param notifyOnChange True if the changes should be reflected immediately, false otherwise.
     */
    public void setNotifyOnChange(boolean notifyOnChange) {
        mNotifyOnChange = notifyOnChange;
    }

    /**
     * Clears all the tabs, irrespective of their listener.
     */
    public void clearAllTabs() {
        mActionBar.removeAllTabs();
        mTabContent.clear();
        if (mNotifyOnChange) {
            notifyDataSetChanged();
        }
    }

    @Override
    public Fragment getItem(int position) {
        TabInfo tabInfo = mTabContent.get(position);
        // Each tab's fragment is created once and cached in its TabInfo; later calls return that
        // same instance.
        if (tabInfo.mFragment == null) {
            tabInfo.mFragment = Fragment.instantiate(mContext, tabInfo.mFragmentClass.getName(), tabInfo.mArgs);
        }
        return tabInfo.mFragment;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes the pager discard and re-request all pages on each
        // notify, so pages follow the current tab list after a clear or re-add.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return mTabContent.size();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Selecting the tab triggers onTabSelected, which moves the pager to this same position.
        Tab tab = mActionBar.getTabAt(position);
        mActionBar.selectTab(tab);
    }

    @Override
    public void onTabSelected(Tab tab, FragmentTransaction ft) {
        // The selected navigation index is used as the page position, which relies on tab order
        // matching mTabContent order.
        int position = mActionBar.getSelectedNavigationIndex();
        mViewPager.setCurrentItem(position);
    }

    @Override
    public void onTabUnselected(Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onTabReselected(Tab tab, FragmentTransaction ft) {

    }

    /**
     * This class is used to internally hold the fragment info of a tab.
     */
    private static class TabInfo {
        private final Class<? extends Fragment> mFragmentClass;
        private final Bundle mArgs;
        Fragment mFragment;

        /**
         * Creates a new tabinfo with the given values.
         * 
         * @param fragmentClass The fragment to display in the content area.
         * @param args The arguments.
         */
        public TabInfo(Class<? extends Fragment> fragmentClass, Bundle args) {
            mFragmentClass = fragmentClass;
            mArgs = args;
        }
    }
}
