/*
 * Shows the sign-in prompt for a signed-out user. It inflates a fixed layout and sets the COOP
 * typeface on the login button and its message. onClick starts LoginActivity when the clicked view
 * has the login button's id.
 */
package dk.tallazo.coop.generic.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.FontManager;
import dk.tallazo.coop.generic.core.oauth.LoginActivity;

public class CoopPanelNotLoggedInFragment extends Fragment implements View.OnClickListener {
	
	/**
	 * Takes no arguments and sets none, so the fragment needs no Bundle to be recreated.
	 */
	public static CoopPanelNotLoggedInFragment newInstance() {
		CoopPanelNotLoggedInFragment fragment = new CoopPanelNotLoggedInFragment();
		
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_coop_panel_not_logged_in, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// onCreateView runs before this callback, so getView returns the view inflated there and
		// is not null.
		View fragmentView = getView();
		
		Button loginButton = (Button) fragmentView.findViewById(R.id.login_button);
		TextView loginMessage = (TextView) fragmentView.findViewById(R.id.text_view_login);
		
		loginButton.setTypeface(FontManager.COOP.getTypeface());
		loginMessage.setTypeface(FontManager.COOP.getTypeface());
	}

	@Override
	public void onClick(View v) {
		if (R.id.login_button == v.getId()) {
			startActivity(new Intent(getActivity(), LoginActivity.class));
		}
	}
}
