/*
 * Withdraw screen where the teacher enters an amount and confirms. Tapping the avatar row calls
 * WXManager.regToWx. When message 1 reaches the static mHandler, the nickname and avatar are read
 * from WXManager and shown. The amount field is normal 18sp text with a hint while empty and bold
 * 24sp once filled. The withdraw-all control copies the money string into the field, and
 * confirming shows WithdrawSuccDialog.
 */
package com.kk.modmodo.teacher.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.dialog.WithdrawSuccDialog;
import com.kk.modmodo.teacher.personal.WXManager;
import com.kk.modmodo.teacher.utils.FragmentControl;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 提现界面
 */
public class WithdrawFragment extends BaseFragment implements View.OnClickListener {
    private ImageButton mIbBack;
    private LinearLayout mLlAvatar;
    private ImageView mIvAvatar;
    private TextView mTvName;
    private EditText mEtWithdrawMoney;
    private TextView mTvAllWithdraw;
    private Button mBtOk;
    /**
     * Used both in the empty-field hint and as the text filled in by the withdraw-all control.
     */
    private String money = "100.23";
    /**
     * Set while the view exists and cleared in onDestroyView, so anyone posting to it must check
     * for null.
     */
    public static Handler mHandler;
    private Handler mUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Message 1 refreshes the name and avatar from WXManager.
                    updateUI();
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mViewFragment = inflater.inflate(R.layout.kk_fragment_withdraw, container, false);
        initView();
        mHandler = mUiHandler;
        return mViewFragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mHandler = null;
    }

    private void initView() {
        TextView tvTitle = (TextView) mViewFragment.findViewById(R.id.kk_tv_title);
        tvTitle.setText("提现");
        mIbBack = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_back);
        mIbBack.setOnClickListener(this);

        mLlAvatar = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_avatar);
        mLlAvatar.setOnClickListener(this);
        mIvAvatar = (ImageView) mViewFragment.findViewById(R.id.kk_iv_avatar);
        mTvName = (TextView) mViewFragment.findViewById(R.id.kk_tv_name);

        mEtWithdrawMoney = (EditText) mViewFragment.findViewById(R.id.kk_et_withdraw_money);
        addTextChangedListener();

        mTvAllWithdraw = (TextView) mViewFragment.findViewById(R.id.kk_tv_all_withdraw);
        mTvAllWithdraw.setOnClickListener(this);

        mBtOk = (Button) mViewFragment.findViewById(R.id.kk_bt_ok);
        mBtOk.setOnClickListener(this);
        mBtOk.setEnabled(true);
    }

    private void updateUI() {
        String nickname = WXManager.getInstance().getNickname();
        String imgUrl = WXManager.getInstance().getHeadImgUrl();
        // An empty nickname or image URL leaves the current text or image unchanged.
        if (!TextUtils.isEmpty(nickname)) {
            mTvName.setText(nickname);
        }
        if (!TextUtils.isEmpty(imgUrl)) {
            ImageLoader.getInstance().displayImage(imgUrl, mIvAvatar);
        }
    }

    private void addTextChangedListener() {
        mEtWithdrawMoney.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty field: the hint reads the available amount, e.g. 可提现100.23元, in normal
                // 18sp text. Any input switches to bold 24sp.
                if (TextUtils.isEmpty(s)) {
                    mEtWithdrawMoney.setHint("可提现" + money + "元");
                    mEtWithdrawMoney.setTextSize(18);
                    mEtWithdrawMoney.setTypeface(Typeface.defaultFromStyle(android.graphics.Typeface.NORMAL));
                } else {
                    mEtWithdrawMoney.setTextSize(24);
                    mEtWithdrawMoney.setTypeface(Typeface.defaultFromStyle(android.graphics.Typeface.BOLD));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == mIbBack) {
            FragmentControl.getInstance().goBack(getActivity());
        } else if (v == mLlAvatar) {
            // The name and avatar change only once message 1 is handled on mHandler.
            WXManager.getInstance().regToWx(getActivity());
        } else if (v == mBtOk) {
            WithdrawSuccDialog dialog = new WithdrawSuccDialog(getActivity());
            dialog.show();
        } else if (v == mTvAllWithdraw) {
            // setText fires onTextChanged, which switches the field to the large bold style.
            mEtWithdrawMoney.setText(money);
        }
    }

}
