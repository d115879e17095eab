/*
 * Shows the user's purchase history as a bar chart above a list of transactions. newInstance
 * copies both lists of a PurchaseHistory into the argument bundle as parcelable ArrayLists, so
 * they come back with the fragment when it is recreated. onActivityCreated reads them, fails with
 * IllegalStateException if either key is missing, gives the transactions to a list adapter and the
 * history info to BarChartView, and then sets the header typefaces. The fragment therefore has to
 * be created through newInstance rather than the bare constructor.
 */
package dk.tallazo.coop.generic.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.core.FontManager;
import dk.tallazo.coop.generic.data.HistoryInfo;
import dk.tallazo.coop.generic.data.PurchaseHistory;
import dk.tallazo.coop.generic.data.Transaction;
import dk.tallazo.coop.generic.ui.view.BarChartView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class HistoryFragment extends Fragment {

	public static final String EXTRA_TRANSACTION_LIST = "transaction_list";
	public static final String EXTRA_HISTORY_LIST = "history_list";

	private List<Transaction> mTransactionList;
	private List<HistoryInfo> mHistoryList;

	public static HistoryFragment newInstance(PurchaseHistory purchaseHistory) {
		HistoryFragment fragment = new HistoryFragment();

		Bundle arguments = new Bundle();
		// Copied into ArrayLists because Bundle.putParcelableArrayList accepts only an ArrayList.
		arguments.putParcelableArrayList(EXTRA_TRANSACTION_LIST,
				new ArrayList<Transaction>(purchaseHistory.getTransactionInfo()));
		arguments.putParcelableArrayList(EXTRA_HISTORY_LIST,
				new ArrayList<HistoryInfo>(purchaseHistory.getHistoryInfo()));

		fragment.setArguments(arguments);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fragment_history, container, false);

		return fragmentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle args = getArguments();
		// A fragment created without newInstance has no arguments and stops here.
		if (args == null || !args.containsKey(EXTRA_TRANSACTION_LIST)
				|| !args.containsKey(EXTRA_HISTORY_LIST)) {
			throw new IllegalStateException(
					"Both Purchase history and Transaction data are required.");
		}

		mHistoryList = args.getParcelableArrayList(EXTRA_HISTORY_LIST);
		mTransactionList = args.getParcelableArrayList(EXTRA_TRANSACTION_LIST);

		View fragmentView = getView();

		// Both helpers look up views in getView(), so they depend on onCreateView having inflated
		// the layout.
		populateListWithData(fragmentView);
		invalidateGraphView(fragmentView);

		TextView historyHeaderDate = (TextView) fragmentView.findViewById(R.id.history_header_date);
		TextView historyHeaderPoints = (TextView) fragmentView.findViewById(R.id.history_header_points);
		TextView pointHistory = (TextView) fragmentView.findViewById(R.id.point_history);

		historyHeaderDate.setTypeface(FontManager.COOP.getTypeface());
		historyHeaderPoints.setTypeface(FontManager.COOP.getTypeface());
		pointHistory.setTypeface(FontManager.COOP_BOLD.getTypeface());

	}

	private void populateListWithData(View fragmentView) {
		// Without a transaction list no adapter is set and the ListView stays empty.
		if (mTransactionList != null) {
			ListView historyList = (ListView) fragmentView.findViewById(R.id.list_view_history);
			HistoryListAdapter adapter = new HistoryListAdapter(fragmentView.getContext(),
					mTransactionList);

			historyList.setAdapter(adapter);
		}
	}

	private void invalidateGraphView(View fragmentView) {

		BarChartView graphView = (BarChartView) fragmentView.findViewById(R.id.view_history_graph);
		// The chart receives the history list as read from the arguments and does its own drawing.
		graphView.invalidateView(mHistoryList);
	}

	/**
	 * Read-only adapter over the transactions, one row each with date, text, points and amount.
	 */
	private static class HistoryListAdapter extends BaseAdapter {

		/**
		 * Pattern for android.text.format.DateFormat: two-digit day, two-digit month and
		 * four-digit year, separated by dots.
		 */
		private static final String DATE_FORMAT = "dd.MM.yyyy";

		private final List<Transaction> mList;
		private final LayoutInflater mInflater;
		private final NumberFormat mNumberFormat;
		private final Context mContext;

		public HistoryListAdapter(Context context, List<Transaction> list) {
			mList = list;
			mContext = context;
			mInflater = LayoutInflater.from(context);
			// Number format shared through the application, used for both points and amount.
			mNumberFormat = CoopApplication.getInstance().getNumberFormat();
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Transaction getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions serve as ids, so rows have no stable identity.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder viewHolder;

			// A new row is inflated with its views cached in a ViewHolder on its tag; a recycled
			// row reuses that holder.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_history, parent, false);
				viewHolder = initViewHolder(convertView);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			populateHolderWithValues(viewHolder, position);

			return convertView;
		}

		@Override
		public boolean isEnabled(int position) {
			// Rows are not clickable.
			return false;
		}

		private ViewHolder initViewHolder(View convertView) {
			final ViewHolder viewHolder = new ViewHolder();

			viewHolder.date = (TextView) convertView.findViewById(R.id.text_view_date);
			viewHolder.transactionName = (TextView) convertView
					.findViewById(R.id.text_view_transaction_name);
			viewHolder.point = (TextView) convertView.findViewById(R.id.text_view_point);
			viewHolder.price = (TextView) convertView.findViewById(R.id.text_view_price);

			viewHolder.date.setTypeface(FontManager.COOP.getTypeface());
			viewHolder.transactionName.setTypeface(FontManager.COOP.getTypeface());
			viewHolder.price.setTypeface(FontManager.COOP.getTypeface());

			viewHolder.point.setTypeface(FontManager.COOP_BOLD.getTypeface());

			return viewHolder;
		}

		private void populateHolderWithValues(ViewHolder holder, int position) {

			final Transaction transaction = mList.get(position);

			holder.date.setText(DateFormat.format(DATE_FORMAT, transaction.getDate()));
			holder.transactionName.setText(transaction.getText());
			// Points and amount are formatted first, then inserted as arguments into their string
			// resources.
			holder.point.setText(mContext.getString(R.string.history_list_view_point, mNumberFormat
					.format(transaction.getPoints())));
			holder.price.setText(mContext.getString(R.string.history_list_view_price, mNumberFormat
					.format(transaction.getAmount())));
		}
	}

	/**
	 * Row views cached by HistoryListAdapter and stored in each row's tag.
	 */
	private static class ViewHolder {

		public TextView date;
		public TextView transactionName;
		public TextView point;
		public TextView price;
	}

}
