/*
 * Shows a member's points screen from a MemberInfo and a PurchaseHistory passed as parcelable
 * arguments by newInstance. onActivityCreated unpacks both and keeps the history's balance list in
 * mBalanceList before anything else. It then builds the pie chart and its legend, fills in the
 * balance, its money value and the reserved points, and shows an optional section for points
 * usable in store. Last, it fills a label with the history's date range. The pie chart step must
 * come after mBalanceList is assigned, because findBalanceInfoByName reads that field.
 */
package dk.tallazo.coop.generic.ui.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.core.FontManager;
import dk.tallazo.coop.generic.data.BalanceInfo;
import dk.tallazo.coop.generic.data.MemberInfo;
import dk.tallazo.coop.generic.data.Point;
import dk.tallazo.coop.generic.data.PurchaseHistory;
import dk.tallazo.coop.generic.ui.view.PieChartView;

import java.text.NumberFormat;
import java.util.Date;
import java.util.List;

public class BalanceFragment extends Fragment {

    public static final String EXTRA_PURCHASE_HISTORY = "purchase_history";
    public static final String EXTRA_MEMBER_INFO = "member_info";
    /**
     * Day-month-year pattern for DateFormat.format, with a two-digit day and month and a
     * four-digit year; it is used for the update date and for both ends of the date range.
     */
    private static final String DATE_FORMAT = "dd-MM-yyyy";

    /**
     * Both fields are filled in onActivityCreated from the arguments; mBalanceList may be null,
     * which findBalanceInfoByName allows for.
     */
    private MemberInfo mMemberInfo;
    private List<BalanceInfo> mBalanceList;

    /**
     * View references are looked up in onActivityCreated and valid only while that view exists.
     */
    private TextView mLastUpdateDate;
    private TextView mBalance;
    private TextView mValueInPounds;
    private TextView mReservedPlusPoints;
    private TextView mPointBalance;

    private TextView mBalanceCalcDate;
    private TextView mPremiumPointsInfo;

    /**
     * Both parcelables are needed, because onActivityCreated rejects arguments that lack either
     * key.
     */
    public static BalanceFragment newInstance(MemberInfo info, PurchaseHistory history) {
        BalanceFragment fragment = new BalanceFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_PURCHASE_HISTORY, history);
        bundle.putParcelable(EXTRA_MEMBER_INFO, info);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * A public no-argument constructor lets the framework re-create the fragment, which then gets
     * its data back from the saved arguments.
     */
    public BalanceFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_balance, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        // The Bundle must exist and contain both keys, or the screen refuses to build.
        if (args == null || !args.containsKey(EXTRA_PURCHASE_HISTORY)
                || (!args.containsKey(EXTRA_MEMBER_INFO))) {
            throw new IllegalStateException("Both Purchase history and Member information are required.");
        }

        PurchaseHistory history = args.getParcelable(EXTRA_PURCHASE_HISTORY);
        mMemberInfo = args.getParcelable(EXTRA_MEMBER_INFO);
        // Assigned before initPieChartWithLegend, which looks up slices in this list.
        mBalanceList = history.getBalanceInfo();

        View view = getView();

        initPieChartWithLegend(view);

        mLastUpdateDate = (TextView) view.findViewById(R.id.last_update_date);
        mBalance = (TextView) view.findViewById(R.id.balance);
        mValueInPounds = (TextView) view.findViewById(R.id.value_in_pounds);
        mReservedPlusPoints = (TextView) view.findViewById(R.id.reserved_plus_points);
        mPointBalance = (TextView) view.findViewById(R.id.point_balance);
        mBalanceCalcDate = (TextView) view.findViewById(R.id.balance_calc_date);
        mPremiumPointsInfo = (TextView) view.findViewById(R.id.premium_points_info_label);
        TextView myPlusPointsInfo = (TextView) view.findViewById(R.id.my_plus_points_info);

        TextView balanceLabel = (TextView) view.findViewById(R.id.balance_label);
        TextView balanceInPounds = (TextView) view.findViewById(R.id.value_in_pounds_label);
        TextView reservedPlusPoints = (TextView) view.findViewById(R.id.reserved_plus_points_label);
        TextView pointBalanceInfo = (TextView) view.findViewById(R.id.point_balance_info_label);
        TextView pointBalanceLabel = (TextView) view.findViewById(R.id.point_balance_label);
        TextView pointBalanceDesc = (TextView) view.findViewById(R.id.point_balance_desc);
        TextView storeListLabel = (TextView) view.findViewById(R.id.store_list_label);

