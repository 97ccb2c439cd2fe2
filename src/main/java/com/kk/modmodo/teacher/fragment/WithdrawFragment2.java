/*
 * Lets a teacher withdraw part of a wallet balance, with all amounts kept as integer fen
 * (hundredths of a yuan). The balance arrives in the fragment arguments, and a text watcher keeps
 * the entered amount to two decimals and toggles the OK button. okClick converts and range-checks
 * the amount, then withdraw sends it to the server. On success a dialog closes the activity and a
 * message tells WalletFragment's handler how much was withdrawn.
 */
package com.kk.modmodo.teacher.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.dialog.BaseDialog;
import com.kk.modmodo.teacher.dialog.WithdrawSuccDialog;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.personal.http.RequestParams;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.FragmentControl;
import com.kk.modmodo.teacher.utils.HttpControl;
import com.kk.modmodo.teacher.utils.Logger;

import org.json.JSONObject;

/**
 * 提现界面
 *
 *
 */
public class WithdrawFragment2 extends BaseFragment implements View.OnClickListener {
	
	private ImageButton mIbBack;
	
	private EditText mEtWithdrawMoney;
	private TextView mTvAllWithdraw;
	private Button mBtOk;
	
	/**
	 * Available balance in fen, read from the "data" argument; it stays 0 when no arguments are
	 * passed.
	 */
	private int mBalance;
	/**
	 * Last amount the user confirmed, in fen; it is kept so sendMessage can report it after the
	 * request returns.
	 */
	private int mWithdrawMoney;
	/**
	 * Minimum in fen, compared against the converted input in okClick.
	 */
	private final int MIN_WITHDRAW_MONEY = 10000;//100元
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mViewFragment = inflater.inflate(R.layout.kk_fragment_withdraw2, container, false);
		
		Bundle bundle = getArguments();
		if (bundle != null) {
			mBalance = bundle.getInt("data");
		}
		
