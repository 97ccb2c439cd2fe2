/*
 * Builds the About screen: a title, the app version, and two tappable text entries that each open
 * a web page. onCreateView inflates the layout into mViewFragment before initView looks up views
 * in it, so that order must hold. Clicks are routed by comparing the clicked view with the stored
 * fields. Back returns through FragmentControl, and each entry opens a new WebFragment with a
 * bundle holding its page URL under "data" and its title under "data1".
 */
package com.kk.modmodo.teacher.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.FragmentControl;

public class AboutFragment extends BaseFragment implements View.OnClickListener {
    private TextView mTvTitle;
    private ImageButton mIbBack;
    private TextView mTvVersion;
    private TextView mTvAbout;
    private TextView mTvModmodoDes;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with attachToRoot false, so the returned view is added to the container by the
        // fragment system, not here.
        mViewFragment = inflater.inflate(R.layout.kk_fragment_about, container, false);
        initView();
        return mViewFragment;
    }

    private void initView() {
        mTvTitle = (TextView) mViewFragment.findViewById(R.id.kk_tv_title);
        mTvTitle.setText(R.string.kk_personal_about1);
        mIbBack = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_back);
        mIbBack.setOnClickListener(this);
        mTvVersion = (TextView) mViewFragment.findViewById(R.id.kk_tv_version);
        // The text is the fixed prefix followed by the version name. For example, a version name
        // of 2.1 displays as 当前版本：V2.1.
        mTvVersion.setText("当前版本：V"+CommonUtils.getVersionName());
        mTvAbout = (TextView) mViewFragment.findViewById(R.id.kk_tv_about);
        mTvAbout.setOnClickListener(this);
        mTvModmodoDes = (TextView) mViewFragment.findViewById(R.id.kk_tv_des);
        mTvModmodoDes.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity with the fields set in initView. A click from any other
        // view falls through every branch and does nothing.
        if (v == mIbBack) {
            FragmentControl.getInstance().goBack(getActivity());
        } else if (v == mTvAbout) {
            // Both entries build the same bundle shape and differ only in the URL and the title
            // string resource.
            Bundle bundle = new Bundle();
            bundle.putString("data", "http://m.teacher-app.example/m/argument_1.html");
            bundle.putString("data1", CommonUtils.getString(R.string.kk_about));
            FragmentControl.getInstance().changeFragment(getActivity(), new WebFragment(), true, bundle);
        } else if (v == mTvModmodoDes) {
            Bundle bundle = new Bundle();
            bundle.putString("data", "http://m.teacher-app.example/m/argument_2.html");
            bundle.putString("data1", CommonUtils.getString(R.string.kk_agreement));
            FragmentControl.getInstance().changeFragment(getActivity(), new WebFragment(), true, bundle);
        }
    }
}