        Point point = mMemberInfo.getPoint();
        NumberFormat commonNumberFormat = CoopApplication.getInstance().getNumberFormat();
        // Cloned so that forcing two fraction digits does not change the shared application-wide
        // format used for the other numbers.
        NumberFormat plusPointsNumberFormat = (NumberFormat) commonNumberFormat.clone();
        // For example 12.5 is shown with two decimals, such as 12.50 with the locale's separator;
        // only the money value uses this format.
        plusPointsNumberFormat.setMinimumFractionDigits(2);

        myPlusPointsInfo.setTypeface(FontManager.COOP_BOLD.getTypeface());

        mLastUpdateDate.setTypeface(FontManager.COOP.getTypeface());
        // Formatted once and reused in the point-chance section's calculation-date text.
        CharSequence updateDate = DateFormat.format(DATE_FORMAT, point.getLastUpdate());
        mLastUpdateDate.setText(getString(R.string.last_update, updateDate));

        balanceLabel.setTypeface(FontManager.COOP_BOLD.getTypeface());
        mBalance.setTypeface(FontManager.COOP_BOLD.getTypeface());
        mBalance.setText(commonNumberFormat.format(point.getBalance()));

        balanceInPounds.setTypeface(FontManager.COOP_BOLD.getTypeface());
        mValueInPounds.setTypeface(FontManager.COOP_BOLD.getTypeface());
        // The money value of the balance uses the two-decimal format; the point counts use the
        // shared format.
        mValueInPounds.setText(plusPointsNumberFormat.format(point.getBalanceIDKK()));

        reservedPlusPoints.setTypeface(FontManager.COOP.getTypeface());
        mReservedPlusPoints.setTypeface(FontManager.COOP.getTypeface());
        mReservedPlusPoints.setText(commonNumberFormat.format(point.getReserved()));

        // Shows the usable-points block only when the member has a positive amount.
        initPointChanceSection(pointBalanceInfo, pointBalanceLabel, pointBalanceDesc, point,
                commonNumberFormat, updateDate);

        mPremiumPointsInfo.setTypeface(FontManager.COOP_BOLD.getTypeface());
        // Either end of the range may be null; a missing date becomes an empty string in the text,
        // not an error.
        Date minDate = history.getMinDate();
        Date maxDate = history.getMaxDate();
        CharSequence from = "";
        CharSequence to = "";

        if (minDate != null) {
            from = DateFormat.format(DATE_FORMAT, minDate);
        }

        if (maxDate != null) {
            to = DateFormat.format(DATE_FORMAT, maxDate);
        }

        // The string resource takes the two formatted dates as its format arguments, start date
        // first.
        mPremiumPointsInfo.setText(getString(R.string.premium_points_info, from, to));

