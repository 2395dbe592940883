/*
 * Logs the user in by one of three paths: username and password, Sina Weibo through ShareSDK, or
 * QQ through the Tencent SDK. SDK results are turned into LOGIN_SUCCESS, LOGIN_FAIL or
 * LOGIN_CANCEL messages. On success, a handler posts the third-party data to the server. Every
 * path ends in a signed POST built from a BuildToken timestamp, sign and token. A known user's
 * info is saved through UserBo, the activity finishes with result 12 and extra "loginback" = "1",
 * and an unknown third-party user is sent to LoginThirdActivity with request code 11. One progress
 * dialog is shown when an attempt starts and hidden on each outcome.
 */
package com.lanvetor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.lanvetor.bo.UserBo;
import com.lanvetor.dm.QQItem;
import com.lanvetor.dm.SinaWeiboItem;
import com.lanvetor.utility.AsyncHttp;
import com.lanvetor.utility.BuildToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment implements View.OnClickListener {
	//Fragment的根View
	private View mFragmentView;

	//用户数据访问对象
	private UserBo mUserBo;

	//微博登录数据对象
	private SinaWeiboItem mSinaWeiboItem;

	//qq登录数据对象
	private QQItem mQQItem;

	//ProgressDialog
	private ProgressDialog mProgressDialog;

	//ViewHolder
	private viewHolder mViewHolder;
	/**
	 * Looks up views in mFragmentView, so it must only be built after the layout is inflated, as
	 * _initViews does.
	 */
	private class viewHolder {
		public TextView login_btn;
		public EditText login_username;
		public EditText login_password;
		public TextView sinaweibo_login;
		public TextView qq_login;

		public viewHolder() {
			login_btn = (TextView) mFragmentView.findViewById(R.id.login_btn);
			login_username = (EditText) mFragmentView
					.findViewById(R.id.login_username);
			login_password = (EditText) mFragmentView
					.findViewById(R.id.login_password);
			sinaweibo_login = (TextView) mFragmentView
					.findViewById(R.id.sinaweibo_login);
			qq_login = (TextView) mFragmentView.findViewById(R.id.qq_login);
		}
	}

	//qq登录变量
	public Tencent mTencent;
	/**
	 * Passed to Tencent.createInstance in onCreate; doQQLogin depends on that instance.
	 */
	public String mTencentAPPID = "YOUR_TENCENT_APP_ID";
	/**
	 * Permission scope requested by mTencent.login in doQQLogin.
	 */
	private String mTencentScope = "get_user_info, get_simple_userinfo";

	//OnCreate
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mUserBo = new UserBo(getActivity());
		// ShareSDK must be initialised before doWeiboLogin calls ShareSDK.getPlatform.
		ShareSDK.initSDK(getActivity());	//初始化ShareSDK
		mTencent = Tencent.createInstance(mTencentAPPID, getActivity()); //初始化qq
		// One dialog is reused across attempts: every outcome calls hide so it can be shown again,
		// and only onDestroy dismisses it.
		mProgressDialog = new ProgressDialog(getActivity()); //初始化ProgressDialog
	}

	//OnCreateView
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mFragmentView = inflater.inflate(R.layout.login_fragment, container,
				false);
		_initViews();
		return mFragmentView;
	}

	private void _initViews() {
		// Listeners are attached to three views; onClick switches on their ids and ignores any
		// other id.
		mViewHolder = new viewHolder();
		mViewHolder.login_btn.setOnClickListener(this);
		mViewHolder.sinaweibo_login.setOnClickListener(this);
		mViewHolder.qq_login.setOnClickListener(this);
	}

	//点击事件
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btn:
			doLogin();
			break;
		case R.id.sinaweibo_login:
			doWeiboLogin();
			break;
		case R.id.qq_login:
			doQQLogin();
			break;
		}
	}

	//用户名密码登录
	private void doLogin() {
		mProgressDialog.show();//显示ProgressDialog

		String user = mViewHolder.login_username.getText().toString();
		String password = mViewHolder.login_password.getText().toString();

		checkLoginWithHttp(user, password);
	}

	//http请求网络验证登录
	private void checkLoginWithHttp(String user, String password) {
		// The same timestamp t feeds both sign and token, keyed by the action name "user.dologin",
		// and t itself is sent alongside them. A fresh set is built for every request.
		long t = BuildToken.buildTimestamp();
		String sign = BuildToken.buildSign(t, "user.dologin");
		String token = BuildToken.buildToken(t, "user.dologin");
		RequestParams params = new RequestParams();
		params.put("os", 1);
		params.put("t", t);
		params.put("sign", sign);
		params.put("token", token);
		params.put("user", user);
		params.put("pwd", password);

		AsyncHttp.post("c=user&a=dologin", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// The dialog is hidden before parsing, so it goes away even when the
						// response is malformed.
						mProgressDialog.hide();

						String response = new String(responseBody);

						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(response);
							// A non-zero error_code shows the server's error_msg. Zero means
							// success, and then uhash and uinfo with all four fields must be
							// present; any missing key throws JSONException and shows data_error
							// instead.
							int error_code = jsonObject.getInt("error_code");
							if (error_code != 0) {
								String error_msg = jsonObject
										.getString("error_msg");
								Toast.makeText(getActivity(), error_msg,
										Toast.LENGTH_SHORT).show();
							} else {
								HashMap<String, String> info = new HashMap<String, String>();
								String uhash = jsonObject.getString("uhash");
								// Index 0 of the unpacked uhash is stored as uid and index 1 as
								// password.
								String[] unpack = BuildToken.unpackUhash(uhash);
								info.put("uid", unpack[0]);
								info.put("password", unpack[1]);
								JSONObject data = jsonObject
										.getJSONObject("uinfo");
								info.put("username", data.getString("username"));
								info.put("avatar", data.getString("avatar"));
								info.put("credit_name", data.getString("credit_name"));
								info.put("credit_value", data.getString("credit_value"));

								//将登录的用户信息保存
								mUserBo.setUserInfo(info);
								Intent intent = new Intent();
								Bundle bundle = new Bundle();
								bundle.putString("loginback", "1");
								intent.putExtras(bundle);
								// Result code 12 and loginback "1" tell the caller the login
								// finished.
								getActivity().setResult(12, intent);
								getActivity().finish();
							}
						} catch (JSONException e) {
							Toast.makeText(
									getActivity(),
									getResources()
											.getString(R.string.data_error),
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						mProgressDialog.hide();
						Toast.makeText(
								getActivity(),
								getResources().getString(
										R.string.network_unaccess),
								Toast.LENGTH_SHORT).show();
					}

				});
	}

	///------------------------ 微博登录 START ------------------------///
	//微博登录结果处理Handler
	private final int LOGIN_SUCCESS = 1;
	private final int LOGIN_FAIL = 2;
	private final int LOGIN_CANCEL = 3;
	/**
	 * Weibo outcomes: success continues to the server check with the dialog still showing, while
	 * failure and cancel hide it and show a toast.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOGIN_SUCCESS:
				checkWeiboLoginWithHttp();
				break;
			case LOGIN_FAIL:
				mProgressDialog.hide();
				Toast.makeText(getActivity(), "通过微博登录出错",
						Toast.LENGTH_SHORT).show();
				break;
			case LOGIN_CANCEL:
				mProgressDialog.hide();
				Toast.makeText(getActivity(), "您已取消微博登录",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	///微博登录
	private void doWeiboLogin() {
		mProgressDialog.show();

		Platform pf = ShareSDK.getPlatform(SinaWeibo.NAME);
		pf.SSOSetting(false); //SSO授权设置

		pf.setPlatformActionListener(new PlatformActionListener() { //回调事件
					@Override
					//成功得到用户信息
					public void onComplete(Platform platform, int action,
							HashMap<String, Object> res) {
						// Profile fields from the result map are copied into mSinaWeiboItem, and
						// the access token and expiry come from the platform's stored data.
						// checkWeiboLoginWithHttp reads this field later instead of the message.
						mSinaWeiboItem = new SinaWeiboItem();
						mSinaWeiboItem.setUid(Integer.parseInt(res.get("id")
								.toString()));
						mSinaWeiboItem.setUsername(res.get("screen_name")
								.toString());
						mSinaWeiboItem.setAvatar(res.get("avatar_large")
								.toString());
						mSinaWeiboItem.setAccessToken(platform.getDb().getToken());
						mSinaWeiboItem.setExpiresIn(String.valueOf(platform
								.getDb().getExpiresIn()));

						Message msg = handler.obtainMessage();
						msg.what = LOGIN_SUCCESS;
						msg.arg1 = action;
						msg.obj = mSinaWeiboItem;
						handler.sendMessage(msg);
					}

					@Override
					public void onError(Platform platform, int action,
							Throwable t) {
						Message msg = handler.obtainMessage();
						msg.what = LOGIN_FAIL;
						msg.arg1 = action;
						msg.obj = t;
						handler.sendMessage(msg);
					}

					@Override
					public void onCancel(Platform platform, int action) {
						Message msg = handler.obtainMessage();
						msg.what = LOGIN_CANCEL;
						handler.sendMessage(msg);
					}
				});
		// Saved authorization is cleared first, so showUser goes through authorisation again
		// rather than reusing an earlier account.
		pf.removeAccount();
		pf.showUser(null); //返回用户资料，如果没有授权则提示用户授权
	}

	//http请求网络验证微博登录用户
	private void checkWeiboLoginWithHttp() {
		// Same signing scheme as checkLoginWithHttp, with action "user.weibo". Runs only after
		// LOGIN_SUCCESS, once mSinaWeiboItem is filled.
		long t = BuildToken.buildTimestamp();
		String sign = BuildToken.buildSign(t, "user.weibo");
		String token = BuildToken.buildToken(t, "user.weibo");
		RequestParams params = new RequestParams();
		params.put("os", 1);
		params.put("t", t);
		params.put("sign", sign);
		params.put("token", token);
		params.put("wb_uid", mSinaWeiboItem.getUid());
		params.put("wb_username", mSinaWeiboItem.getUsername());
		params.put("access_token", mSinaWeiboItem.getAccessToken());
		params.put("expires_in", mSinaWeiboItem.getExpiresIn());

		AsyncHttp.post("c=user&a=weibo", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				mProgressDialog.hide();

				String response = new String(responseBody);

				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(response);
					int error_code = jsonObject.getInt("error_code");
					if (error_code != 0) {
						String error_msg = jsonObject.getString("error_msg");
						Toast.makeText(getActivity(), error_msg,
								Toast.LENGTH_SHORT).show();
					} else {
						// exist is read only when error_code is 0. True logs the user straight in,
						// and false collects details for a new account.
						boolean exist = jsonObject.getBoolean("exist");
						if (exist) { //如果存在这个用户，则直接登录
							HashMap<String, String> info = new HashMap<String, String>();
							String uhash = jsonObject.getString("uhash");
							String[] unpack = BuildToken.unpackUhash(uhash);
							info.put("uid", unpack[0]);
							info.put("password", unpack[1]);
							JSONObject data = jsonObject
									.getJSONObject("uinfo");
							info.put("username", data.getString("username"));
							info.put("avatar", data.getString("avatar"));
							info.put("credit_name", data.getString("credit_name"));
							info.put("credit_value", data.getString("credit_value"));

							//将登录的用户信息保存
							mUserBo.setUserInfo(info);
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putString("loginback", "1");
							intent.putExtras(bundle);
							getActivity().setResult(12, intent);
							getActivity().finish(); //关闭页面
						} else { //如果不存在用户则弹出填写界面
							// The Weibo uid is an int in SinaWeiboItem, so it is converted to a
							// String for the bundle. Request code 11 identifies the third-party
							// registration screen's result.
							Bundle bundle = new Bundle();
							bundle.putString("api", "weibo");
							bundle.putString("wb_uid", String.valueOf(mSinaWeiboItem.getUid()));
							bundle.putString("wb_username", mSinaWeiboItem.getUsername());
							bundle.putString("avatar", mSinaWeiboItem.getAvatar());
							bundle.putString("access_token", mSinaWeiboItem.getAccessToken());
							bundle.putString("expires_in", mSinaWeiboItem.getExpiresIn());
							LoginThirdActivity.actionStart(getActivity(), bundle, 11);
						}
					}
				} catch (JSONException e) {
					// A parse error is only logged here; the dialog is already hidden and no toast
					// is shown.
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				mProgressDialog.hide();
				Toast.makeText(getActivity(),
						"微博登录失败!", Toast.LENGTH_SHORT).show();
			}

		});
	}
	///------------------------ 微博登录 END ------------------------///

	///------------------------  qq登录  START  ------------------------///
	//qq登录结果处理Handler
	private Handler handlerQQ = new Handler() {
		// QQ counterpart of handler, with the same three codes and different toast texts.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOGIN_SUCCESS:
				checkQQLoginWithHttp();
				break;
			case LOGIN_FAIL:
				mProgressDialog.hide();
				Toast.makeText(getActivity(), "通过QQ登录出错",
						Toast.LENGTH_SHORT).show();
				break;
			case LOGIN_CANCEL:
				mProgressDialog.hide();
				Toast.makeText(getActivity(), "您已取消QQ登录",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Login runs in two steps. First, login yields token and openid. Then UserInfo fetches
	 * nickname and avatar, and only this second step posts LOGIN_SUCCESS.
	 */
	private void doQQLogin() {
		mProgressDialog.show();

		// Declared final because the first-step listener below captures it and hands it to
		// UserInfo.getUserInfo.
		final IUiListener userInfoListener = new IUiListener() {
			@Override
			public void onComplete(Object obj) {
				try {
					JSONObject jsonObject = new JSONObject(obj.toString());
					// figureurl_qq_2 is taken as the avatar. A parse failure is only logged, and
					// LOGIN_SUCCESS is still posted with whatever fields were set.
					mQQItem.setAvatar(jsonObject.getString("figureurl_qq_2"));
					mQQItem.setUsername(jsonObject.getString("nickname"));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// The message is obtained from handler, but sendMessage sets its target to
				// handlerQQ, so handlerQQ processes it.
				Message msg = handler.obtainMessage();
				msg.what = LOGIN_SUCCESS;
				handlerQQ.sendMessage(msg);
			}

			@Override
			public void onError(UiError error) {
				Message msg = handler.obtainMessage();
				msg.what = LOGIN_FAIL;
				msg.obj = error;
				handlerQQ.sendMessage(msg);
			}

			@Override
			public void onCancel() {
				Message msg = handler.obtainMessage();
				msg.what = LOGIN_CANCEL;
				handlerQQ.sendMessage(msg);
			}

		};

		IUiListener listener = new IUiListener() {
			@Override
			public void onComplete(Object obj) {
				// A fresh QQItem per login replaces any earlier one; the userInfoListener fills in
				// its remaining fields afterwards.
				mQQItem = new QQItem();

				try {
					JSONObject jsonObject = new JSONObject(obj.toString());
					String token = jsonObject.getString("access_token");
					String expires = jsonObject.getString("expires_in");
					String openId = jsonObject.getString("openid");

					mQQItem.setAccessToken(token);
					mQQItem.setExpiresIn(expires);
					mQQItem.setUid(openId);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Uses the token that mTencent holds after this login, so it must run inside the
				// login callback.
				UserInfo info  = new UserInfo(getActivity(), mTencent.getQQToken());
				info.getUserInfo(userInfoListener);
			}

			@Override
			public void onError(UiError error) {
				Message msg = handler.obtainMessage();
				msg.what = LOGIN_FAIL;
				msg.obj = error;
				handlerQQ.sendMessage(msg);
			}

			@Override
			public void onCancel() {
				Message msg = handler.obtainMessage();
				msg.what = LOGIN_CANCEL;
				handlerQQ.sendMessage(msg);
			}

		};

		// Starts step one; everything after it arrives through the listeners.
		mTencent.login(getActivity(), mTencentScope, listener);
	}


	//http请求网络验证qq登录用户
	private void checkQQLoginWithHttp() {
		// Same signing scheme with action "user.qq".
		long t = BuildToken.buildTimestamp();
		String sign = BuildToken.buildSign(t, "user.qq");
		String token = BuildToken.buildToken(t, "user.qq");
		RequestParams params = new RequestParams();
		params.put("os", 1);
		params.put("t", t);
		params.put("sign", sign);
		params.put("token", token);
		// The QQ openid and nickname go under the same wb_uid and wb_username keys that the Weibo
		// request uses.
		params.put("wb_uid", mQQItem.getUid());
		params.put("wb_username", mQQItem.getUsername());
		params.put("access_token", mQQItem.getAccessToken());
		params.put("expires_in", mQQItem.getExpiresIn());

		AsyncHttp.post("c=user&a=qq", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				mProgressDialog.hide();

				String response = new String(responseBody);

				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(response);
					int error_code = jsonObject.getInt("error_code");
					if (error_code != 0) {
						String error_msg = jsonObject.getString("error_msg");
						Toast.makeText(getActivity(), error_msg,
								Toast.LENGTH_SHORT).show();
					} else {
						// Mirrors the Weibo response handling: exist decides between saving the
						// user and finishing, or opening the registration screen.
						boolean exist = jsonObject.getBoolean("exist");
						if (exist) { //如果存在这个用户，则直接登录
							HashMap<String, String> info = new HashMap<String, String>();
							String uhash = jsonObject.getString("uhash");
							String[] unpack = BuildToken.unpackUhash(uhash);
							info.put("uid", unpack[0]);
							info.put("password", unpack[1]);
							JSONObject data = jsonObject
									.getJSONObject("uinfo");
							info.put("username", data.getString("username"));
							info.put("avatar", data.getString("avatar"));
							info.put("credit_name", data.getString("credit_name"));
							info.put("credit_value", data.getString("credit_value"));

							//将登录的用户信息保存
							mUserBo.setUserInfo(info);
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putString("loginback", "1");
							intent.putExtras(bundle);
							getActivity().setResult(12, intent);
							getActivity().finish(); //关闭页面
						} else { //如果不存在用户则弹出填写界面
							Bundle bundle = new Bundle();
							// api "qq" tells LoginThirdActivity which provider the data came from.
							// The uid is already a String here, since it is the openid.
							bundle.putString("api", "qq");
							bundle.putString("wb_uid", mQQItem.getUid());
							bundle.putString("wb_username", mQQItem.getUsername());
							bundle.putString("avatar", mQQItem.getAvatar());
							bundle.putString("access_token", mQQItem.getAccessToken());
							bundle.putString("expires_in", mQQItem.getExpiresIn());
							LoginThirdActivity.actionStart(getActivity(), bundle, 11);
						}
					}
				} catch (JSONException e) {
					// Parse errors are only logged; the dialog was hidden at the top of onSuccess.
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				mProgressDialog.hide();
				Toast.makeText(getActivity(),
						"QQ登录失败!", Toast.LENGTH_SHORT).show();
			}

		});
	}
	///------------------------  qq登录  END  ------------------------///

	/**
	 * 页面销毁，关闭ProgressDailog
	 */
	public void onDestroy() {
		super.onDestroy();
		// Dismissed rather than hidden, because the dialog will not be shown again once the
		// fragment is destroyed.
		mProgressDialog.dismiss();
	}

}
