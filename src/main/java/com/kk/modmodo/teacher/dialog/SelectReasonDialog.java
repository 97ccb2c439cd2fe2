/*
 * Lets the user pick wrong-answer reasons from tags built from the texts of PersonalManager's
 * getListWrongWhys, plus an optional typed reason. mListSelectReason holds the chosen texts, then
 * one comma-joined id string, then the typed text, for example [A, C, "5,9", typed]. On OK, if a
 * selection exists, the list is posted to EditEmphasisFragment.mHandler with what 2 and the dialog
 * closes. Otherwise a single-button MyAlertDialog asks for a choice.
 */
package com.kk.modmodo.teacher.dialog;

import android.content.Context;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.bean.KnowledgeItem;
import com.kk.modmodo.teacher.fragment.EditEmphasisFragment;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.widget.flowlayout.FlowLayout;
import com.kk.modmodo.teacher.widget.flowlayout.TagAdapter;
import com.kk.modmodo.teacher.widget.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SelectReasonDialog extends BaseDialog implements View.OnClickListener {

	private Button mBtCancel;
	private Button mBtOk;
	private TagFlowLayout mTflTag;
	private String[] mVals;
	/**
	 * Passed as msg.obj, so the handler receives this same list object.
	 */
	private List<String> mListSelectReason = new ArrayList<String>();
	private EditText mEtReason;

	public SelectReasonDialog(Context context, List<String> listSelected,
			String ids, String customReason) {
		super(context, R.layout.kk_dialog_select_reason);
		// The incoming ids string is appended after the selected texts, giving the same layout
		// onSelected builds.
		if (listSelected != null && listSelected.size() > 0) {
			mListSelectReason.addAll(listSelected);
			mListSelectReason.add(ids);
		}

		// Must run before setAdapter, which builds the tags from mVals.
		listToStrArray();

		mBtCancel = (Button) findViewById(R.id.kk_bt_cancel);
		mBtCancel.setOnClickListener(this);
		mBtOk = (Button) findViewById(R.id.kk_bt_ok);
		mBtOk.setOnClickListener(this);
		mTflTag = (TagFlowLayout) findViewById(R.id.kk_tfl_tag);
		setAdapter();

		mEtReason = (EditText) findViewById(R.id.kk_et_reason);
		mEtReason.setText(customReason);
	}

	/**
	 * mVals[i] is the text of list item i; onSelected relies on this to turn tag positions back
	 * into texts.
	 */
	private void listToStrArray() {
		List<KnowledgeItem> list = PersonalManager.getInstance()
				.getListWrongWhys();
		int size = list.size();
		mVals = new String[size];
		for (int i = 0; i < list.size(); i++) {
			mVals[i] = list.get(i).getText();
		}
	}

	/**
	 * Returns the id of the first item whose text equals why, or 0 when why is null or nothing
	 * matches.
	 */
	private int getIdByWhy(String why) {
		int id = 0;
		List<KnowledgeItem> list = PersonalManager.getInstance()
				.getListWrongWhys();
		for (KnowledgeItem knLedgeItem : list) {
			if (why != null && why.equals(knLedgeItem.getText())) {
				id = knLedgeItem.getId();
				break;
			}
		}
		return id;
	}

	private void setAdapter() {
		mTflTag.setAdapter(new TagAdapter<String>(mVals) {
			@Override
			public View getView(FlowLayout parent, int position, String s) {
				TextView tv = (TextView) LayoutInflater.from(getContext())
						.inflate(R.layout.kk_layout_reason_tag, mTflTag, false);
				tv.setText(s);
				return tv;
			}

			@Override
			public boolean setSelected(int position, String t) {
				// Preselects a tag when its text is already in the list.
				return mListSelectReason.contains(t);
			}
		});
		mTflTag.setOnSelectListener(new TagFlowLayout.OnSelectListener() {
			@Override
			public void onSelected(Set<Integer> selectPosSet) {
				// The list is rebuilt on every selection change. Example: positions {0, 2} with
				// texts A and C whose ids are 5 and 9 give [A, C, "5,9"]. An empty selection
				// leaves the list empty, so OK shows the prompt.
				mListSelectReason.clear();
				if (selectPosSet != null && selectPosSet.size() > 0) {
					StringBuffer sb = new StringBuffer();
					for (Integer pos : selectPosSet) {
						mListSelectReason.add(mVals[pos]);
						// Each id is followed by a comma; even an unmatched reason adds "0,".
						sb.append(getIdByWhy(mVals[pos]) + ",");
					}
					// At least one "id," was appended, so the length is at least 2 and the
					// trailing comma is removed.
					if (sb.length() > 1) {
						sb.deleteCharAt(sb.length() - 1);
					}
					mListSelectReason.add(sb.toString());
				}
			}
		});
	}

	private void showSelectReasonDialog() {
		MyAlertDialog dialog = new MyAlertDialog(getContext());
		dialog.setMessage("请选择错误原因");
		dialog.hideCancelButton();
		dialog.setLeftButtonText(CommonUtils.getString(R.string.kk_confirm));
		dialog.setLeftButtonTextColor(CommonUtils
				.getColor(R.color.kk_main_tab_checked));
		dialog.show();
	}

	/**
	 * True only when tags are selected or preselected; a typed reason alone is not enough.
	 */
	private boolean checkSelectReason() {
		return mListSelectReason.size() != 0;
	}

	/**
	 * If the handler is null nothing is sent, yet onClick still dismisses the dialog.
	 */
	private void sendMessage() {
		if (EditEmphasisFragment.mHandler != null) {
			Message msg = new Message();
			msg.what = 2;
			msg.obj = mListSelectReason;
			EditEmphasisFragment.mHandler.sendMessage(msg);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mBtOk) {
			if (checkSelectReason()) {
				String otherReason = mEtReason.getText().toString().trim();
				// Appended even when empty, so the sent list always ends with the typed-reason
				// entry.
				mListSelectReason.add(otherReason);
				sendMessage();
				dismiss();
			} else {
				showSelectReasonDialog();
			}
		} else if (v == mBtCancel) {
			dismiss();
		}
	}
}
