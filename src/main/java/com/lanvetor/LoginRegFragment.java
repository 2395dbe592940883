/*
 * Inflates the login/register page layout as this fragment's view, and creates a UserBo for the
 * hosting activity and a view holder each time that view is built.
 */
package com.lanvetor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvetor.bo.UserBo;

public class LoginRegFragment extends Fragment implements View.OnClickListener {

	private UserBo mUserBo;
	private View mFragmentView;
	private viewHolder mViewHolder;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		mFragmentView = inflater.inflate(R.layout.login_reg_fragment,
				container, false);

		mUserBo = new UserBo(getActivity());

		_initViews();

		return mFragmentView;
	}

	private void _initViews() {
		mViewHolder = new viewHolder();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}

	private class viewHolder {

		public EditText login_username;
		public EditText login_password;
		public TextView login_btn;

		public viewHolder() {
		}

	}

}
