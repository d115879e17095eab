/*
 * A pull-to-refresh list that passes every constructor through to the library list view. It adds
 * two predicates that map a refresh Mode to whether a loading layout belongs at the list's start
 * or at its end.
 */
package dk.tallazo.coop.generic.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class StorePullToRefreshListView extends PullToRefreshListView {

	public StorePullToRefreshListView(Context context) {
		super(context);
	}
	
	public StorePullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public StorePullToRefreshListView(Context context, final Mode mode) {
		super(context, mode);
	}
	
	public StorePullToRefreshListView(Context context, final Mode mode, final AnimationStyle style) {
		super(context, mode, style);
	}
	
	
	boolean showHeaderLoadingLayout(final Mode mode) {
		return mode == Mode.PULL_FROM_START || mode == Mode.BOTH;
	}
	
	
	boolean showFooterLoadingLayout(final Mode mode) {
		// Manual refresh counts as an end mode here, so it gets a footer but no header.
		return mode == Mode.PULL_FROM_END || mode == Mode.BOTH || mode == Mode.MANUAL_REFRESH_ONLY;
	}
	
}
