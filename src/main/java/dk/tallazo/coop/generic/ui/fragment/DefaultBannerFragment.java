/*
 * Shows a static banner: the fragment only inflates its own layout and holds no state or
 * arguments, so newInstance just calls the constructor.
 */
package dk.tallazo.coop.generic.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dk.tallazo.coop.generic.R;

public class DefaultBannerFragment extends Fragment {
	public static DefaultBannerFragment newInstance() {
		return new DefaultBannerFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_default_banner, container, false);
	}
}
