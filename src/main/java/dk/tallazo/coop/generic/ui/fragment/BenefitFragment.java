/*
 * Shows the profile's benefit buttons and starts one activity per button. onActivityCreated walks
 * the BUTTONS ids and gives each button the COOP font and this fragment as its click listener.
 * onClick maps the clicked id to the activity to start.
 */
package dk.tallazo.coop.generic.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.activities.CoopBenefitMemberCardActivity;
import dk.tallazo.coop.generic.activities.CoopBenefitPlusDealActivity;
import dk.tallazo.coop.generic.activities.CoopBenefitPlusOfferActivity;
import dk.tallazo.coop.generic.activities.CoopBenefitPlusPointActivity;
import dk.tallazo.coop.generic.activities.CoopBenefitVideoActivity;
import dk.tallazo.coop.generic.core.FontManager;

/**
 * The benefits tab of the profile: one button per benefit screen.
 */
public class BenefitFragment extends Fragment implements View.OnClickListener {

    /**
     * Every id here must exist as a Button in fragment_benefit, or the lookup in onActivityCreated
     * fails. An id added here also needs its own branch in onClick; otherwise its clicks fall into
     * the final branch and open the video.
     */
    private static final int[] BUTTONS = {R.id.button_benefit_member_card, R.id.button_benefit_plus_deal,
            R.id.button_benefit_plus_offer, R.id.button_benefit_plus_point, R.id.button_benefit_video};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_benefit, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This is non-null here because onCreateView has already returned the inflated layout.
        View view = getView();
        for (int id : BUTTONS) {
            Button button = (Button) view.findViewById(id);
            button.setTypeface(FontManager.COOP.getTypeface());
            button.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        int id = v.getId();
        if (id == R.id.button_benefit_member_card) {
            intent = new Intent(getActivity(), CoopBenefitMemberCardActivity.class);
        } else if (id == R.id.button_benefit_plus_deal) {
            intent = new Intent(getActivity(), CoopBenefitPlusDealActivity.class);
        } else if (id == R.id.button_benefit_plus_offer) {
            intent = new Intent(getActivity(), CoopBenefitPlusOfferActivity.class);
        } else if (id == R.id.button_benefit_plus_point) {
            intent = new Intent(getActivity(), CoopBenefitPlusPointActivity.class);
        } else {
            // The video is streamed from the URL in the string resource.
            intent = new Intent(getActivity(), CoopBenefitVideoActivity.class);
            intent.putExtra(CoopBenefitVideoActivity.EXTRA_MEDIA_PATH, getString(R.string.benefit_video_url));
        }
        // Any id not matched above, the video button included, reaches the final branch, so every
        // click starts exactly one activity.
        startActivity(intent);
    }
}
