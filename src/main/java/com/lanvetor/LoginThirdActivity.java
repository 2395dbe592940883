/*
 * Completes a third-party account sign-up. The caller passes the Weibo or QQ account data as
 * extras, and the user types a username and password. The button then posts these, with that data,
 * to the weiboreg or qqreg endpoint, chosen by the "api" extra. A server error appears in an
 * inline hint, which any focus change on the two fields hides again. On success, the user data
 * from the reply is saved through UserBo and the screen finishes with result 12 and loginback "1".
 * A progress dialog is shown before each request, hidden in both callbacks and dismissed in
 * onDestroy.
 */
package com.lanvetor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvetor.bo.UserBo;
import com.lanvetor.utility.AsyncHttp;
import com.lanvetor.utility.BuildToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginThirdActivity extends Activity implements View.OnClickListener {

	private ProgressDialog mProgressDialog;
	private UserBo mUserBo;
	/**
	 * Extras from actionStart, read for "api", the prefilled username and the account fields sent
	 * to the server.
	 */
	private Bundle mBundle;

	private ViewHolder mViewHolder;

	public static void actionStart(Activity context, Bundle bundle,
			int requestCode) {
		Intent i = new Intent(context, LoginThirdActivity.class);
		i.putExtras(bundle);
		context.startActivityForResult(i, requestCode);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_third_activity);

		Intent intent = getIntent();
		mBundle = intent.getExtras();

		mProgressDialog = new ProgressDialog(this);
		mUserBo = new UserBo(this);
		// ViewHolder looks its views up in its constructor, so it must be built after
		// setContentView.
		mViewHolder = new ViewHolder();

		InitView();
	}

	public void InitView() {
		getActionBar().hide();

		mViewHolder.backView = (TextView) findViewById(R.id.back_view);
		mViewHolder.backView
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		// The sign-up button goes through this activity's onClick, which matches it by
		// R.id.login_btn.
		mViewHolder.btn.setOnClickListener(this);

		mViewHolder.username.setOnFocusChangeListener(focusListener);
		mViewHolder.password.setOnFocusChangeListener(focusListener);

		// The username field starts with the wb_username extra on both the Weibo and the QQ path.
		mViewHolder.username.setText(mBundle.getString("wb_username"));
	}

	/**
	 * Field initialisers run when the instance is constructed, before onCreate, so this is already
	 * set when InitView registers it. onFocusChange runs on both gaining and losing focus, so
	 * entering or leaving either field clears a shown server error.
	 */
	private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			mViewHolder.register_hint.setVisibility(View.GONE);
		}

	};

	private void doWeiboRegisterWithHttp() {

		int os = 1;
		// One timestamp feeds the sign, the token and the t parameter. Sign and token are built
		// for the method name user.weiboreg, which matches the c=user&a=weiboreg route.
		long t = BuildToken.buildTimestamp();
		String sign = BuildToken.buildSign(t, "user.weiboreg");
		String token = BuildToken.buildToken(t, "user.weiboreg");

		RequestParams params = new RequestParams();
		params.put("os", os);// 操作系统
		params.put("t", t);// 时间戳
		params.put("sign", sign);
		params.put("token", token);
		params.put("username", mViewHolder.username.getText().toString());
		params.put("password", mViewHolder.password.getText().toString());
		params.put("wb_uid", mBundle.getString("wb_uid"));
		params.put("wb_username", mBundle.getString("wb_username"));
		params.put("avatar", mBundle.getString("avatar"));
		params.put("access_token", mBundle.getString("access_token"));
		params.put("expires_in", mBundle.getString("expires_in"));

		AsyncHttp.post("c=user&a=weiboreg", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						// Hidden first, so the dialog goes away on every reply, including a server
						// error or a JSON failure.
						mProgressDialog.hide();

						String response = new String(responseBody);
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(response);
							int error_code = jsonObject.getInt("error_code");
							// A successful HTTP reply can still carry a nonzero error_code. In
							// that case only the hint is shown, and the screen stays open for
							// another try.
							if (error_code != 0) {
								String error_msg = jsonObject
										.getString("error_msg");
								mViewHolder.register_hint.setText(error_msg);
								mViewHolder.register_hint
										.setVisibility(View.VISIBLE);
							} else {
								HashMap<String, String> info = new HashMap<String, String>();
								String uhash = jsonObject.getString("uhash");
								// The uhash unpacks into an array whose element 0 is stored as uid
								// and element 1 as password.
								String[] unpack = BuildToken.unpackUhash(uhash);
								info.put("uid", unpack[0]);
								info.put("password", unpack[1]);

								JSONObject data = jsonObject
										.getJSONObject("uinfo");
								info.put("username", data.getString("username"));
								info.put("avatar", data.getString("avatar"));
								info.put("credit_name",
										data.getString("credit_name"));
								info.put("credit_value",
										data.getString("credit_value"));

								// Saved only after every field above has been read, so a missing
								// key throws before anything is stored and ends in the data_error
								// toast.
								mUserBo.setUserInfo(info);

								// 返回主界面
								Intent intent = new Intent();
								Bundle bundle = new Bundle();
								bundle.putString("loginback", "1");
								intent.putExtras(bundle);
								// LoginRegActivity checks for this code 12 when request 11
								// returns.
								setResult(12, intent);
								finish();
							}

						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(LoginThirdActivity.this, getResources().getString(R.string.data_error),
									Toast.LENGTH_SHORT).show();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							Throwable error) {
						// A network or HTTP failure ends here: nothing is stored and the screen
						// stays open.
						mProgressDialog.hide();
						Toast.makeText(LoginThirdActivity.this, "微博绑定注册失败!",
								Toast.LENGTH_SHORT).show();
					}

				});
	}
	
	/**
	 * Same request as doWeiboRegisterWithHttp, except that sign and token use the method name
	 * user.qqreg and the post goes to the qqreg route. The account fields are still read from, and
	 * sent under, the wb_ keys.
	 */
	private void doQQRegisterWithHttp() {

		int os = 1;
		long t = BuildToken.buildTimestamp();
		String sign = BuildToken.buildSign(t, "user.qqreg");
		String token = BuildToken.buildToken(t, "user.qqreg");

		RequestParams params = new RequestParams();
		params.put("os", os);// 操作系统
		params.put("t", t);// 时间戳
		params.put("sign", sign);
		params.put("token", token);
		params.put("username", mViewHolder.username.getText().toString());
		params.put("password", mViewHolder.password.getText().toString());
		params.put("wb_uid", mBundle.getString("wb_uid"));
		params.put("wb_username", mBundle.getString("wb_username"));
		params.put("avatar", mBundle.getString("avatar"));
		params.put("access_token", mBundle.getString("access_token"));
		params.put("expires_in", mBundle.getString("expires_in"));

		AsyncHttp.post("c=user&a=qqreg", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						mProgressDialog.hide();

						String response = new String(responseBody);
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(response);
							int error_code = jsonObject.getInt("error_code");
							if (error_code != 0) {
								String error_msg = jsonObject
										.getString("error_msg");
								mViewHolder.register_hint.setText(error_msg);
								mViewHolder.register_hint
										.setVisibility(View.VISIBLE);
							} else {
								HashMap<String, String> info = new HashMap<String, String>();
								String uhash = jsonObject.getString("uhash");
								String[] unpack = BuildToken.unpackUhash(uhash);
								info.put("uid", unpack[0]);
								info.put("password", unpack[1]);

								JSONObject data = jsonObject
										.getJSONObject("uinfo");
								info.put("username", data.getString("username"));
								info.put("avatar", data.getString("avatar"));
								info.put("credit_name",
										data.getString("credit_name"));
								info.put("credit_value",
										data.getString("credit_value"));

								mUserBo.setUserInfo(info);

								// 返回主界面
								Intent intent = new Intent();
								Bundle bundle = new Bundle();
								bundle.putString("loginback", "1");
								intent.putExtras(bundle);
								setResult(12, intent);
								finish();
							}

						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(LoginThirdActivity.this, getResources().getString(R.string.data_error),
									Toast.LENGTH_SHORT).show();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							Throwable error) {
						mProgressDialog.hide();
						Toast.makeText(LoginThirdActivity.this, "QQ绑定注册失败!",
								Toast.LENGTH_SHORT).show();
					}

				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btn:
			mProgressDialog.show();
			// Any api value other than "weibo" takes the QQ request.
			if (mBundle.getString("api").equals("weibo")) {
				doWeiboRegisterWithHttp();
			} else {
				doQQRegisterWithHttp();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// dismiss removes the dialog window, which the request callbacks only hide.
		mProgressDialog.dismiss();
	}

	public class ViewHolder {

		public EditText username;
		public EditText password;
		public TextView btn;
		public TextView register_hint;
		public TextView backView;

		public ViewHolder() {
			username = (EditText) findViewById(R.id.login_username);
			password = (EditText) findViewById(R.id.login_password);
			btn = (TextView) findViewById(R.id.login_btn);
			register_hint = (TextView) findViewById(R.id.register_hint);
			backView = (TextView) findViewById(R.id.back_view);
		}
	}
}
