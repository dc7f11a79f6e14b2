/*
 * Lets the user pick one of the stored accounts from a list and log in with it. initUI loads the
 * account array from AppConfig and binds it to an adapter that draws one row per account. Tapping
 * a row stores its index in selPos and redraws the list so only that row's check box is ticked.
 * The login button looks up the user for the chosen account, puts the user and its token into
 * GlobalInfo, then opens MainActivity and calls exit().
 */
package com.zendavia.smartpillow.activity;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavia.smartpillow.R;
import com.zendavia.smartpillow.bean.AccountInfo;
import com.zendavia.smartpillow.bean.UserInfo;
import com.zendavia.smartpillow.cofig.AppConfig;
import com.zendavia.smartpillow.cofig.GlobalInfo;

public class SelectAccountActivity extends BaseActivity {

	private ListView listView;
	private Button btnLogin;

	private AccountAdapter adapter;
	/**
	 * Index into accs of the chosen row; it starts at 0, so the first account is selected before
	 * any tap.
	 */
	private int selPos = 0;

	/**
	 * Assigned once in initUI and read by both the adapter and the login handler.
	 */
	private AccountInfo[] accs;

	@Override
	protected int getActivityLayout() {
		return R.layout.activity_select_account;
	}

	@Override
	protected void initData() {
	}

	@Override
	protected void findView() {
		listView = (ListView) findViewById(R.id.list);
		btnLogin = (Button) findViewById(R.id.login_button);
	}

	@Override
	protected void initListener() {
		listView.setOnItemClickListener(onItemClickListener);
		btnLogin.setOnClickListener(this);
	}

	@Override
	protected void initUI() {
		// The adapter's getCount reads accs.length, so accs is filled before setAdapter.
		accs = AppConfig.getAccount();
		adapter = new AccountAdapter();
		listView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == btnLogin) {
			// With no tap this uses account 0; an empty accs would throw here.
			AccountInfo acc = accs[selPos];
			UserInfo info = AppConfig.getUser(acc.getUserId());
			GlobalInfo.setUser(info);
			GlobalInfo.setTOKEN(acc.getToken());
			
			Intent intent = new Intent(this, MainActivity.class);
			// FLAG_ACTIVITY_CLEAR_TOP: if MainActivity is already in the task, the activities
			// above it are closed.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			exit();
		}
	}

	class AccountAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public AccountAdapter() {
			inflater = LayoutInflater.from(mActivity);
		}

		@Override
		public int getCount() {
			return accs.length;
		}

		@Override
		public AccountInfo getItem(int position) {
			return accs[position];
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so rows are told apart by position only, as onItemClick
			// does.
			return 0L;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row view is inflated, and its children cached in a ViewHolder tag, only when no
			// recycled view is passed in.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_account_item, null);
				holder = new ViewHolder();
				holder.tvAccount = (TextView) convertView.findViewById(R.id.tv_account);
				holder.cb = (CheckBox) convertView.findViewById(R.id.cb);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			AccountInfo item = getItem(position);
			holder.tvAccount.setText(item.getAccount());
			// Both branches set the check box, because a recycled view may still hold the check
			// state of the row it showed before.
			if (selPos == position) {
				holder.cb.setChecked(true);
			} else {
				holder.cb.setChecked(false);
			}

			return convertView;
		}

		class ViewHolder {
			TextView tvAccount;
			CheckBox cb;
		}
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			// Redraws every visible row so the old row unticks and the new one ticks, e.g. tapping
			// row 2 while row 0 was chosen flips both.
			selPos = pos;
			adapter.notifyDataSetChanged();
		}
	};
}