		initView();
		return mViewFragment;
	}

	private void initView() {
		TextView title = (TextView)mViewFragment.findViewById(R.id.kk_tv_title);
		title.setText("提现");
		
		mIbBack = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_back);
		mIbBack.setOnClickListener(this);
		
		mEtWithdrawMoney = (EditText)mViewFragment.findViewById(R.id.kk_et_withdraw_money);
		// The hint shows the balance in yuan, e.g. 12345 fen is shown as 123.45.
		mEtWithdrawMoney.setHint("可提现" + CommonUtils.formatNumber(mBalance*1.0/100, 2) + "元");
		addTextChangedListener();
		mTvAllWithdraw = (TextView)mViewFragment.findViewById(R.id.kk_tv_all_withdraw);
		mTvAllWithdraw.setOnClickListener(this);
		
		mBtOk = (Button)mViewFragment.findViewById(R.id.kk_bt_ok);
		mBtOk.setOnClickListener(this);
	}
	
	private void addTextChangedListener() {
		mEtWithdrawMoney.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// An empty field restores the hint style and disables OK, so okClick is only
				// reached with some text present.
				if (TextUtils.isEmpty(s)) {//没有输入金额
					mEtWithdrawMoney.setHint("可提现" + CommonUtils.formatNumber(mBalance*1.0/100, 2) + "元");
					mEtWithdrawMoney.setTextSize(18);
					mEtWithdrawMoney.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
					mBtOk.setEnabled(false);
				} else {//输入了金额数字
					mEtWithdrawMoney.setTextSize(24);
					mEtWithdrawMoney.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
					mBtOk.setEnabled(true);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Trims any third decimal digit: for "1.234" the dot is at 1 and three digits
				// follow, so delete(4, 5) leaves "1.23". The delete fires this watcher again,
				// which then finds two digits and stops.
				if (s != null) {					
					String temp = s.toString();
					int posDot = temp.indexOf(".");
					if (posDot > 0) {
						if (temp.length() - posDot - 1 > 2) {
							s.delete(posDot + 3, posDot + 4);
						}
					}
				}
			}
		});
	}
	
	
	private void showWithdrawSuccDialog() {
		WithdrawSuccDialog dialog = new WithdrawSuccDialog(getActivity());
		dialog.setPositiveButtonOnClickListener(new BaseDialog.OnClickListener() {
			
			@Override
			public void onClick(BaseDialog dialog) {
				dialog.dismiss();
				// Finishes the host activity, not just this fragment, after a successful
				// withdrawal.
				getActivity().finish();
			}
		});
		dialog.show();
	}
	
	/**
	 * 提现
	 */
	private void withdraw(int withdrawMoney) {
		if (!CommonUtils.isNetworkAvailable()) {//无网络
			CommonUtils.showToast(R.string.kk_net_error);
			return;
		}
		
		CommonUtils.showLoading(getActivity());
		
		final int tid = PersonalManager.getInstance().getUserInfo().getId();
		// Disabled while the request runs so repeated taps cannot submit twice; the callback
		// enables it again.
		mBtOk.setEnabled(false);
		
		RequestParams params = new RequestParams();
		params.add("amount", String.valueOf(withdrawMoney));//提现金额
		params.add("wxOpenId", "0000");//提现微信ID
		HttpControl.getInstance().requestJson(String.format("https://server.example/kkServer20/ppp/withdraw/teacher/%s", tid), params, new HttpControl.JsonResponseListener() {
			
			@Override
			public void onResult(int statusCode, JSONObject jsonObject) {
				// The callback can arrive after the screen has gone; nothing is touched then.
				if (isFinishing()) {
					return;
				}
				
				CommonUtils.closeLoading();
				mBtOk.setEnabled(true);
				
				if (jsonObject == null) {//网络出错
					CommonUtils.showToast(R.string.kk_net_error);
				} else {
					// A reply without errorCode reads as -1 and counts as a failure.
					final int errorCode = jsonObject.optInt("errorCode", -1);
					if (errorCode == 0) {//提现成功
						showWithdrawSuccDialog();
						sendMessage();
					} else {//提现失败
						CommonUtils.showToast(R.string.kk_wallet_withdraw_failed);
					}					
				}
			}
		});
	}
	
	/**
	 * 提现成功后通知钱包界面更新
	 */
	private void sendMessage() {
		if (WalletFragment.mHandler != null) {
			Message msg = new Message();
			// WalletFragment's handler receives what 1 with arg1 carrying fen; the message is
			// skipped when that handler is null.
			msg.what = 1;//更新界面
			msg.arg1 = mWithdrawMoney;//提现金额
			WalletFragment.mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * 确定提现
	 */
	private void okClick() {
		String money = mEtWithdrawMoney.getText().toString().trim();
		try {
			// Rounding, not truncation, absorbs binary error: 100.1 * 100 is 10009.999..., which
			// rounds to 10010 fen. Text that is not a number, such as "1.2.3", throws and lands in
			// the catch below.
			mWithdrawMoney = (int) Math.round(Double.parseDouble(money) * 100);//元换算成分
			
			// For example, 99.99 yuan becomes 9999 fen and is refused, while 100 yuan becomes
			// 10000 and passes.
			if (mWithdrawMoney < MIN_WITHDRAW_MONEY) {//不能小于100元
				CommonUtils.showToast(R.string.kk_wallet_withdraw_limit);
			} else if (mWithdrawMoney > mBalance) {//不能大于当前帐号可提现额度
				CommonUtils.showToast(R.string.kk_wallet_withdraw_money_lack);
			} else {//可以提现
				withdraw(mWithdrawMoney);
			}
		} catch (Exception e) {//金额格式错误
			Logger.d("WithdrawFragment Exception money parseDouble :" + e.getMessage());
			CommonUtils.showToast(R.string.kk_wallet_withdraw_error);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mIbBack) {
			FragmentControl.getInstance().goBack(getActivity());
		} else if (v == mBtOk) {
			okClick();
		} else if (v == mTvAllWithdraw) {
			// Filling in the whole balance also fires the text watcher, which enables OK.
			mEtWithdrawMoney.setText(CommonUtils.formatNumber(mBalance*1.0/100, 2));
		}
	}
}