        storeListLabel.setTypeface(FontManager.COOP.getTypeface());
    }

    /**
     * Makes the section visible and fills it only when getForUseInStore is above zero; at zero or
     * below nothing is touched, so these views keep the visibility the layout gives them.
     */
    private void initPointChanceSection(TextView pointBalanceInfo, TextView pointBalanceLabel,
            TextView pointBalanceDesc, Point point, NumberFormat commonNumberFormat,
            CharSequence updateDate) {
        final double pointsForChance = point.getForUseInStore();
        if (pointsForChance > 0) {
            pointBalanceInfo.setTypeface(FontManager.COOP_BOLD.getTypeface());
            pointBalanceInfo.setVisibility(View.VISIBLE);

            pointBalanceLabel.setTypeface(FontManager.COOP_BOLD.getTypeface());
            pointBalanceLabel.setVisibility(View.VISIBLE);

            mPointBalance.setTypeface(FontManager.COOP_BOLD.getTypeface());
            mPointBalance.setText(commonNumberFormat.format(pointsForChance));
            mPointBalance.setVisibility(View.VISIBLE);

            pointBalanceDesc.setTypeface(FontManager.COOP.getTypeface());
            pointBalanceDesc.setVisibility(View.VISIBLE);

            mBalanceCalcDate.setTypeface(FontManager.COOP.getTypeface());
            // Reuses the last-update date as the date the balance was calculated on.
            mBalanceCalcDate.setText(getString(R.string.balance_calc_date, updateDate));
            mBalanceCalcDate.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Matches each legend label's displayed text, ignoring case, against the BalanceInfo names; a
     * match adds a slice in that label's color with its percentage. Because matching uses the
     * label text from the layout, changing a label's text changes which entry it finds.
     */
    private void initPieChartWithLegend(View view) {
        TextView kvicklyLabel = (TextView) view
                .findViewById(R.id.text_view_pie_chart_kvickly);
        TextView superbrugsenLabel = (TextView) view
                .findViewById(R.id.text_view_pie_chart_superbrugsen);
        TextView daglibrugsenLabel = (TextView) view
                .findViewById(R.id.text_view_pie_chart_daglibrugsen);
        TextView coopLabel = (TextView) view
                .findViewById(R.id.text_view_pie_chart_coop);
        TextView faktaLabel = (TextView) view
                .findViewById(R.id.text_view_pie_chart_fakta);
        TextView irmaLabel = (TextView) view
                .findViewById(R.id.text_view_pie_chart_irma);
        TextView partnersLabel = (TextView) view
                .findViewById(R.id.text_view_pie_chart_partners);

        // Make Bold
        kvicklyLabel.setTypeface(FontManager.COOP_BOLD.getTypeface());
        superbrugsenLabel.setTypeface(FontManager.COOP_BOLD.getTypeface());
        daglibrugsenLabel.setTypeface(FontManager.COOP_BOLD.getTypeface());
        coopLabel.setTypeface(FontManager.COOP_BOLD.getTypeface());
        faktaLabel.setTypeface(FontManager.COOP_BOLD.getTypeface());
        irmaLabel.setTypeface(FontManager.COOP_BOLD.getTypeface());
        partnersLabel.setTypeface(FontManager.COOP_BOLD.getTypeface());

        Resources res = getResources();
        PieChartView pieChartView = (PieChartView) view
                .findViewById(R.id.view_balance_pie_chart);

        // A label with no matching entry adds no slice, so the chart can show fewer than seven
        // slices or none.
        BalanceInfo info = findBalanceInfoByName(kvicklyLabel.getText().toString());
        if (info != null) {
            pieChartView.addData(res.getColor(R.color.balance_pie_chart_kvickly_color),
                    info.getPercentage());
        }

        info = findBalanceInfoByName(superbrugsenLabel.getText().toString());
        if (info != null) {
            pieChartView.addData(res.getColor(R.color.balance_pie_chart_superbrugsen_color),
                    info.getPercentage());
        }

        info = findBalanceInfoByName(daglibrugsenLabel.getText().toString());
        if (info != null) {
            pieChartView.addData(res.getColor(R.color.balance_pie_chart_daglibrugsen_color),
                    info.getPercentage());
        }

        info = findBalanceInfoByName(coopLabel.getText().toString());
        if (info != null) {
            pieChartView.addData(res.getColor(R.color.balance_pie_chart_coop_color),
                    info.getPercentage());
        }

        info = findBalanceInfoByName(faktaLabel.getText().toString());
        if (info != null) {
            pieChartView.addData(res.getColor(R.color.balance_pie_chart_fakta_color),
                    info.getPercentage());
        }

        info = findBalanceInfoByName(irmaLabel.getText().toString());
        if (info != null) {
            pieChartView.addData(res.getColor(R.color.balance_pie_chart_irma_color),
                    info.getPercentage());
        }

        info = findBalanceInfoByName(partnersLabel.getText().toString());
        if (info != null) {
            pieChartView.addData(res.getColor(R.color.balance_pie_chart_partners_color),
                    info.getPercentage());
        }

        // Forces a redraw so the newly added data is drawn.
        pieChartView.invalidate();
    }

    /**
     * Linear search; with duplicate names the first entry wins, and a null list or no match
     * returns null.
     */
    private BalanceInfo findBalanceInfoByName(String name) {
        if (mBalanceList != null) {
            for (BalanceInfo balance : mBalanceList) {
                if (name.equalsIgnoreCase(balance.getName())) {
                    return balance;
                }
            }
        }
        return null;
    }
}
