/*
 * Score-commit dialog that shows right and wrong counts and three grade images acting as one
 * single-choice group. tabClick draws the chosen image in its checked drawable and the others
 * plain, and records the index. Callers read it back with getCheckedIndex, for example from the
 * positive listener. OK and cancel go to the positive and negative listeners, or dismiss.
 */
package com.kk.modmodo.teacher.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;

public class CommitPostilScoreDialog extends BaseDialog implements View.OnClickListener {
	private ImageView[] mIvScores;
	/**
	 * The plain and checked drawable arrays share indexes with mIvScores, so index i must mean the
	 * same grade in all three arrays.
	 */
	private int[] mIdResN = { R.drawable.kk_homework_score_a,//A
			R.drawable.kk_homework_score_b,//B
			R.drawable.kk_homework_score_c};//C
	private int[] mIdResP = {R.drawable.kk_homework_score_a_checked,//A_checked
			R.drawable.kk_homework_score_b_checked,//B_checked
			R.drawable.kk_homework_score_c_checked};//C_checked
	
	private TextView mTvRight;
	private TextView mTvWrong;
	private Button mBtOk;
	private Button mBtCancel;
	/**
	 * Starts at 0 and changes only through tabClick, so getCheckedIndex returns 0 if setInfo was
	 * never called.
	 */
	private int mTabIndex;
	
	public CommitPostilScoreDialog(Context context) {
		super(context, R.layout.kk_dialog_commit_score_postil);
		
		mIvScores = new ImageView[3];
		mIvScores[0] = (ImageView) findViewById(R.id.kk_iv_a);
		mIvScores[0].setOnClickListener(this);
		mIvScores[1] = (ImageView) findViewById(R.id.kk_iv_b);
		mIvScores[1].setOnClickListener(this);
		mIvScores[2] = (ImageView) findViewById(R.id.kk_iv_c);
		mIvScores[2].setOnClickListener(this);
		mTvRight = (TextView) findViewById(R.id.kk_tv_right);
		mTvWrong = (TextView) findViewById(R.id.kk_tv_wrong);

		mBtOk = (Button) findViewById(R.id.kk_bt_ok);
		mBtOk.setOnClickListener(this);
		mBtCancel = (Button) findViewById(R.id.kk_bt_cancel);
		mBtCancel.setOnClickListener(this);
	}
	
	@Override
	public void setWindowStyle() {
	}

	@Override
	public void onClick(View v) {
		if (v == mBtOk) {
			if (mPositiveButtonListener == null) {
				dismiss();
			} else {
				mPositiveButtonListener.onClick(CommitPostilScoreDialog.this);
			}
		} else if (v == mBtCancel) {
			if (mNegativeButtonListener == null) {
				dismiss();
			} else {
				mNegativeButtonListener.onClick(CommitPostilScoreDialog.this);
			}
		} else if(v == mIvScores[0]) {
			tabClick(0);
		} else if(v == mIvScores[1]) {
			tabClick(1);
		} else if(v == mIvScores[2]) {
			tabClick(2);
		}
	}
	
	/**
	 * Example: index 1 gives images 0 and 2 their plain drawables and image 1 its checked one. An
	 * index outside 0 to 2 leaves all three plain but is still stored.
	 */
	private void tabClick(int index){
		mTabIndex = index;
		for(int i=0; i<mIvScores.length; i++){
			if(mTabIndex == i){
				mIvScores[i].setImageResource(mIdResP[i]);
			}else{
				mIvScores[i].setImageResource(mIdResN[i]);
			}
		}
	}
	
	/**
	 * checkedIndex preselects a grade through tabClick, so it is expected to be 0, 1 or 2.
	 */
	public void setInfo(int right, int wrong, int checkedIndex){
		mTvRight.setText(String.valueOf(right));
		mTvWrong.setText(String.valueOf(wrong));
		tabClick(checkedIndex);
	}
	
	/**
	 * @return 批改评分第几项选中
	 */
	public int getCheckedIndex(){
		return mTabIndex;
	}
	
}
