/*
 * Screen for picking knowledge points for one subject, with a list of knowledge points on one side
 * and a row of chosen tags on the other. onCreateView reads the arguments and restores the earlier
 * selection. It then builds the views and loads the textbook names, followed by the knowledge list
 * of one textbook from the server. Each textbook's parsed list is cached in mMapTextbook, so
 * switching textbooks in the picker can reuse it. List taps, tag taps and custom entries all go
 * through addKnowledge and removeKnowledge, which keep mListCheckedKnowledges, the tags and each
 * item's checked flag in step. On confirm, the chosen list is posted to the handler of
 * AddReportFragment or EditEmphasisFragment, chosen by mFromFlag.
 */
package com.kk.modmodo.teacher.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.dialog.wheelpicker.picker.OptionPicker;
import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.adapter.SelectKnowledgeAdapter;
import com.kk.modmodo.teacher.bean.KnowledgeItem;
import com.kk.modmodo.teacher.dialog.BaseDialog;
import com.kk.modmodo.teacher.dialog.MyAlertDialog;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.personal.http.RequestParams;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.HttpControl;
import com.kk.modmodo.teacher.utils.Logger;
import com.kk.modmodo.teacher.widget.flowlayout.FlowLayout;
import com.kk.modmodo.teacher.widget.flowlayout.TagAdapter;
import com.kk.modmodo.teacher.widget.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择知识点Fragment
 */
