/*
 * Shows an email list filtered by one smart tag, whose token arrives in the fragment arguments and
 * is handed to a SmartTagPresenter, and adds a toolbar item that reopens the smart tag picker.
 * onCreate calls setSmartTag on the presenter field that createPresenter fills, so that field must
 * already be set when the arguments are read.
 */
package com.ixreto.msa.v3.application.gui.view.email.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.ixreto.R;
import com.ixreto.email.listpresenter.EmailListPresenter;
import com.ixreto.email.listpresenter.SmartTagPresenter;
import com.ixreto.msa.v3.application.presentation.MainActivity;
import com.ixreto.msa.v3.application.presentation.views.activities.SmartTagsActivity;

public class SmartTagEmailListFragment extends AbstractEmailPullListFragment {

	private String token;
	private SmartTagPresenter presenter;


	@Override
	protected EmailListPresenter createPresenter() {
		presenter = new SmartTagPresenter(this);
		return presenter;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if(bundle != null) {
			// token stays null when there are no arguments or no "token" key, and that value is
			// also what the picker later receives as lastOpenedToken.
			token = bundle.getString("token");
			presenter.setSmartTag(token);
		}
	}



	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.activity_smarttags_list_toolbar, menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if(id == R.id.action_smarttags_reopen) {
			Intent intent = new Intent(getActivity(), SmartTagsActivity.class);
			intent.putExtra("lastOpenedToken", token);
			// The cast requires the host to be a MainActivity, and the host's service messenger
			// travels to the picker as an extra.
			intent.putExtra("service_messenger", ((MainActivity)getActivity()).getServiceMessenger());
			// The activity, not the fragment, starts the picker, so the result for request code
			// 1001 is delivered to the activity's onActivityResult.
			getActivity().startActivityForResult(intent, 1001);
			return true;
		}


		return super.onOptionsItemSelected(item);
	}

}
