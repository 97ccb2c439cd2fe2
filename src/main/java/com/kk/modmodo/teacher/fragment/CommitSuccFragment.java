/*
 * Shows the screen that confirms a homework commit, for the HomeworkItem passed in the arguments
 * under data. The item's wrong count changes the screen: with wrong answers the back button is
 * hidden and the key handling depends on the user's ogn id. The highlight button hands the item to
 * the highlight activity and closes this one.
 */
package com.kk.modmodo.teacher.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.bean.HomeworkItem;
import com.kk.modmodo.teacher.personal.CheckHomeworkManager;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.utils.ActivityControl;
import com.kk.modmodo.teacher.utils.FragmentControl;

public class CommitSuccFragment extends BaseFragment implements View.OnClickListener {

    private TextView mTvTitle;
    private ImageButton mIbBack;
    private ImageButton mIbEmphasis;

    private HomeworkItem mHomeworkItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mViewFragment = inflater.inflate(R.layout.kk_fragment_commit_succ,container,false);
        Bundle bundle = getArguments();
        if (bundle != null){
            mHomeworkItem = (HomeworkItem)bundle.getSerializable("data");
        }
        initView();
        return mViewFragment;
    }

    private void initView() {
        mTvTitle = (TextView) mViewFragment.findViewById(R.id.kk_tv_title);
        mTvTitle.setText(R.string.kk_homework_commit_succ);
        mIbBack = (ImageButton)mViewFragment.findViewById(R.id.kk_ib_back);
        mIbBack.setOnClickListener(this);
        // When the item has wrong answers, the title back button is hidden, so the user leaves
        // through the highlight button. This line also requires the data argument, since
        // mHomeworkItem stays null without it.
        if(mHomeworkItem.getWrongNum() > 0){
            mIbBack.setVisibility(View.INVISIBLE);
        }
        mIbEmphasis = (ImageButton)mViewFragment.findViewById(R.id.kk_ib_write_emphasis);
        mIbEmphasis.setOnClickListener(this);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false only when the item has wrong answers and the user's ogn id is 0. Every
        // other case returns true.
        boolean result = true;
        if(mHomeworkItem.getWrongNum() > 0){
            int org = PersonalManager.getInstance().getUserInfo().getOgnId();
            if(org == 0){
                result = false;
            }
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        if(v == mIbBack){
            FragmentControl.getInstance().goBack(getActivity());
        }else if(v == mIbEmphasis){
            // The item is registered with CheckHomeworkManager, along with the hint flag, only
            // when it has wrong answers. The highlight activity starts in every case, and this
            // activity is finished so the user does not return to it.
            if(mHomeworkItem.getWrongNum() > 0){
                CheckHomeworkManager.getInstance().setCurrHomeworkItem(mHomeworkItem);
                CheckHomeworkManager.getInstance().setHintToHighlight(true);
            }
            ActivityControl.getInstance().startShowToHighlightActivity(getActivity(), mHomeworkItem, true, false);
            getActivity().finish();
        }
    }
}
