/*
 * Shows a compact member panel with the member number, the points still needed for the next rank
 * (or a max-rank notice), the plus-point balance and a button that opens the profile screen. Views
 * and fonts are bound once in onActivityCreated. After that, initSessionViews fills them from the
 * application's cached MemberInfo, both in onStart and whenever the session monitor reports a
 * change through onDirty, so onActivityCreated must run before either. Point amounts use a private
 * copy of the shared number format that forces two decimals.
 */
package dk.tallazo.coop.generic.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.activities.CoopProfileActivity;
import dk.tallazo.coop.generic.activities.FrontPageActivity;
import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.core.FontManager;
import dk.tallazo.coop.generic.data.MemberInfo;
import dk.tallazo.coop.generic.data.Point;
import dk.tallazo.coop.generic.ui.view.MemberRankView;

import java.text.NumberFormat;

/**
 * Fragment class represents a small Coop panel with the member's number,
 * rank progress and plus points.
 */
public class CoopPanelHiddenFragment extends SessionMonitoringFragment implements
        View.OnClickListener {

    public static final String FRAGMENT_TAG = "hidden_coop_panel";

    /**
     * Ranks below this value show the points needed for the next level, and a rank of 4 or higher
     * shows the max-rank text instead.
     */
    private static final int MAX_MEMBER_RANK = 4;

    private TextView mMemberRank;
    private TextView mMembersNumber;
    private TextView mPlusPoints;

    private MemberRankView mMemberRankView;

    /**
     * Used for both the next-step amount and the balance, so both always show at least two
     * decimals.
     */
    private NumberFormat mPlusPointNumberFormat;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_coop_panel_hidden, container,
                false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Initialization of the number formatter for plus points display
        NumberFormat defaultNumberFormat = CoopApplication.getInstance()
                .getNumberFormat();
        // Cloning the shared formatter keeps the change below local, so other users of the
        // application-wide instance keep their own fraction settings.
        mPlusPointNumberFormat = (NumberFormat) defaultNumberFormat.clone();
        // For example, 12.5 is shown as 12.50 in a locale that uses a dot as the decimal
        // separator.
        mPlusPointNumberFormat.setMinimumFractionDigits(2);

        View rootView = getView();

        mMemberRankView = (MemberRankView) rootView
                .findViewById(R.id.view_member_rank);
        mMembersNumber = (TextView) rootView
                .findViewById(R.id.text_view_members_number);
        mMemberRank = (TextView) rootView
                .findViewById(R.id.text_view_below_member_rank);
        mPlusPoints = (TextView) rootView
                .findViewById(R.id.text_view_bottom_plus_point);

        TextView rank = (TextView) rootView.findViewById(R.id.text_view_rank);
        Button coopProfileButton = (Button) rootView
                .findViewById(R.id.button_coop_profile);

        // The profile button would reopen the screen the user is already on. INVISIBLE rather than
        // GONE keeps its space, so the layout does not shift.
        if (getActivity() instanceof CoopProfileActivity) {
            coopProfileButton.setVisibility(View.INVISIBLE);
        }

        mMembersNumber.setTypeface(FontManager.COOP_BOLD.getTypeface());
        mMemberRank.setTypeface(FontManager.COOP.getTypeface());
        mPlusPoints.setTypeface(FontManager.COOP.getTypeface());
        rank.setTypeface(FontManager.COOP_BOLD.getTypeface());
        coopProfileButton.setTypeface(FontManager.COOP_BOLD.getTypeface());

        coopProfileButton.setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The panel is refreshed on every start, so it shows the latest cached data after
        // returning from another screen.
        MemberInfo memberInfo = CoopApplication.getInstance()
                .getMemberInfo();
        initSessionViews(memberInfo);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_coop_profile:
                FragmentActivity callerActivity = getActivity();
                // The application context is used only to build the intent; the activity is
                // launched from this fragment.
                Intent intent = new Intent(callerActivity.getApplicationContext(),
                        CoopProfileActivity.class);

                // Tells the profile screen that it was opened from the
                // front page
                if (callerActivity instanceof FrontPageActivity) {
                    // The extra is set only when the host is the front page; other hosts open the
                    // profile without it.
                    intent.putExtra("up_to_home", true);
                }

                startActivity(intent);
                break;
        }
    }

    /**
     * Catches when new information for MemberInfo is available
     */
    @Override
    public void onDirty(int event) {
        // The event value is ignored: any change reloads the whole panel from the cached
        // MemberInfo.
        MemberInfo memberInfo = CoopApplication.getInstance()
                .getMemberInfo();
        initSessionViews(memberInfo);
    }

    @Override
    protected String getDirtySubscriber() {
        // The fragment tag doubles as the subscriber key for session change notifications.
        return CoopPanelHiddenFragment.FRAGMENT_TAG;
    }

    /**
     * Initializes all the desired views with actual information received by
     * server.
     * 
     * @param memberInfo
     *            the {@link MemberInfo} object; if <code>null</code>, nothing
     *            is updated.
     */
    private void initSessionViews(MemberInfo memberInfo) {
        // A null MemberInfo leaves all the views showing their previous text.
        if (memberInfo != null) {
            // Members number initialization
            mMembersNumber.setText(getString(R.string.members_number,
                    memberInfo.getMembersNumber()));

            Point point = memberInfo.getPoint();

            // Points left for next rank update
            if (point.getRank() < MAX_MEMBER_RANK) {
                // The string takes the formatted next-step amount, for example 40 becomes "40.00"
                // in the text.
                mMemberRank
                        .setText(getString(R.string.home_front_next_level_points,
                                mPlusPointNumberFormat.format(point
                                        .getNextStep())));
            } else {
                mMemberRank.setText(getString(R.string.coop_max_member_rank));

            }

            // Initial update of Plus Points
            mPlusPoints.setText(getString(R.string.bottom_plus_point,
                    mPlusPointNumberFormat.format(point.getBalanceIDKK())));

            // This only requests a redraw; no member data is passed to the rank view here.
            mMemberRankView.invalidate();
        }
    }
}