@SuppressLint("HandlerLeak")
public class SelectKnowledgeFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * 返回按钮
	 */
	private ImageButton mIbBack;
	/**
	 * 提交Button
	 */
	private Button mBtOk;

	/**
	 * 关键字Editext
	 */
	private EditText mEtKeyword;

	/**
	 * 选择教材
	 */
	private LinearLayout mLlTextbook;
	/**
	 * 教材
	 */
	private TextView mTvTextbook;

	/**
	 * knowledge list view
	 */
	private ListView mLvKnowledge;

	/**
	 * 知识点集合
	 */
	private List<KnowledgeItem> mListKnowledge = new ArrayList<>();

	/**
	 * 已加载的各教材知识点集合
	 */
	private Map<String, List<KnowledgeItem>> mMapTextbook = new HashMap<>();

	/**
	 * Rebuilt by every setAdapter call. The item click listener reads from it, so a clicked
	 * position always refers to the list currently shown, which may be a keyword-filtered one.
	 */
	private SelectKnowledgeAdapter mSelectKnowledgeAdapter;
	/**
	 * 选中的知识点集合
	 */
	private List<KnowledgeItem> mListCheckedKnowledges = new ArrayList<>();
	/**
	 * 选中的知识点--旧数据
	 */
	private ArrayList<String> mListSelected;

	/**
	 * 是否正在添加知识点
	 */
	private boolean isAddKnowledge = false;

	/**
	 * Tag labels built by listToStrArray: one "#text" per checked item, plus a final entry that
	 * becomes the custom-input EditText.
	 */
	private String[] mVals;
	/**
	 * 已选中标签
	 */
	private TagFlowLayout mTflTag;

	/**
	 * 标注 or 报告
	 */
	private int mFromFlag;

	/**
	 * 教材
	 */
	private String mTextbook;
	/**
	 * 教材 数据 来自mapTextBooks
	 */
	private String[] mArrayTextbook;

	/**
	 * Shown instead of the list when there is nothing to display.
	 */
	private TextView mTvHint;
	/**
	 * 科目 id
	 * 
	 */
	private int mSubjectId;

	/**
	 * Comma-separated ids passed in the arguments, paired by position with mListSelected to
	 * rebuild the earlier selection.
	 */
	private String mKnowledgeIds;

	/**
	 * Screen width minus 32dp, used as the maximum width of a single tag.
	 */
	private int mTagMaxWidth;
	
	/**
	 * Textbook names are its keys. They fill mArrayTextbook for the picker and are turned into ids
	 * by textbookStr2Int.
	 */
	private Map<String ,String> mapTextBooks;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The old selection is restored before initView, so the first tag row already shows it.
		// getData runs after initView because its callbacks write into the views.
		super.onCreateView(inflater, container, savedInstanceState);
		mapTextBooks = PersonalManager.getInstance().getMapTextBooks();
		mTagMaxWidth = CommonUtils.getScreenWidth(getActivity()) - CommonUtils.dp2px(32.0F);
		Bundle bundle = getArguments();
		if (bundle != null) {
			mSubjectId = bundle.getInt("data");
			mListSelected = bundle.getStringArrayList("data1");
			mTextbook = bundle.getString("data2");
			mFromFlag = bundle.getInt("data3", -1);
			mKnowledgeIds = bundle.getString("data4");
			// Runs only when arguments exist. Otherwise the screen starts with no checked items.
			oldData2CheckedKnowledges();
		}
		mViewFragment = inflater.inflate(R.layout.kk_fragment_select_knowledge, container, false);
		initView();
		getData();
		return mViewFragment;
	}

	/**
	 * 将旧数据保存到 选中的 数据中去
	 * 选中的知识点 , 如果包含本科目没有的知识点,依然显示
	 */
	private void oldData2CheckedKnowledges() {
		// Restores items only when the id count equals the name count. For example, "3,7" with
		// ["A","B"] gives (3,A) and (7,B), while "3,7" with ["A"] restores nothing.
		if (!TextUtils.isEmpty(mKnowledgeIds)) {
			String[] ids = mKnowledgeIds.split(",");
			if (ids != null && ids.length > 0) {
				if(mListSelected != null && ids.length == mListSelected.size()){
					for (int i = 0; i < ids.length; i++) {
						KnowledgeItem item = new KnowledgeItem();
						item.setId(CommonUtils.parseInt(ids[i]));
						item.setText(mListSelected.get(i));
						mListCheckedKnowledges.add(item);
					}
				}
			}
		}
	}

	/**
	 * 如果 mapTextBooks 为空 则先请求教材数据
	 * 否则根据教材拿到对应的知识点
	 */
	private void getData() {
		// The loading shown here is closed by the getKnowledge callback, which is why getKnowledge
		// is called with isFirst true and does not open a second one.
		CommonUtils.showLoading(getActivity());
		// With no textbook names cached yet, the names are fetched first, and the knowledge
		// request is only made inside that callback.
		if(mapTextBooks.size() == 0){
			PersonalManager.getInstance().getInfoOpts(null,new HttpControl.JsonResponseListener() {
				
				@Override
				public void onResult(int statusCode, JSONObject jsonObject) {
					if (statusCode == 0) {
					    mapTextBooks = PersonalManager.getInstance().getMapTextBooks();
					    // Also refills mArrayTextbook. If the passed-in textbook is among the
					    // names it is reused, otherwise the first name is loaded.
					    boolean falg = mapKey2StrArray();
					    if(mArrayTextbook.length > 0){
					    	if(falg){
					    		getKnowledge(mTextbook, true);
						    }else{
						    	getKnowledge(mArrayTextbook[0], true);
						    }
					    }else{
					    	// No textbooks came back, so nothing can be loaded and the loading is
					    	// closed here.
					    	CommonUtils.showToast(R.string.kk_loading_failed);
					    	CommonUtils.closeLoading();
					    }
					} else {
						CommonUtils.showToast(R.string.kk_loading_failed);
				    	CommonUtils.closeLoading();
					}
				}
			});
		}else{
			if(mapKey2StrArray()){
				getKnowledge(mTextbook, true);
			}else{
				getKnowledge(mArrayTextbook[0], true);
			}
		}
	}
	
    private boolean mapKey2StrArray() {
    	// Copies the keys into mArrayTextbook in the map's iteration order. It returns true when
    	// one of them equals mTextbook, the textbook passed in the arguments.
    	mArrayTextbook = new String[mapTextBooks.size()];
		int i = 0 ; 
		boolean isUsePreTextbook = false ;
		for (String key : mapTextBooks.keySet()) {
			mArrayTextbook[i] = key ;
			if(key.equals(mTextbook)){
				isUsePreTextbook = true ;
			}
			i++ ;
		}
		return isUsePreTextbook ;
	}

	/**
	 * 根据科目id 查询知识点
	 * 
	 */
	private void getKnowledge(final String textbook, boolean isFirst) {
		// Only requests that come from the picker open a loading dialog here; the first request
		// relies on the one getData opened.
		if(!isFirst){
			CommonUtils.showLoading(getActivity());
		}
		int tid = PersonalManager.getInstance().getUserInfo().getId();
		// The chosen textbook's id goes into the request; the textbook also labels the result and
		// keys the cache in mMapTextbook.
		int textbookId = PersonalManager.getInstance().textbookStr2Int(textbook);
		String url = String.format("https://api.example/kkServer20/homework/teacher/%s/keynote/textbook/%s/subject/%s",
				tid ,textbookId,mSubjectId);
		HttpControl.getInstance().requestJson(url, new HttpControl.JsonResponseListener() {

			@Override
			public void onResult(int statusCode, JSONObject jsonObject) {
				// A reply that arrives after the screen is finishing is dropped before any view is
				// touched.
				if (isFinishing()) {
					return;
				}
				CommonUtils.closeLoading();
				if (jsonObject == null) {
					CommonUtils.showToast(R.string.kk_loading_failed);
				} else {
					if (jsonObject.optInt("errorCode", -1) == 0) {
						try {
							// Flattens the reply into one list: each keynote becomes a type 1
							// header item followed by its keyKnowledges as plain items. A missing
							// array throws here and is handled by the catch below.
							JSONArray jaKeynotes = jsonObject.optJSONObject("content").optJSONArray("keynotes");
							List<KnowledgeItem> list = new ArrayList<>();
							KnowledgeItem groupItem = null;
							JSONObject joKeynotes = null;
							for (int i = 0; i < jaKeynotes.length(); i++) {
								joKeynotes = jaKeynotes.optJSONObject(i);
								groupItem = new KnowledgeItem();
								groupItem.setId(joKeynotes.optInt("id"));
								groupItem.setText(joKeynotes.optString("name"));
								groupItem.setType(1);
								list.add(groupItem);
								JSONArray jakeyKnowledges = joKeynotes.optJSONArray("keyKnowledges");
								JSONObject joKnowledge = null;
								for (int j = 0; j < jakeyKnowledges.length(); j++) {
									joKnowledge = jakeyKnowledges.optJSONObject(j);
									KnowledgeItem item = new KnowledgeItem();
									item.setId(joKnowledge.optInt("id"));
									item.setText(joKnowledge.optString("name"));
									list.add(item);
								}
							}
							// mTextbook and its label change only when the new list is non-empty,
							// so a failed or empty reply leaves the previous textbook on screen.
							if(list.size() > 0){
								mTextbook = textbook;
								mTvTextbook.setText(mTextbook);
								mListKnowledge = list;
								// Marks items whose text matches an already chosen one, so a
								// selection survives a textbook switch.
								if(mListCheckedKnowledges.size() > 0){
									findCheckedData();
								}
								setAdapter(mListKnowledge);
								// Cached per textbook. Switching back reuses these same item
								// objects without a new request, re-syncing their checked flags.
								mMapTextbook.put(mTextbook, mListKnowledge);
							}else{
								CommonUtils.showToast(R.string.kk_loading_failed);
							}
						} catch (Exception e) {
							Logger.d("getKnowledge Exception:" + e.getMessage());
							CommonUtils.showToast(R.string.kk_loading_failed);
						}
					} else {
						CommonUtils.showToast(R.string.kk_loading_failed);
					}
				}
			}
		});
	}

	/**
	 * 查询出之前选择了的知识点
	 */
	private void findCheckedData() {
		 // Matches by text, not by id, and stops at the first matching chosen item. Items that
		 // match no chosen text keep whatever checked flag they already had.
		 for (KnowledgeItem knowledgeItem : mListKnowledge) {
			 for (KnowledgeItem checkedItem : mListCheckedKnowledges) {
				if(checkedItem.getText().equals(knowledgeItem.getText())){
					knowledgeItem.setChecked(true);
					break ;
				}
			}
		}
	}

	/**
	 * 实例化
	 * 
	 */
	private void initView() {
		((TextView) mViewFragment.findViewById(R.id.kk_tv_title)).setText("知识点");
		mIbBack = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_back);
		mIbBack.setOnClickListener(this);
		mBtOk = (Button) mViewFragment.findViewById(R.id.kk_ib_right);
		mBtOk.setVisibility(View.VISIBLE);
		mBtOk.setText(R.string.kk_confirm);
		CommonUtils.setRightBtTextColor(mBtOk);
		mBtOk.setOnClickListener(this);

		mEtKeyword = (EditText) mViewFragment.findViewById(R.id.kk_et_keyword);
		// The keyword watcher is attached before any list exists. An early keystroke filters the
		// still-empty mListKnowledge and shows the no-data hint.
		addTextChangedListener();

		mLlTextbook = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_textbook);
		mLlTextbook.setOnClickListener(this);
		mTvTextbook = (TextView) mViewFragment.findViewById(R.id.kk_tv_textbook);
		mLvKnowledge = (ListView) mViewFragment.findViewById(R.id.kk_lv_knowledge);
		setOnItemClickListener();
		mTvHint = (TextView) mViewFragment.findViewById(R.id.kk_tv_hint) ;
		
		mTflTag = (TagFlowLayout) mViewFragment.findViewById(R.id.kk_tfl_tag);
		// Builds the tag row from the restored selection, or shows just the custom-input tag when
		// there is none.
		refreshCheckedKnowled(mListCheckedKnowledges);
	}

	/**
	 * 生成listview项目Item点击监听
	 * 
	 */
	private void setOnItemClickListener() {
		mLvKnowledge.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap toggles the item: a checked item is removed by its text, an unchecked one
				// is added.
				KnowledgeItem item = (KnowledgeItem) mSelectKnowledgeAdapter.getItem(position);
				if(item.isChecked()){
					removeKnowledge(item.getText());
				}else{
					addKnowledge(item);
				}
			}
		});
	}

	/**
	 * 刷新已选中知识点
	 * 
	 * @param list
	 */
	private void refreshCheckedKnowled(List<KnowledgeItem> list) {
		listToStrArray(list);
		setCheckedKnowledAdapter();
	}

	/**
	 * 将选中的知识点集合转换成标签文字, 最后一个置为 输入自定义知识点
	 * 
	 * @param list
	 */
	private void listToStrArray(List<KnowledgeItem> list) {
		int listSize = 0;
		if (list != null) {
			listSize = list.size();
		}
		// Always one slot longer than the list. For example, two items A and B give ["#A", "#B",
		// "输入自定义知识点"], and index 2 becomes the input tag.
		mVals = new String[listSize + 1];// +1最后一个为自定义输入
		for (int i = 0; i < listSize; i++) {
			mVals[i] = "#" + list.get(i).getText();
		}
		mVals[listSize] = "输入自定义知识点";
	}

	/**
	 * 设置知识点选中列表适配器
	 * 
	 */
	private void setCheckedKnowledAdapter() {
		mTflTag.setAdapter(new TagAdapter<String>(mVals) {
			@Override
			public View getView(FlowLayout parent, int position, String s) {
				TextView tv;
				// The last position gets an EditText with the label as its hint, while every other
				// position gets a plain width-limited tag.
				if (position == mVals.length - 1) {
					EditText text = (EditText) LayoutInflater.from(getContext()).inflate(
							R.layout.kk_layout_knowledge_custom_tag, mTflTag, false);
					tv = text;
					tv.setHint(s);
					setCustomEtKeyListener(text);
				} else {
					tv = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.kk_layout_knowledge_tag, mTflTag,
							false);

					tv.setMaxWidth(mTagMaxWidth);
					tv.setText(s);
				}
				return tv;
			}
		});
		mTflTag.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
			@Override
			public boolean onTagClick(View view, int position, FlowLayout parent) {
				// Both branches strip "#" and remove by the remaining text. For the last tag that
				// text is the input label, so removeKnowledge only acts if a chosen item carries
				// exactly that text.
				if (position != mVals.length - 1) {
					String tag = mVals[position].replace("#", "");
					removeKnowledge(tag);
				} else {
					String tag = mVals[position].replace("#", "");
					removeKnowledge(tag);
				}
				return true;
			}
		});
	}

	/**
	 * 设置 自定义知识点监听，并将数据 上传服务器
	 * 
	 * @param et
	 */
	private void setCustomEtKeyListener(final EditText et) {
		et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean flag = false;
				// Only the Done action is handled and consumed. Empty input shows a toast instead
				// of sending a request.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					String content = et.getText().toString().trim();
					if (!TextUtils.isEmpty(content)) {
						customKnowledge(content);
					}else{
						CommonUtils.showToast("自定义知识点不能为空");
					}
					flag = true;
				}
				return flag;
			}
		});
	}

	/**
	 * 自定义知识点 插入到 已选中的知识点中
	 * 
	 * @param knowledge
	 */
	private void customKnowledge(final String knowledge) {
		// Blocks a second request while one is in flight. The flag is cleared at the start of the
		// callback, before the finishing check, so it is reset even when the reply is dropped.
		if(!isAddKnowledge){
			isAddKnowledge = true;
			CommonUtils.showLoading(getActivity());
			RequestParams params = new RequestParams();
			params.add("note", knowledge);
			int tid = PersonalManager.getInstance().getUserInfo().getId();
			String url = String.format("https://api.example/kkServer20/homework/teacher/%s/cKeynote", tid);
			HttpControl.getInstance().requestJson(url, params, new HttpControl.JsonResponseListener() {
				@Override
				public void onResult(int statusCode, JSONObject jsonObject) {
					isAddKnowledge = false;
					if (isFinishing()) {
						return;
					}
					CommonUtils.closeLoading();
					if (jsonObject == null) {
						CommonUtils.showToast(R.string.kk_emphasis_custom_knowledge_failed);
					} else {
						if (jsonObject.optInt("errorCode", -1) == 0) {
							// The server's noteId becomes the new item's id, and the item is added
							// as a chosen knowledge like one tapped in the list.
							int noteId = jsonObject.optJSONObject("content").optInt("noteId");
							KnowledgeItem item = new KnowledgeItem();
							item.setId(noteId);
							item.setText(knowledge);
							addKnowledge(item);
						} else {
							CommonUtils.showToast(R.string.kk_emphasis_custom_knowledge_failed);
						}
					}
				}
			});
		}
	}

	/**
	 * 输入关键字筛选知识点
	 * 
	 */
	private void addTextChangedListener() {
		mEtKeyword.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Clearing the keyword restores the full list of the current textbook, while any
				// other text shows the filtered copy from searchByKeyword.
				if (TextUtils.isEmpty(s)) {
					setAdapter(mListKnowledge);
				} else {
					List<KnowledgeItem> list = searchByKeyword(s.toString());
					setAdapter(list);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void showSelectKnowledgeDialog() {
		MyAlertDialog dialog = new MyAlertDialog(getActivity());
		dialog.setMessage("请选择知识点");
		dialog.hideCancelButton();
		dialog.setLeftButtonText(CommonUtils.getString(R.string.kk_confirm));
		dialog.setLeftButtonTextColor(CommonUtils.getColor(R.color.kk_main_tab_checked));
		dialog.show();
	}

	/**
	 * 检查是否选择知识点
	 * 
	 * @return
	 */
	private boolean checkSelectKnowledge() {
		// Returns true when at least one knowledge is chosen; saveClick uses this to decide
		// between sending and the reminder dialog.
		if (mListCheckedKnowledges.size() == 0) {
			return false;
		}
		return true;
	}

	/**
	 * 检查选择知识点 是否有修改
	 * 
	 * @return
	 */
	private boolean isModify() {
		// Compares the selection by position and text. If both lists are non-empty, equal in
		// length and equal item by item, nothing changed; any other non-empty case counts as
		// changed, and two empty lists count as unchanged.
		if (mListCheckedKnowledges.size() != 0 || (mListSelected != null && mListSelected.size() != 0)) {
			if (mListCheckedKnowledges.size() > 0 && mListSelected != null && mListSelected.size() > 0) {
				if (mListCheckedKnowledges.size() == mListSelected.size()) {
					boolean flag = false;
					for (int i = 0; i < mListSelected.size(); i++) {
						if (!mListSelected.get(i).equals(mListCheckedKnowledges.get(i).getText())) {
							flag = true;
							break;
						}
					}
					if(!flag){
						return false;
					}
				}
			}
			return true;
		}
		return false;
	}

	private void showSaveKnowledgeDialog() {
		MyAlertDialog dialog = new MyAlertDialog(getContext());
		dialog.setMessage("是否保存已选知识点？");
		dialog.setLeftButtonText(CommonUtils.getString(R.string.kk_no_save));
		dialog.setRightButtonText(CommonUtils.getString(R.string.kk_save));
		// The positive listener closes the screen without sending. The negative listener dismisses
		// the dialog and goes through saveClick, so an empty selection still shows the reminder
		// dialog.
		dialog.setPositiveButtonOnClickListener(new BaseDialog.OnClickListener() {
			@Override
			public void onClick(BaseDialog dialog) {
				getActivity().finish();
			}
		});

		dialog.setNegativeButtonOnClickListener(new BaseDialog.OnClickListener() {
			@Override
			public void onClick(BaseDialog dialog) {
				dialog.dismiss();
				saveClick();
			}
		});

		dialog.show();
	}

	private void back() {
		if (isModify()) {
			// 保存知识点对话框
			showSaveKnowledgeDialog();
		} else {
			getActivity().finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Routes the key press through the same unsaved-changes check as the back button, then
		// returns false.
		back();
		return false;
	}

	private void saveClick() {
		if (checkSelectKnowledge()) {
			sendMessage();
			// The screen only closes when something was sent. An empty selection keeps it open
			// behind the reminder dialog.
			getActivity().finish();
		} else {
			showSelectKnowledgeDialog();
		}
	}

	@Override
	public void onClick(View v) {
		if (mIbBack == v) {
			back();
		} else if (mBtOk == v) {
			saveClick();
		} else if (mLlTextbook == v) {
			optionPickerDialog();
		}
	}

	/**
	 * 显示教材
	 */
	private void optionPickerDialog() {
		// Stays null until mapKey2StrArray has run, so taps before the textbook names load do
		// nothing.
		if (mArrayTextbook != null) {
			OptionPicker picker = new OptionPicker(getActivity(), mArrayTextbook);
			picker.setCancelTextColor(CommonUtils.getColor(R.color.kk_main_tab_default));
			picker.setSubmitTextColor(CommonUtils.getColor(R.color.kk_record_countdown));
			picker.setTextColor(CommonUtils.getColor(R.color.kk_font_et), CommonUtils.getColor(R.color.kk_main_tab_default));
			picker.setOnOptionPickListener(new OptionPicker.OnOptionPickListener() {
				@Override
				public void onOptionPicked(String option) {
					// Picking the current textbook again does nothing. Any other pick first clears
					// the keyword, which redraws the list through the text watcher.
					if (!option.equals(mTextbook)) {
						// 清空关键字

						mEtKeyword.setText("");
						
						List<KnowledgeItem> listKnowledge = getValueByKey(option);
						if (listKnowledge == null) {// 如果 为空就去服务器请求
							// Not cached yet, so the textbook label and mTextbook only change once
							// the request returns a non-empty list.
							getKnowledge(option, false);
						} else {
							mTvTextbook.setText(option);
							mTextbook = option;
							// Cached items keep the checked flags from their last display. They
							// are cleared here and rebuilt from the current selection by
							// findCheckedData.
							for (KnowledgeItem item : listKnowledge) {
								item.setChecked(false);
							}
							mListKnowledge = listKnowledge;
							findCheckedData();
							setAdapter(mListKnowledge);
						}
					}
				}
			});
			picker.show();
		}
	}

	private List<KnowledgeItem> getValueByKey(String key) {
		List<KnowledgeItem> listKnowledge = mMapTextbook.get(key);
		return listKnowledge;
	}

	/**
	 * 根据关键字搜索
	 * 
	 * @param keyword
	 * @return
	 */
	private List<KnowledgeItem> searchByKeyword(String keyword) {
		// Keeps the plain items whose text contains the keyword, and adds each type 1 header once
		// before its first match. For example, [G, "分数加法", "小数"] with "分数" gives [G, "分数加法"].
		// Headers with no matching item are left out, and type 2 items never appear.
		List<KnowledgeItem> list = new ArrayList<KnowledgeItem>();
		boolean isAddGroupInfo = false;
		KnowledgeItem groupInfo = null;
		for (KnowledgeItem item : mListKnowledge) {
			String text = item.getText();
			if (item.getType() == 1) {
				isAddGroupInfo = true;
				groupInfo = item;
			} else {
				if (text != null && text.contains(keyword)) {
					if (item.getType() != 2) {
						if (isAddGroupInfo) {
							list.add(groupInfo);
							isAddGroupInfo = false;
						}
						list.add(item);
					}
				}
			}
		}
		return list;
	}

	/**
	 * 根据数据显示列表
	 * 
	 * @param listKnowledge
	 */
	private void setAdapter(List<KnowledgeItem> listKnowledge) {
		// A null or empty list shows the no-data hint instead of an empty list.
		if (listKnowledge != null && listKnowledge.size() > 0) {
			mLvKnowledge.setVisibility(View.VISIBLE);
			mTvHint.setVisibility(View.INVISIBLE);
			mSelectKnowledgeAdapter = new SelectKnowledgeAdapter(getActivity(), listKnowledge);
			mLvKnowledge.setAdapter(mSelectKnowledgeAdapter);
		} else {
			noData(R.string.kk_no_data);
		}
	}

	/**
	 * 显示无
	 */
	private void noData(int resid) {
		mLvKnowledge.setVisibility(View.INVISIBLE);
		mTvHint.setVisibility(View.VISIBLE);
		mTvHint.setText(resid);
	}

	/**
	 * 添加选中知识点
	 * 
	 * @param knowledgeItem
	 */
	public void addKnowledge(KnowledgeItem knowledgeItem) {
		// Duplicates are judged by text. A second item with the same text, even with another id,
		// is ignored.
		if (knowledgeItem != null) {
			String knowledge = knowledgeItem.getText();
			boolean isFind = false;
			for (KnowledgeItem item : mListCheckedKnowledges) {
				if (knowledge.equals(item.getText())) {
					isFind = true;
					break;
				}
			}
			if (!isFind) {
				mListCheckedKnowledges.add(knowledgeItem);
				refreshCheckedKnowled(mListCheckedKnowledges);
				// The item's flag is set after the tag row is rebuilt. refreshListView only
				// redraws a visible ImageView tagged with this text.
				knowledgeItem.setChecked(true);
				refreshListView(knowledge, true);
			}
		}
	}

	/**
	 * 删除选中知识点
	 * 
	 * @param knowledge
	 */
	public void removeKnowledge(String knowledge) {
		// Does nothing when no chosen item has this text.
		if (knowledge != null) {
			KnowledgeItem checkedItem = null;
			for (KnowledgeItem item : mListCheckedKnowledges) {
				if (item.getText().equals(knowledge)) {
					checkedItem = item;
					break;
				}
			}
			// 未选中则不处理列表
			if (checkedItem == null) {
				return;
			}
			mListCheckedKnowledges.remove(checkedItem);
			refreshCheckedKnowled(mListCheckedKnowledges);
			// Only the first type 0 item with this text in the list now shown is unchecked. Cached
			// lists of other textbooks are reset when the picker switches to them.
			for (KnowledgeItem item : mListKnowledge) {
				if (knowledge.equals(item.getText()) && item.getType() == 0) {
					item.setChecked(false);
					refreshListView(knowledge,false);
					break;
				}
			}
		}
	}

	/**
	 * 刷新ListView
	 * 
	 * @param tag
	 * @param isCheck
	 */
	private void refreshListView(String tag, boolean isCheck) {
		// Looks up a visible view whose tag equals the text. If none is found, or it is not an
		// ImageView, nothing is redrawn here, and only the item's checked flag records the change.
		View view = mLvKnowledge.findViewWithTag(tag);
		if (view != null) {
			if (view instanceof ImageView) {
				ImageView iv = (ImageView) view;
				if(isCheck){
					iv.setImageResource(R.drawable.kk_emphasis_checked_knowledge);
				}else{
					iv.setImageResource(R.drawable.kk_emphasis_select_knowledge);
				}
			}
		}
	}

	/**
	 * 将选中知识点发送给来源页面
	 * 
	 */
	private void sendMessage() {
		if (mListCheckedKnowledges != null && mListCheckedKnowledges.size() > 0) {
			// Appends an extra item built from 0 and mTextbook after the chosen ones, so the
			// receiver gets the chosen items with the current textbook as the last element.
			mListCheckedKnowledges.add(new KnowledgeItem(0,mTextbook));
			Message msg = new Message();
			msg.obj = mListCheckedKnowledges;
			// A flag of 1 sends what = 3 to AddReportFragment; any other value, including the
			// default -1, sends what = 1 to EditEmphasisFragment. Nothing is sent if that handler
			// is null.
			if (mFromFlag == 1) {
				if (AddReportFragment.mHandler != null) {
					msg.what = 3;
					AddReportFragment.mHandler.sendMessage(msg);
				}
			} else {
				if (EditEmphasisFragment.mHandler != null) {
					msg.what = 1;
					EditEmphasisFragment.mHandler.sendMessage(msg);
				}
			}
		}
	}
}
