/*
 * Builds the 我的 tab. When its view is created it reads the teacher's profile, audit state and
 * WeChat binding from PersonalManager's shared UserInfo, and on each resume it reads the
 * support-chat preview from SharedPreferences. Other screens push changes through the static
 * mHandler, which points at this instance's mUiHandler from onCreate until onDestroy. Each message
 * updates the model first and redraws only while a view exists and the fragment is not finishing.
 * Row taps open screens through ActivityControl, except the support row, which fetches an IM token
 * from the server before opening a private chat.
 */
package com.kk.modmodo.teacher.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.activity.MainActivity;
import com.kk.modmodo.teacher.bean.UserInfo;
import com.kk.modmodo.teacher.cache.SharedPreferencesHelper;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.personal.RongYunManager;
import com.kk.modmodo.teacher.personal.avatar.CircularImageView;
import com.kk.modmodo.teacher.utils.ActivityControl;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.HttpControl;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.rong.imkit.RongIM;

import org.json.JSONObject;

/**
 * 我的<br>
 * The teacher's avatar, name and audit state, and the entries to the personal screens.
 * mHandler messages: 1 学管师聊天状态改变, 3 资料修改, 4 微信绑定结果 (data "isBundleFlag",
 * "weChatname").
 */
public class PersonalFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Set while this fragment exists (it lives on the main screen's 我的 tab).
	 */
	public static Handler mHandler;

	private LinearLayout mLlInfo;
	private CircularImageView mCiAvatar;
	private TextView mTvName;
	private TextView mTvAuditStatus;
	private LinearLayout mLlAuditProgress;
	private TextView mTvAuditProgress;
	private LinearLayout mLlWallet;
	private LinearLayout mLlFinishHomework;
	private LinearLayout mLlMyStudent;
	private LinearLayout mLlStandbyPostil;
	private LinearLayout mLlBundleWeChat;
	private TextView mTvWeChatName;
	private LinearLayout mLlServiceChat;
	private TextView mTvServiceName;
	private TextView mTvChatContent;
	private TextView mTvChatDate;
	private View mViewChatNew;
	private LinearLayout mLlSetting;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned in onCreate rather than onCreateView, so messages are accepted before the view
		// exists; the handler itself checks mViewFragment before redrawing.
		mHandler = mUiHandler;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the static reference only while it still points at this instance, so a newer
		// PersonalFragment created before this one is destroyed keeps its handler.
		if (mHandler == mUiHandler) {
			mHandler = null;
		}
	}

	/**
	 * The support row is read each time 我的 shows: messages that came while the chat was open are
	 * stored without telling 我的 (message 1).
	 */
	@Override
	public void onResume() {
		super.onResume();
		updateChatStatus();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mViewFragment = inflater.inflate(R.layout.kk_fragment_personal, container, false);
		initView();
		// The profile and WeChat rows are drawn once per view; later changes arrive as messages 3
		// and 4.
		updateUserInfo();
		updateWeChat();
		return mViewFragment;
	}

	private void initView() {
		TextView tvTitle = (TextView) mViewFragment.findViewById(R.id.kk_tv_title);
		tvTitle.setText(R.string.kk_title_personal);

		mLlInfo = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_personal_info);
		mLlInfo.setOnClickListener(this);
		mCiAvatar = (CircularImageView) mViewFragment.findViewById(R.id.kk_iv_avatar);
		mTvName = (TextView) mViewFragment.findViewById(R.id.kk_tv_name);
		mTvAuditStatus = (TextView) mViewFragment.findViewById(R.id.kk_tv_audit_status);

		mLlAuditProgress = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_audit_progress);
		mLlAuditProgress.setOnClickListener(this);
		mTvAuditProgress = (TextView) mViewFragment.findViewById(R.id.kk_tv_audit_progress);
		mLlWallet = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_wallet);
		mLlWallet.setOnClickListener(this);
		mLlFinishHomework = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_finish_homework);
		mLlFinishHomework.setOnClickListener(this);
		mLlMyStudent = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_my_student);
		mLlMyStudent.setOnClickListener(this);
		mLlStandbyPostil = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_standby_postil);
		mLlStandbyPostil.setOnClickListener(this);

		mLlBundleWeChat = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_bundle_wechat);
		mLlBundleWeChat.setOnClickListener(this);
		mTvWeChatName = (TextView) mViewFragment.findViewById(R.id.kk_tv_wechat_name);
		mLlServiceChat = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_service_chat);
		mLlServiceChat.setOnClickListener(this);
		mTvServiceName = (TextView) mViewFragment.findViewById(R.id.kk_tv_service_name);
		// The service name is read once, here, when the view is built.
		mTvServiceName.setText(RongYunManager.getInstance().getServiceName());
		mTvChatContent = (TextView) mViewFragment.findViewById(R.id.kk_tv_chat_content);
		mTvChatDate = (TextView) mViewFragment.findViewById(R.id.kk_tv_chat_date);
		mViewChatNew = mViewFragment.findViewById(R.id.kk_view_chat_new);

		mLlSetting = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_setting);
		mLlSetting.setOnClickListener(this);
	}

	/**
	 * 显示老师资料
	 */
	private void updateUserInfo() {
		UserInfo userInfo = PersonalManager.getInstance().getUserInfo();
		Bitmap bm = userInfo.getBmAvatar();
		// An in-memory bitmap takes priority over the avatar URL; when both are absent the
		// layout's default image stays.
		if (bm != null) {
			mCiAvatar.setImageBitmap(bm);
		} else if (!TextUtils.isEmpty(userInfo.getAvatar())) {
			ImageLoader.getInstance().displayImage(userInfo.getAvatar(), mCiAvatar);
		}
		// The family name comes first. Both parts are "" after resetUserInfo or for missing JSON
		// fields, so the concatenation is empty and the phone number is shown instead.
		String name = userInfo.getLastName() + userInfo.getFirstName();
		mTvName.setText(TextUtils.isEmpty(name) ? userInfo.getPhone() : name);
		String status = getAuditStatus(PersonalManager.getInstance().getStatus());
		// The same label fills both the header and the audit-progress row.
		mTvAuditStatus.setText(status);
		mTvAuditProgress.setText(status);
		// 备用批注 are saved by organisation teachers only.
		mLlStandbyPostil.setVisibility(userInfo.getOgnId() != 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * 审核状态: 0 资料未完善, 3 审核未通过, 4 审核通过, otherwise 审核中
	 */
	private String getAuditStatus(int status) {
		int resId;
		// Statuses 1 and 2, or any other unlisted value, reach the else branch and read 审核中.
		if (status == 0) {
			resId = R.string.kk_audit_status_incomplete;
		} else if (status == 3) {
			resId = R.string.kk_audit_status_failed;
		} else if (status == 4) {
			resId = R.string.kk_audit_status_passed;
		} else {
			resId = R.string.kk_audit_status_underway;
		}
		return CommonUtils.getString(resId);
	}

	/**
	 * 微信绑定状态, kept in UserInfo: from the login reply, then as reported by the bind page
	 */
	private void updateWeChat() {
		String weChatName = PersonalManager.getInstance().getUserInfo().getWeChatName();
		// There are three states, set by setUserInfoByJson and by message 4: a nickname is shown
		// as is; an empty string means bound without a nickname; null means unbound.
		if (!TextUtils.isEmpty(weChatName)) {
			mTvWeChatName.setText(weChatName);
		} else if (weChatName != null) {
			mTvWeChatName.setText(R.string.kk_wechat_bound);
		} else {
			mTvWeChatName.setText(R.string.kk_wechat_unbound);
		}
	}

	/**
	 * 学管师最新消息和未读标记
	 */
	private void updateChatStatus() {
		SharedPreferencesHelper sp = SharedPreferencesHelper.getInstance();
		// These keys are reset by PersonalManager.logout(true); an empty preview shows the hint
		// text instead.
		String content = sp.getString("chatContent");
		if (TextUtils.isEmpty(content)) {
			mTvChatContent.setText(R.string.kk_service_chat_hint);
		} else {
			mTvChatContent.setText(content);
		}
		mTvChatDate.setText(sp.getString("chatDate"));
		// INVISIBLE rather than GONE keeps the mark's space, so the row's layout does not shift
		// when the mark toggles.
		mViewChatNew.setVisibility(sp.getBoolean("chatStatus") ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * 和学管师聊天. The new-message marks here and on the main tab are cleared.
	 */
	private void startServiceChat() {
		final RongYunManager rym = RongYunManager.getInstance();
		final String serviceId = rym.getServiceId();
		// Both a live connection and a known service id are required before any state is touched.
		if (!rym.isConnectSucc() || TextUtils.isEmpty(serviceId)) {
			CommonUtils.showToast(R.string.kk_service_chat_unavailable);
			// Connects again (and asks for the service id) for the next try.
			rym.getToken();
			return;
		}
		// The unread mark is cleared before the token request, so it stays cleared even if the
		// request fails.
		SharedPreferencesHelper.getInstance().putBoolean("chatStatus", false);
		updateChatStatus();
		if (MainActivity.mHandler != null) {
			// Skipped when MainActivity has no live handler.
			MainActivity.mHandler.sendEmptyMessage(1);
		}
		// The chat screen connects with the token kept in the preferences ("rongToken", left by
		// an order's chat, if any) and reports what is sent to the order kept there: it gets the
		// teacher's own token, and no order.
		String url = String.format("https://api.example/server20/im/teacher/token/%s", PersonalManager.getInstance().getUserInfo().getId());
		HttpControl.getInstance().requestJson(url, new HttpControl.JsonResponseListener() {
			@Override
			public void onResult(int statusCode, JSONObject jsonObject) {
				// The reply can arrive after the user has left, so the method returns early when
				// isFinishing reports true, before any toast or chat launch.
				if (isFinishing()) {
					return;
				}
				// No reply, a missing or non-zero errorCode (which defaults to -1), or no content
				// object all lead to an empty token and the unavailable toast.
				JSONObject content = jsonObject == null || jsonObject.optInt("errorCode", -1) != 0 ? null : jsonObject.optJSONObject("content");
				String token = content == null ? "" : content.optString("token");
				if (TextUtils.isEmpty(token)) {
					CommonUtils.showToast(R.string.kk_service_chat_unavailable);
					return;
				}
				SharedPreferencesHelper sp = SharedPreferencesHelper.getInstance();
				sp.putString("rongToken", token);
				sp.putString("rongTarget", serviceId);
				sp.putInt("orderId", 0);
				// serviceId and rym were captured as finals before the request, so the chat opens
				// with the id checked above.
				RongIM.getInstance().startPrivateChat(getActivity(), serviceId, rym.getServiceName());
			}
		});
	}

	@Override
	public void onClick(View v) {
		ActivityControl ac = ActivityControl.getInstance();
		if (v == mLlInfo) {
			ac.startPersonalInfoActivity(getActivity());
		} else if (v == mLlAuditProgress) {
			ac.startAuditProgressActivity(getActivity());
		} else if (v == mLlWallet) {
			ac.startWalletActivity(getActivity());
		} else if (v == mLlFinishHomework) {
			ac.startFinishHomeworkActivity(getActivity());
		} else if (v == mLlMyStudent) {
			// The student count is not known here; the list shows it once loaded.
			if (PersonalManager.getInstance().getUserInfo().getOgnId() != 0) {
				ac.startOrgStudentActivity(getActivity(), 0);
			} else {
				ac.startMyStudentActivity(getActivity(), 0);
			}
		} else if (v == mLlStandbyPostil) {
			int subjectId = PersonalManager.getInstance().getUserInfo().getSubjectId();
			// A teacher with no subject id (0 after reset) opens with subject 1.
			ac.startStandbyPostilActivity(getActivity(), true, 0, 0f, 0f, subjectId > 0 ? subjectId : 1);
		} else if (v == mLlBundleWeChat) {
			String weChatName = PersonalManager.getInstance().getUserInfo().getWeChatName();
			// The bound flag is weChatName != null, so an empty nickname still counts as bound.
			ac.startBundleWeChatFragment(getActivity(), weChatName != null, weChatName);
		} else if (v == mLlServiceChat) {
			startServiceChat();
		} else if (v == mLlSetting) {
			ac.startSettingActivity(getActivity());
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler mUiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:// 学管师聊天状态改变
					if (!isFinishing() && mViewFragment != null) {
						updateChatStatus();
					}
					break;
				case 3:// 资料修改
					// This runs even without a view, so the chat profile follows a change made
					// while this tab is off screen.
					RongYunManager.getInstance().setSelfUserInfo();
					if (!isFinishing() && mViewFragment != null) {
						updateUserInfo();
					}
					break;
				case 4:// 微信绑定结果
					// The model is updated even without a view, so the next onCreateView shows the
					// new binding.
					Bundle bundle = msg.getData();
					// null when unbound; "" when bound without a name
					PersonalManager.getInstance().getUserInfo().setWeChatName(
							bundle.getBoolean("isBundleFlag") ? bundle.getString("weChatname", "") : null);
					if (!isFinishing() && mViewFragment != null) {
						updateWeChat();
					}
					break;
				default:
					break;
			}
		}
	};
}
