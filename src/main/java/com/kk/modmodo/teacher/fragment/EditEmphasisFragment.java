/*
 * Lets a teacher create a new highlighted question region cut from a homework page, or edit an
 * existing one, and attach knowledge points, error reasons, video lessons and exercises to it.
 * onCreateView reads the arguments, including an existing EmphasisItem when editing, and initView
 * restores earlier selections into the detail panels. onWindowFocusChanged sizes and loads the
 * preview image once the layout has a width. Selection screens report back through the static
 * mHandler, whose codes 1 to 6 add or remove items and keep the mCurr id lists in step with the
 * shared ToHighlightManager lists. On confirm, okClick marks which of four uploads are needed in
 * mRequestFlags; a new item first uploads its image part to obtain mId, and uploadResult finishes
 * once every flag is settled, posting the result to the source screen's handler.
 */
package com.kk.modmodo.teacher.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.activity.BaseActivity;
import com.kk.modmodo.teacher.bean.EmphasisItem;
import com.kk.modmodo.teacher.bean.ExercisesDetailItem;
import com.kk.modmodo.teacher.bean.ExercisesSubItem;
import com.kk.modmodo.teacher.bean.KnowledgeItem;
import com.kk.modmodo.teacher.bean.PostilItem;
import com.kk.modmodo.teacher.dialog.BaseDialog;
import com.kk.modmodo.teacher.dialog.MyAlertDialog;
import com.kk.modmodo.teacher.dialog.SelectReasonDialog;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.personal.ToHighlightManager;
import com.kk.modmodo.teacher.personal.http.RequestParams;
import com.kk.modmodo.teacher.utils.ActivityControl;
import com.kk.modmodo.teacher.utils.BitmapUtils;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.HttpControl;
import com.kk.modmodo.teacher.utils.Logger;
import com.kk.modmodo.teacher.widget.AddPostilRelativeLayout1;
import com.kk.modmodo.teacher.widget.AddSingleExercisesLinearLayout;
import com.kk.modmodo.teacher.widget.AddVideoCourseLinearLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Desc: 添加重点题Fragment
 * 1. 支持新增重点题和编辑重点题
 */
@SuppressLint({"HandlerLeak", "UseSparseArrays"})
public class EditEmphasisFragment extends BaseFragment implements View.OnClickListener {

    /**
     * 显示图片 ImageView
     */
    private ImageView mIvPreview;

    /**
     * 显示图片 RelativeLayout
     */
    private RelativeLayout mRlParent;
    /**
     * AddPostilRelativeLayout1
     */
    private AddPostilRelativeLayout1 mRlAddPostil;

    /**
     * 显示知识点，错因，视频微课，习题的详情列表布局
     */
    private LinearLayout mLlDetailParent;

    // Divider shown whenever the detail panel holds anything; the add and restore methods turn it
    // on together with mLlDetailParent.
    private View mViewLine1;

    // Divider above the video section; it is visible only when the knowledge or reason section is
    // also visible, so it never sits at the top of the panel.
    private View mViewLine2;

    // Divider above the exercises section; it is visible only when at least one of the knowledge,
    // reason or video sections is visible.
    private View mViewLine3;

    /**
     * 显示知识点详情
     */
    private LinearLayout mLlKnowledgeDetail;

    /**
     * 显示知识点列表文字详情
     */
    private TextView mTvKnowledgeDetail;

    /**
     * 显示错因详情
     */
    private LinearLayout mLlReasonDetail;

    /**
     * 显示错因列表文字详情
     */
    private TextView mTvReasonDetail;

    /**
     * 显示视频微课的详情
     */
    private LinearLayout mLlVideoDetail;

    /**
     * 显示视频一列布局
     */
    private AddVideoCourseLinearLayout mLlVideos;

    /**
     * 显示习题的详情
     */
    private LinearLayout mLlExercisesDetail;

    /**
     * 显示习题数目
     */
    private TextView mTvExercisesNum;

    /**
     * 显示习题一列布局
     */
    private AddSingleExercisesLinearLayout mLlExercises;

    /**
     * 返回按钮
     */
    private ImageButton mIbBack;

    /**
     * 右边按钮
     */
    private Button mBtOk;

    /**
     * 添加知识点按钮
     */
    private ImageButton mIbAddKnowledge;

    /**
     * 添加原因按钮
     */
    private ImageButton mIbReason;

    /**
     * 添加视频微课按钮
     */
    private ImageButton mIbVideoCourse;

    /**
     * 添加习题按钮
     */
    private ImageButton mIbExercises;

    /**
     * 重点题路径
     */
    private String mImgPath;

    /**
     * 重点题url
     */
    private String mImgUrl;

    /**
     * view（ImageView）的实际宽度
     */
    private int mViewWidth;

    /**
     * view（ImageView）的实际高度
     */
    private int mViewHeight;

    /**
     * 解析之后的Bitmap高度
     */
    private int dstHeight;

    /**
     * 解析之后的Bitmap宽度
     */
    private int dstWidth;

    /**
     * 是否是第一次才执行onWindowFocusChanged方法
     */
    private boolean isFirstHasFocus = true;

    /**
     * 标签PostilItem
     */
    private PostilItem mPostilItem;

    /**
     * 保存知识点列表详情
     */
    private ArrayList<String> mListKnowledge = new ArrayList<>();

    /**
     * 当前已选择的知识点
     */
    private String mSelectedKnowledgeIds = "";

    /**
     * 之前已有的知识点
     */
    private String mPreKnowledgeIds = "";

    /**
     * 接收知识点、错因、习题、视频微课选择结果的Handler
     */
    public static Handler mHandler;

    /**
     * 年级
     */
    private String grade;

    /**
     * 科目id
     */
    private int mSubjectId;

    /**
     * 当前使用的知识点版本
     */
    private String mTextbook;

    /**
     * 当前练习页id
     */
    private int mPageId;

    /**
     * EditEmphasisFragment from flag
     * 1：EmphasisListFragment 重点题列表
     * 2：AddReportFragment 加入学情报告
     * 其他：SingleEmphasisListFragment 单题重点题列表
     */
    private int mFromFlag;

    /**
     * 用于EmphasisListFragment的编辑,AddReportFragment的编辑
     */
    private EmphasisItem mEmphasisItem;

    /**
     * 之前用户自定义的错因
     */
    private String mPreCustomReason = "";

    /**
     * 重点题id
     */
    private int mId;

    /**
     * 显示视频微课和习题宽度
     */
    private int mItemWidth;

    /**
     * 控制执行流程
     */
    private int mAction = 0;

    /**
     * 用户自定义的错因详情
     */
    private String mCustomReason = "";

    /**
     * 之前提交的错因Ids
     */
    private String mPreReasonIds;

    /**
     * 添加的错因Id
     */
    private String mSelectedReasonIds;

    /**
     * 错因列表详情
     */
    private ArrayList<String> mListReason;

    /**
     * 各上传请求的状态:-1，待请求；1，成功或无需请求；2，失败
     */
    private int[] mRequestFlags = {-1, -1, -1, -1};

    /**
     * 保存之前已有的习题id
     */
    private List<String> mPreExercisesIds = new ArrayList<>();

    /**
     * 保存当前列表已有的习题id
     */
    private List<String> mCurrExercisesIds = new ArrayList<>();

    /**
     * 保存之前已有的视频微课id
     */
    private List<String> mPreVideoIds = new ArrayList<>();

    /**
     * 保存当前列表已有的视频微课id
     */
    private List<String> mCurrVideoIds = new ArrayList<>();

    /**
     * ToHighlightManager
     */
    private ToHighlightManager mToHighlightManager;

    // Reads the launch arguments stored under keys data to data7. When an EmphasisItem is passed
    // (edit mode), its id, image url, subject, textbook, reasons and knowledge points override the
    // plain arguments and are copied into both the previous and the selected fields, so every
    // isModify check starts out false until the user changes something.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mToHighlightManager = ToHighlightManager.getInstance();
        Bundle data = getArguments();
        if (data != null) {
            mImgPath = data.getString("data");
            mPostilItem = (PostilItem) data.getSerializable("data1");
            mSubjectId = data.getInt("data2");
            mTextbook = data.getString("data3");
            mPageId = data.getInt("data4");
            mEmphasisItem = (EmphasisItem) data.getSerializable("data5");
            // A missing flag defaults to -1, which sendMessage treats like any value other than 1
            // and 2 and routes to SingleEmphasisListFragment.
            mFromFlag = data.getInt("data6", -1);
            grade = data.getString("data7");
            if (mEmphasisItem != null) {
                mId = mEmphasisItem.getId();
                mImgUrl = mEmphasisItem.getImgUrl();
                mSubjectId = mEmphasisItem.getSubjectId();
                mTextbook = mEmphasisItem.getTextbook();
                mPreReasonIds = mEmphasisItem.getReasonIds();
                // mPreCustomReason keeps its initial empty string when the item has no custom
                // reason, so isModifyReason can call equals on it without a null check.
                if (mEmphasisItem.getCustomReason() != null) {
                    mPreCustomReason = mEmphasisItem.getCustomReason();
                    mCustomReason = mPreCustomReason;
                }
                // Selected ids start equal to the previous ids, so isModifyReason stays false
                // until the reason dialog delivers a new choice through addReason.
                mSelectedReasonIds = mPreReasonIds;
                mListReason = mEmphasisItem.getListReasons();
                List<String> listPreKnowledge = mEmphasisItem.getListKnowledges();
                // Knowledge ids are copied only when the item has knowledge names; otherwise both
                // id strings stay empty and isModifyKnowledge compares two empty strings.
                if (listPreKnowledge != null && listPreKnowledge.size() > 0) {
                    mPreKnowledgeIds = mEmphasisItem.getKnowledgeIds();
                    mSelectedKnowledgeIds = mPreKnowledgeIds;
                    for (String str : listPreKnowledge) {
                        mListKnowledge.add(str);
                    }
                }
            }
        }

        // 显示视频微课和习题宽度
        mItemWidth = CommonUtils.getScreenWidth(getActivity()) - CommonUtils.dp2px(30.0F);

        mViewFragment = inflater.inflate(R.layout.kk_fragment_edit_emphasis, container, false);
        initView();
        // Publishes this instance's handler statically so selection screens and the reason dialog
        // can post results; onDestroyView sets it back to null so senders that check for null skip
        // a closed screen.
        mHandler = mUiHandler;
        return mViewFragment;
    }


    @Override
    public void onDestroyView() {
        // Stops voice playback and empties the three shared ToHighlightManager lists (pending
        // postils, selected exercises, selected videos) that restoreExercises and the add handlers
        // filled, so the next screen using the manager starts empty.
        ToHighlightManager.getInstance().releasePlayVoice();
        super.onDestroyView();
        mHandler = null;
        ToHighlightManager.getInstance().clearListAddEmphasis();
        ToHighlightManager.getInstance().clearSelectedExercises();
        ToHighlightManager.getInstance().clearSelectedVideoCourse();
    }

    // Finds every view and wires the click listeners, then restores earlier selections.
    // restoreExercises runs last because it reads the visibility of the knowledge and reason
    // sections to decide which dividers to show.
    private void initView() {
        TextView tvTitle = (TextView) mViewFragment.findViewById(R.id.kk_tv_title);
        tvTitle.setText("重点题");

        mIbBack = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_back);
        mIbBack.setOnClickListener(this);

        mBtOk = (Button) mViewFragment.findViewById(R.id.kk_ib_right);
        mBtOk.setVisibility(View.VISIBLE);
        mBtOk.setText(R.string.kk_confirm);
        CommonUtils.setRightBtTextColor(mBtOk);
        mBtOk.setOnClickListener(this);

        mRlParent = (RelativeLayout) mViewFragment.findViewById(R.id.kk_rl_parent);
        mIvPreview = (ImageView) mViewFragment.findViewById(R.id.kk_iv_preview);

        mRlAddPostil = (AddPostilRelativeLayout1) mViewFragment.findViewById(R.id.kk_rl_addpostil);
        setAddPostilGestureListener();

        // 显示添加知识点的列表布局
        mIbAddKnowledge = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_add_knowledge);
        mIbAddKnowledge.setOnClickListener(this);
        // 显示添加错因的列表布局
        mIbReason = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_reason);
        mIbReason.setOnClickListener(this);
        // 显示添加视频微课的列表布局
        mIbVideoCourse = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_video_course);
        mIbVideoCourse.setOnClickListener(this);
        // 显示添加习题的列表布局
        mIbExercises = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_exercises);
        mIbExercises.setOnClickListener(this);

        mLlDetailParent = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_detail_parent);

        mViewLine1 = mViewFragment.findViewById(R.id.kk_view_line1);

        mLlKnowledgeDetail = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_knowledge_detail);
        mTvKnowledgeDetail = (TextView) mViewFragment.findViewById(R.id.kk_tv_knowledge_detail);

        mLlReasonDetail = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_reason_detail);
        mTvReasonDetail = (TextView) mViewFragment.findViewById(R.id.kk_tv_reason_detail);

        mLlVideoDetail = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_video_detail);

        mViewLine2 = mViewFragment.findViewById(R.id.kk_view_line2);

        mLlVideos = (AddVideoCourseLinearLayout) mViewFragment.findViewById(R.id.kk_ll_video);

        mLlExercisesDetail = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_exercises_detail);

        mViewLine3 = mViewFragment.findViewById(R.id.kk_view_line3);

        mTvExercisesNum = (TextView) mViewFragment.findViewById(R.id.kk_tv_exercises_num);

        mLlExercises = (AddSingleExercisesLinearLayout) mViewFragment.findViewById(R.id.kk_ll_exercises);

        // 添加知识点到上面布局
        addPreKnowledge(mListKnowledge);
        // 添加错因到上面布局
        addPreReason(mListReason);
        // 添加习题到上面布局
        restoreExercises();
    }

    /**
     * 恢复视频微课和习题列表
     */
    private void restoreExercises() {
        // Only edit mode restores anything. Each restored id goes into both the mPre and the mCurr
        // list in the same order, so isModifyVideo and isModifyExercises compare equal until the
        // user adds or removes an item. The full objects also go into the manager's selected
        // lists, which sendMessage and listToJsonStr read later.
        if (mEmphasisItem != null) {
            // 视频微课
            List<ExercisesSubItem> listVideo = mEmphasisItem.getListVideos();
            if (listVideo != null && listVideo.size() > 0) {
                mLlDetailParent.setVisibility(View.VISIBLE);
                mViewLine1.setVisibility(View.VISIBLE);
                // Video is the first section after knowledge and reason, so its divider is needed
                // only if one of those two is visible.
                if (mLlKnowledgeDetail.getVisibility() == View.GONE && mLlReasonDetail.getVisibility() == View.GONE) {
                    mViewLine2.setVisibility(View.GONE);
                } else {
                    mViewLine2.setVisibility(View.VISIBLE);
                }
                mLlVideoDetail.setVisibility(View.VISIBLE);
                ExercisesSubItem subItem;
                String id;
                for (int i = 0; i < listVideo.size(); i++) {
                    subItem = listVideo.get(i);
                    id = String.valueOf(subItem.getId());
                    mLlVideos.addItem(subItem, mItemWidth);
                    mPreVideoIds.add(id);
                    mCurrVideoIds.add(id);
                }
                ToHighlightManager.getInstance().getListSelectedVideoCourse().addAll(listVideo);
            }

            // 习题
            List<ExercisesDetailItem> listExercises = mEmphasisItem.getListExercises();
            int sizeExercises = listExercises == null ? 0 : listExercises.size();
            if (sizeExercises > 0) {
                setExercisesNum(sizeExercises);
                mLlDetailParent.setVisibility(View.VISIBLE);
                mViewLine1.setVisibility(View.VISIBLE);
                if (mLlKnowledgeDetail.getVisibility() == View.GONE && mLlReasonDetail.getVisibility() == View.GONE &&
                        mLlVideoDetail.getVisibility() == View.GONE) {
                    mViewLine3.setVisibility(View.GONE);
                } else {
                    mViewLine3.setVisibility(View.VISIBLE);
                }
                mLlExercisesDetail.setVisibility(View.VISIBLE);
                String id;
                ExercisesDetailItem item;
                for (int j = 0; j < sizeExercises; j++) {
                    item = listExercises.get(j);
                    // Restored exercises are numbered from 1 in list order, so the first is shown
                    // as item 1.
                    mLlExercises.addItem(item, j + 1);
                    id = String.valueOf(item.getId());
                    mCurrExercisesIds.add(id);
                    mPreExercisesIds.add(id);
                }
                // Keeps the shared selection list consistent with the rows just added, so a
                // removal message can shrink it and setExercisesNum reports the right count.
                ToHighlightManager.getInstance().getListSelectedExercises().addAll(listExercises);
            }
        }
    }

    // Single taps on the postil overlay are handed to ToHighlightManager.postilClick together with
    // the hosting activity.
    private void setAddPostilGestureListener() {
        mRlAddPostil.setMyOnGestureListener(new AddPostilRelativeLayout1.MyOnGestureListener() {
            @Override
            public void onSingleTapConfirmed(View view) {
                ToHighlightManager.getInstance().postilClick(view, getActivity());
            }
        });
    }

    /**
     * onWindowFocusChanged只执行一次
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs only on the first gain of focus, because mRlParent's width is known only after
        // layout. The image box is that width by half the screen height. The placeholder bitmap is
        // sized and shown first so the area has a size while the real image loads: from its url in
        // edit mode, otherwise from the local crop path.
        super.onWindowFocusChanged(hasFocus);
        if (isFirstHasFocus && hasFocus) {
            isFirstHasFocus = false;
            mViewWidth = mRlParent.getWidth();
            mViewHeight = CommonUtils.getScreenHeight(getActivity()) / 2;
            Bitmap defaultBm = BitmapUtils.getBitmapByID(R.drawable.kk_homework_default_max);
            // The placeholder's own dimensions drive setViewSize, so the preview area takes the
            // placeholder's aspect ratio until the real bitmap replaces it.
            int[] size = new int[]{defaultBm.getWidth(), defaultBm.getHeight()};
            setViewSize(size);
            mIvPreview.setImageBitmap(defaultBm);

            if (mEmphasisItem != null) {
                getBitmapByUrl(mImgUrl);
            } else {
                getBitmapByLocalPath(mImgPath);
            }
        }
    }

    /**
     * 根据url去获取图片
     */
    private void getBitmapByUrl(String url) {
        // An empty url loads nothing and leaves the placeholder shown. The callback touches views
        // only when a bitmap arrived and the screen is not finishing.
        if (!TextUtils.isEmpty(url)) {
            ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (loadedImage != null && !isFinishing()) {
                        setBitmapToView(loadedImage);
                    }
                }
            });
        }
    }

    /**
     * 根据本地路径获取图片
     */
    private void getBitmapByLocalPath(String path) {
        // Decodes on the calling thread; a null result from the decoder ends in the failure toast
        // inside setBitmapToView.
        if (!TextUtils.isEmpty(path)) {
            Bitmap bm = BitmapUtils.decodeSampledBitmap(path);
            Logger.i("****" + path);
            setBitmapToView(bm);
        }
    }

    /**
     * 设置到图片布局
     */
    private void setBitmapToView(Bitmap bm) {
        // restorePostils must run after setViewSize, because the tags are placed using the
        // dstWidth and dstHeight computed there.
        if (bm == null) {
            CommonUtils.showToast(R.string.kk_loading_failed);
        } else {
            int[] size = new int[]{bm.getWidth(), bm.getHeight()};
            setViewSize(size);
            mIvPreview.setImageBitmap(bm);
            // 重点标签和恢复
            restorePostils();
        }

    }

    /**
     * 设置恢复之前的重点题标签
     */
    private void restorePostils() {
        // A new item redraws the postils still pending in the manager; an edited item redraws the
        // postils stored on it. Each tag is placed against the current display size and keeps its
        // left or right side.
        List<PostilItem> listPostil;
        if (mEmphasisItem == null) {
            listPostil = mToHighlightManager.getListAddEmphasis();
        } else {
            listPostil = mEmphasisItem.getPostilInfo();
        }


        if (listPostil != null && listPostil.size() > 0) {
            if (listPostil != null && listPostil.size() > 0) {
                PostilItem item;
                for (int i = 0; i < listPostil.size(); i++) {
                    item = listPostil.get(i);
                    ToHighlightManager.getInstance().addPostilTagByView(mRlAddPostil, item, dstWidth, dstHeight, false, item.isLeft());
                }
            }
        }
    }

    /**
     * 设置布局的实际宽高
     */
    private void setViewSize(int[] bmSize) {
        // Fits the bitmap inside the mViewWidth by mViewHeight box while keeping its aspect ratio,
        // then sizes mRlParent to the result. Example with a 1000x800 box: a 2000x1000 bitmap
        // first scales by min(0.5, 0.8) = 0.5 to 1000x500, and the second pass leaves it at
        // 1000x500 because min(1.0, 1.6) = 1.0; a 500x200 bitmap skips the first pass and scales
        // by min(2.0, 4.0) = 2.0 to 1000x400.
        double proportion;
        // This first pass only shrinks, using the smaller of the width and height ratios so
        // neither side overflows.
        if (bmSize[0] > mViewWidth || bmSize[1] > mViewHeight) {
            proportion = mViewWidth * 1.0 / bmSize[0];
            if (proportion > mViewHeight * 1.0 / bmSize[1]) {
                proportion = mViewHeight * 1.0 / bmSize[1];
            }
            dstWidth = (int) (bmSize[0] * proportion);
            dstHeight = (int) (bmSize[1] * proportion);
        } else {
            dstWidth = bmSize[0];
            dstHeight = bmSize[1];
        }

        // The second pass always applies the limiting ratio, so it also enlarges a small image
        // until one side touches the box edge. The int casts truncate, so results may be a pixel
        // short.
        proportion = mViewWidth * 1.0 / dstWidth;
        if (proportion > mViewHeight * 1.0 / dstHeight) {
            proportion = mViewHeight * 1.0 / dstHeight;
        }
        dstWidth = (int) (dstWidth * proportion);
        dstHeight = (int) (dstHeight * proportion);
        // Writes the fitted size straight into the existing layout params of mRlParent; postils
        // are later placed against these same dstWidth and dstHeight values.
        mRlParent.getLayoutParams().width = dstWidth;
        mRlParent.getLayoutParams().height = dstHeight;
    }

    /**
     * 显示选择原因的dialog
     */
    private void showSelectReasonDialog() {
        // The reason list in PersonalManager is fetched only when it is still empty, and the
        // dialog is shown once the fetch succeeds with at least one reason. The dialog gets the
        // current names, ids and custom text so it can preselect them. A chosen reason list
        // reaches addReason as message code 2 on mHandler.
        if (PersonalManager.getInstance().getListWrongWhys().size() == 0) {
            PersonalManager.getInstance().getWrongWhys(this, new HttpControl.JsonResponseListener() {
                @Override
                public void onResult(int statusCode, JSONObject jsonObject) {
                    if (statusCode == 0 && PersonalManager.getInstance().getListWrongWhys().size() > 0) {
                        SelectReasonDialog dialog = new SelectReasonDialog(getActivity(), mListReason, mSelectedReasonIds, mCustomReason);
                        dialog.show();
                    } else {
                        CommonUtils.showToast(R.string.kk_loading_failed);
                    }
                }
            });
        } else {
            SelectReasonDialog dialog = new SelectReasonDialog(getActivity(), mListReason, mSelectedReasonIds, mCustomReason);
            dialog.show();
        }

    }

    /**
     * 新增时发送信息到ShowToHighlightFragment和SelectEmphasisFragment，
     * 编辑时发送到来源列表页面
     */
    private void sendMessage() {
        // New items are built from the mId and mImgUrl returned by uploadImgPart, the rectangle of
        // mPostilItem and the current selections. The manager lists are copied into new ArrayLists
        // so clearing them in onDestroyView cannot empty the item. The same item is sent as code 1
        // to ShowToHighlightFragment and as code 3 to SelectEmphasisFragment, each in its own
        // Message, since one Message instance cannot be queued twice.
        if (mEmphasisItem == null) {
            EmphasisItem item = new EmphasisItem();
            item.setId(mId);
            item.setImgUrl(mImgUrl);
            // For a new item, mPostilItem from argument data1 must be present, since its corners
            // are read here and in uploadImgPart.
            item.setX(mPostilItem.getX());
            item.setY(mPostilItem.getY());
            item.setEndx(mPostilItem.getEndx());
            item.setEndy(mPostilItem.getEndy());

            // 写入知识点数据
            item.setKnowledgeIds(mSelectedKnowledgeIds.toString());
            item.setListKnowledges(mListKnowledge);

            // 写入错因数据
            item.setReasonIds(mSelectedReasonIds);
            item.setListReasons(mListReason);
            // 写入用户自定义的错因数据
            item.setCustomReason(mCustomReason);

            // 写入标注信息列表到重点题
            item.setPostilInfo(new ArrayList<>(ToHighlightManager.getInstance().getListAddEmphasis()));

            item.setSubjectId(mSubjectId);
            item.setTextbook(mTextbook);

            // 视频微课
            if (ToHighlightManager.getInstance().getListSelectedVideoCourse().size() > 0) {
                item.setListVideos(new ArrayList<>(ToHighlightManager.getInstance().getListSelectedVideoCourse()));
            }
            // 习题
            if (ToHighlightManager.getInstance().getListSelectedExercises().size() > 0) {
                item.setListExercises(new ArrayList<>(ToHighlightManager.getInstance().getListSelectedExercises()));
            }

            // 添加到“显示重点题”页面列表中
            if (ShowToHighlightFragment.mHandler != null) {
                Message msg = new Message();
                msg.obj = item;
                msg.what = 1;
                ShowToHighlightFragment.mHandler.sendMessage(msg);
            }

            // 添加到“选择标注界面”列表中
            if (SelectEmphasisFragment.mHandler != null) {
                Message msg = new Message();
                msg.obj = item;
                msg.what = 3;
                SelectEmphasisFragment.mHandler.sendMessage(msg);
            }

        } else {

            // 修改重点题数据
            Message msg = new Message();
            msg.what = 2;


            // 修改知识点数据
            if (isModifyKnowledge()) {
                mEmphasisItem.setKnowledgeIds(mSelectedKnowledgeIds.toString());
                mEmphasisItem.setListKnowledges(mListKnowledge);
            }

            // 修改错因数据
            if (isModifyReason()) {
                mEmphasisItem.setReasonIds(mSelectedReasonIds);
                mEmphasisItem.setListReasons(mListReason);
                // 修改用户自定义的错因数据
                mEmphasisItem.setCustomReason(mCustomReason);
            }

            // 修改视频微课数据
            if (isModifyVideo()) {
                if (ToHighlightManager.getInstance().getListSelectedVideoCourse().size() > 0) {
                    mEmphasisItem.setListVideos(new ArrayList<>(ToHighlightManager.getInstance().getListSelectedVideoCourse()));
                } else {
                    mEmphasisItem.setListVideos(null);
                }
            }

            // 修改习题数据
            if (isModifyExercises()) {
                if (ToHighlightManager.getInstance().getListSelectedExercises().size() > 0) {
                    mEmphasisItem.setListExercises(new ArrayList<>(ToHighlightManager.getInstance().getListSelectedExercises()));
                } else {
                    mEmphasisItem.setListExercises(null);
                }
            }

            msg.obj = mEmphasisItem;

            // 重点题列表，编辑完成后回到对应列表
            if (mFromFlag == 1) {
                if (EmphasisListFragment.mHandler != null) {
                    EmphasisListFragment.mHandler.sendMessage(msg);
                }
                // 加入学情报告中返回
            } else if (mFromFlag == 2) {
                if (AddReportFragment.mHandler != null) {
                    AddReportFragment.mHandler.sendMessage(msg);
                }

                // 单个重点题列表中返回
            } else {
                if (SingleEmphasisListFragment.mHandler != null) {
                    SingleEmphasisListFragment.mHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * 上传图片的一个部分
     */
    private void uploadImgPart() {
        // First step for a new item. It posts the page id, the rectangle corners x0, y0, x1, y1
        // and the crop file at mImgPath as a JPEG. On errorCode 0 it stores the returned id and
        // url, sets mAction to 1 so a later retry skips this step, and chains the detail uploads
        // without reopening the loading indicator. A missing errorCode reads as -1 and counts as
        // failure; every failure closes the loading indicator and shows a toast.
        try {
            CommonUtils.showLoading(getActivity());
            RequestParams params = new RequestParams();
            params.put("parentImgId", mPageId);

            params.put("x0", Float.valueOf(mPostilItem.getX()));
            params.put("y0", Float.valueOf(mPostilItem.getY()));
            params.put("x1", Float.valueOf(mPostilItem.getEndx()));
            params.put("y1", Float.valueOf(mPostilItem.getEndy()));
            params.put("img", new File(mImgPath), "image/jpeg");
            int tid = PersonalManager.getInstance().getUserInfo().getId();
            String url = String.format("https://homework.example/kkServer20/homework/teacher/%s/key/image/part/0", tid);
            HttpControl.getInstance().requestJson(url, params, new HttpControl.JsonResponseListener() {
                @Override
                public void onResult(int statusCode, JSONObject jsonObject) {
                    if (!isFinishing()) {
                        if (jsonObject != null) {
                            if (jsonObject.optInt("errorCode", -1) == 0) {
                                // Once the image part exists on the server, okClick goes straight
                                // to uploadAllKnowledge on later attempts and reuses mId.
                                mAction = 1;
                                JSONObject contentJo = jsonObject.optJSONObject("content");
                                mId = contentJo.optInt("id");
                                mImgUrl = contentJo.optString("url");
                                uploadAllKnowledge(false);
                            } else {
                                CommonUtils.showToast(R.string.kk_emphasis_commit_failed);
                                CommonUtils.closeLoading();
                            }
                        } else {
                            CommonUtils.showToast(R.string.kk_emphasis_commit_failed);
                            CommonUtils.closeLoading();
                        }
                    }

                }
            });
        } catch (Exception e) {
            CommonUtils.showToast(R.string.kk_emphasis_commit_failed);
            CommonUtils.closeLoading();
            Logger.d("uploadImgPart Exception:" + e.getMessage());
        }
    }

    /**
     * 上传知识点数据
     */
    private void uploadKeynotes(int id) {
        // Sends the comma-joined knowledge ids with PUT for part id and reports slot 0 to
        // uploadResult. Thrown exceptions also count as failure. Once the screen is finishing, the
        // callback does nothing.
        try {
            RequestParams params = new RequestParams();
            params.put("keynotes", mSelectedKnowledgeIds);
            int tid = PersonalManager.getInstance().getUserInfo().getId();
            String url = String.format("https://homework.example/kkServer20/homework/teacher/%s/key/image/part/keynotes/%s", tid, id);
            HttpControl.getInstance().requestJson(HttpControl.Method.PUT, url, params, new HttpControl.JsonResponseListener() {
                @Override
                public void onResult(int statusCode, JSONObject jsonObject) {
                    if (!isFinishing()) {
                        if (jsonObject != null) {
                            if (jsonObject.optInt("errorCode", -1) == 0) {
                                uploadResult(true, 0);
                            } else {
                                uploadResult(false, 0);
                            }
                        } else {
                            uploadResult(false, 0);
                        }
                    }
                }
            });

        } catch (Exception e) {
            Logger.d("uploadKeynotes Exception:" + e.getMessage());
            uploadResult(false, 0);
        }
    }

    /**
     * 上传错因数据
     */
    private void uploadWrongwhy(int id) {
        // Sends the reason ids and the custom reason text with PUT and reports slot 1. Both
        // new-item branches of okClick leave slot 1 pending after the reset, so this request runs
        // for every new item.
        try {
            RequestParams params = new RequestParams();
            params.put("wrongwhys", mSelectedReasonIds);
            params.put("comment", mCustomReason);
            int tid = PersonalManager.getInstance().getUserInfo().getId();
            String url = String.format("https://homework.example/kkServer20/homework/teacher/%s/key/image/part/wrongwhy/%s", tid, id);
            HttpControl.getInstance().requestJson(HttpControl.Method.PUT, url, params, new HttpControl.JsonResponseListener() {
                @Override
                public void onResult(int statusCode, JSONObject jsonObject) {
                    if (!isFinishing()) {
                        if (jsonObject != null) {
                            if (jsonObject.optInt("errorCode", -1) == 0) {
                                uploadResult(true, 1);
                            } else {
                                uploadResult(false, 1);
                            }
                        } else {
                            uploadResult(false, 1);
                        }
                    }
                }
            });
        } catch (Exception e) {
            Logger.d("uploadWrongwhy Exception:" + e.getMessage());
            uploadResult(false, 1);
        }
    }

    /**
     * 上传添加的视频微课id
     */
    private void uploadVideo(int id) {
        // Posts the part id and the comma-joined ids from getVideoIds and reports slot 2. In edit
        // mode with every video removed, lessonIds is sent as an empty string.
        try {
            RequestParams params = new RequestParams();
            params.put("keyId", id);
            params.put("lessonIds", getVideoIds());
            int tid = PersonalManager.getInstance().getUserInfo().getId();

            String url = String.format("https://homework.example/kkServer20/homework/teacher/%s/lessonsMap", tid);
            HttpControl.getInstance().requestJson(url, params, new HttpControl.JsonResponseListener() {
                @Override
                public void onResult(int statusCode, JSONObject jsonObject) {
                    if (!isFinishing()) {
                        if (jsonObject != null) {
                            if (jsonObject.optInt("errorCode", -1) == 0) {
                                uploadResult(true, 2);
                            } else {
                                uploadResult(false, 2);
                            }
                        } else {
                            uploadResult(false, 2);
                        }
                    }
                }
            });
        } catch (Exception e) {
            Logger.d("uploadVideo Exception:" + e.getMessage());
            uploadResult(false, 2);
        }
    }

    /**
     * 上传添加的习题id
     */
    private void uploadExercises(int id) {
        // Posts the part id and the JSON array from listToJsonStr and reports slot 3.
        try {
            RequestParams params = new RequestParams();
            params.put("keyId", id);
            params.put("lqm", listToJsonStr());
            int tid = PersonalManager.getInstance().getUserInfo().getId();
            String url = String.format("https://homework.example/kkServer20/homework/teacher/%s/questionsMap", tid);
            HttpControl.getInstance().requestJson(url, params, new HttpControl.JsonResponseListener() {
                @Override
                public void onResult(int statusCode, JSONObject jsonObject) {
                    if (!isFinishing()) {
                        if (jsonObject != null) {
                            if (jsonObject.optInt("errorCode", -1) == 0) {
                                uploadResult(true, 3);
                            } else {
                                uploadResult(false, 3);
                            }
                        } else {
                            uploadResult(false, 3);
                        }
                    }
                }
            });
        } catch (Exception e) {
            Logger.d("uploadExercises Exception:" + e.getMessage());
            uploadResult(false, 3);
        }
    }

    /**
     * 显示添加知识点dialog
     */
    private void showAddKnowledgeDialog() {
        // Shown when the user's organisation id is 0 and knowledge points or reasons are missing;
        // it has only a confirm button.
        MyAlertDialog dialog = new MyAlertDialog(getActivity());
        dialog.setMessage("请添加知识点或错因");
        dialog.hideCancelButton();
        dialog.setLeftButtonText(CommonUtils.getString(R.string.kk_confirm));
        dialog.setLeftButtonTextColor(CommonUtils.getColor(R.color.kk_main_tab_checked));
        dialog.show();
    }


    // Starts every request whose slot is still -1; slots already at 1 were unchanged or not
    // needed. The requests go out back to back without waiting for each other, so they may
    // complete in any order, and uploadResult collects the outcomes. The callers in okClick always
    // leave at least one slot pending, so some result always arrives.
    private void uploadAllKnowledge(boolean showLoading) {
        if (showLoading) {
            CommonUtils.showLoading(getActivity());
        }
        if (mRequestFlags[0] == -1) {
            uploadKeynotes(mId);
        }
        if (mRequestFlags[1] == -1) {
            uploadWrongwhy(mId);
        }
        if (mRequestFlags[2] == -1) {
            uploadVideo(mId);
        }
        if (mRequestFlags[3] == -1) {
            uploadExercises(mId);
        }
    }

    // Records one outcome as 1 for success or 2 for failure and acts only when no slot is still
    // -1. Example: with {1,-1,1,1}, a successful reason upload gives all 1s, so the item is sent
    // and the screen closes; a failed one gives {1,2,1,1}, so only the failure toast shows and the
    // screen stays open for another try.
    private void uploadResult(boolean isSucc, int index) {
        mRequestFlags[index] = isSucc ? 1 : 2;
        if (mRequestFlags[0] == 1 && mRequestFlags[1] == 1 && mRequestFlags[2] == 1 && mRequestFlags[3] == 1) {
            CommonUtils.closeLoading();
            sendMessage();
            if (mEmphasisItem == null) {
                CommonUtils.showToast(R.string.kk_homework_commit_succ);
                List<BaseActivity> listActivitys = BaseActivity.mListActivitys;
                // A new item also closes the activity second from the top of
                // BaseActivity.mListActivitys, so the user lands two screens back.
                listActivitys.get(listActivitys.size() - 2).finish();
                getActivity().finish();
            } else {
                CommonUtils.showToast(R.string.kk_emphasis_update_succ);
                getActivity().finish();
            }
        } else if (mRequestFlags[0] >= 1 && mRequestFlags[1] >= 1 && mRequestFlags[2] >= 1 && mRequestFlags[3] >= 1) {
            CommonUtils.closeLoading();
            if (mEmphasisItem == null) {
                CommonUtils.showToast(R.string.kk_emphasis_commit_failed);
            } else {
                CommonUtils.showToast(R.string.kk_emphasis_update_failed);
            }
        }
    }

    // Marks all four uploads as pending again, so slots that failed last time are retried on the
    // next confirm.
    private void resetRequestFlag() {
        for (int i = 0; i < mRequestFlags.length; i++) {
            mRequestFlags[i] = -1;
        }

    }

    /**
     * ok click 控制执行步骤
     * 控制执行步骤。
     * 其中0执行uploadKeynotes，1执行uploadWrongwhy，,2执行uploadVideo,3执行uploadExercises
     * 未添加或未修改的项目跳过不需要执行。
     */
    private void okClick() {
        // New item: with a nonzero organisation id, knowledge points and reasons are optional and
        // empty sections skip their upload; with an id of 0, both must be chosen or a prompt
        // appears. mAction 0 uploads the image part first; 1 means that step already succeeded, so
        // only the detail requests repeat. Edit mode uploads only changed sections and simply
        // closes when nothing changed.
        if (mEmphasisItem == null) {
            int orgId = PersonalManager.getInstance().getUserInfo().getOgnId();
            if (orgId != 0) {
                if (CommonUtils.isNetworkAvailable()) {
                    resetRequestFlag();
                    // 如果没有添加知识点，则不需要执行此步骤
                    if (mSelectedKnowledgeIds == "") {
                        mRequestFlags[0] = 1;
                    }
                    // 如果没有添加视频微课，则不需要执行此步骤
                    if (mCurrVideoIds.size() == 0) {
                        mRequestFlags[2] = 1;
                    }
                    // 如果没有添加习题，则不需要执行此步骤
                    if (mCurrExercisesIds.size() == 0) {
                        mRequestFlags[3] = 1;
                    }
                    if (mAction == 0) {
                        uploadImgPart();
                    } else {
                        uploadAllKnowledge(true);
                    }
                } else {
                    CommonUtils.showToast(R.string.kk_net_error);
                }

            } else {
                if (!TextUtils.isEmpty(mSelectedKnowledgeIds) && !TextUtils.isEmpty(mSelectedReasonIds)) {
                    if (CommonUtils.isNetworkAvailable()) {
                        resetRequestFlag();
                        // 如果没有添加视频微课，则不需要执行此步骤
                        if (mCurrVideoIds.size() == 0) {
                            mRequestFlags[2] = 1;
                        }
                        // 如果没有添加习题，则不需要执行此步骤
                        if (mCurrExercisesIds.size() == 0) {
                            mRequestFlags[3] = 1;
                        }
                        if (mAction == 0) {
                            uploadImgPart();
                        } else {
                            uploadAllKnowledge(true);
                        }
                    } else {
                        CommonUtils.showToast(R.string.kk_net_error);
                    }
                } else {
                    showAddKnowledgeDialog();
                }
            }
        } else {
            if (isModify()) {
                // In edit mode -1 means the section changed and must be sent, and 1 means it is
                // unchanged and is skipped.
                mRequestFlags[0] = isModifyKnowledge() ? -1 : 1;
                mRequestFlags[1] = isModifyReason() ? -1 : 1;
                mRequestFlags[2] = isModifyVideo() ? -1 : 1;
                mRequestFlags[3] = isModifyExercises() ? -1 : 1;
                if (CommonUtils.isNetworkAvailable()) {
                    uploadAllKnowledge(true);
                } else {
                    CommonUtils.showToast(R.string.kk_net_error);
                }
            } else {
                getActivity().finish();
            }
        }
    }

    /**
     * 显示保存重点题dialog
     */
    private void showSaveEmphasisDialog() {
        // The listener registered as positive closes the screen without uploading; the one
        // registered as negative dismisses the dialog and runs okClick, which may stay on screen
        // if validation or the network fails.
        MyAlertDialog dialog = new MyAlertDialog(getContext());
        dialog.setMessage("是否保存该重点题？");
        dialog.setLeftButtonText(CommonUtils.getString(R.string.kk_no_save));
        dialog.setRightButtonText(CommonUtils.getString(R.string.kk_save));
        dialog.setPositiveButtonOnClickListener(new BaseDialog.OnClickListener() {
            @Override
            public void onClick(BaseDialog dialog) {
                dialog.dismiss();
                getActivity().finish();
            }
        });
        dialog.setNegativeButtonOnClickListener(new BaseDialog.OnClickListener() {
            @Override
            public void onClick(BaseDialog dialog) {
                dialog.dismiss();
                okClick();
            }
        });
        dialog.show();
    }

    /**
     * 判断是否进行过修改的操作
     */
    private boolean isModify() {
        // True as soon as any one of the four sections differs from the state captured in
        // onCreateView and restoreExercises.
        return isModifyKnowledge() || isModifyReason() || isModifyVideo() || isModifyExercises();
    }

    /**
     * 知识点是否有修改
     */
    private boolean isModifyKnowledge() {
        // Compares the joined id strings, so the same ids in a different order count as a change.
        // For a new item the previous value is empty, so any selection counts as a change.
        return mSelectedKnowledgeIds != null && !mSelectedKnowledgeIds.equals(mPreKnowledgeIds);
    }

    /**
     * 错因是否有修改
     */
    private boolean isModifyReason() {
        // Reasons count as changed when the selected ids differ, or otherwise when the custom text
        // differs. If mSelectedReasonIds is null, only the custom text is compared.
        if (mSelectedReasonIds != null && !mSelectedReasonIds.equals(mPreReasonIds)) {
            return true;
        } else if (!mPreCustomReason.equals(mCustomReason)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 视频微课是否有修改
     */
    private boolean isModifyVideo() {
        // Compares the id lists position by position. With previous [5,7]: current [5,7] gives
        // false, [7,5] gives true because order matters, [5] gives true because the sizes differ,
        // and both lists empty gives false.
        if (mPreVideoIds.size() == 0 && mCurrVideoIds.size() == 0) {
            return false;
        } else if (mPreVideoIds.size() > 0 && mCurrVideoIds.size() > 0 && mPreVideoIds.size() == mCurrVideoIds.size()) {
            boolean flag = false;
            for (int i = 0; i < mPreVideoIds.size(); i++) {
                if (!mPreVideoIds.get(i).equals(mCurrVideoIds.get(i))) {
                    flag = true;
                    break;
                }
            }
            return flag;
        } else {
            return true;
        }
    }

    /**
     * 习题是否有修改
     */
    private boolean isModifyExercises() {
        // Same position-by-position comparison as isModifyVideo, applied to the exercise ids.
        if (mPreExercisesIds.size() == 0 && mCurrExercisesIds.size() == 0) {
            return false;
        } else if (mPreExercisesIds.size() > 0 && mCurrExercisesIds.size() > 0 && mPreExercisesIds.size() == mCurrExercisesIds.size()) {
            boolean flag = false;
            for (int i = 0; i < mPreExercisesIds.size(); i++) {
                if (!mPreExercisesIds.get(i).equals(mCurrExercisesIds.get(i))) {
                    flag = true;
                    break;
                }
            }
            return flag;
        } else {
            return true;
        }
    }

    /**
     * 点击返回
     */
    private void back() {
        // A new item always asks whether to save; an edited item asks only when something changed
        // and otherwise closes directly.
        if (mEmphasisItem == null) {
            showSaveEmphasisDialog();
        } else {
            if (isModify()) {
                showSaveEmphasisDialog();
            } else {
                getActivity().finish();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key event, whatever its keyCode, is routed to the same back handling as the
        // on-screen back button.
        back();
        return false;
    }

    @Override
    public void onClick(View v) {
        // Dispatches by comparing the clicked view with the stored buttons.
        if (v == mIbBack)

        {
            back();
        } else if (v == mBtOk)

        {
            okClick();
        } else if (v == mIbAddKnowledge)

        {
            // The knowledge picker preselects the current selection, falling back to the earlier
            // ids when nothing is selected now.
            String knowledgeIds = mSelectedKnowledgeIds;
            if (TextUtils.isEmpty(knowledgeIds)) {
                knowledgeIds = mPreKnowledgeIds;
            }

            ActivityControl.getInstance().startSelectKnowledgeActivity(getActivity(), mSubjectId, mListKnowledge, knowledgeIds, mTextbook, -1);
        } else if (v == mIbReason)

        {
            showSelectReasonDialog();
        } else if (v == mIbVideoCourse)

        {
            ActivityControl.getInstance().startSelectVideoCourseActivity(getActivity(), 1, grade, mTextbook);
        } else if (v == mIbExercises)

        {
            ActivityControl.getInstance().startSelectExercisesActivity(getActivity(), grade);
        }

    }

    /**
     * 把习题集合转换成json字符串
     */
    private String listToJsonStr() {
        // Builds the array from the manager's selected exercises, not from mCurrExercisesIds; each
        // element holds the item's lesson id under lesson and its own id under question. jsonStr
        // is assigned only after the loop, so a JSON exception returns an empty string rather than
        // a partial array.
        String jsonStr = "";
        try {
            List<ExercisesDetailItem> list = ToHighlightManager.getInstance().getListSelectedExercises();
            JSONArray jsonArray = new JSONArray();
            ExercisesDetailItem item;
            JSONObject jsonObject;
            for (int i = 0; i < list.size(); i++) {
                item = list.get(i);
                jsonObject = new JSONObject();
                jsonObject.put("lesson", item.getLessonId());
                jsonObject.put("question", item.getId());
                jsonArray.put(jsonObject);
            }
            jsonStr = jsonArray.toString();
        } catch (Exception e) {
            Logger.e("Exception listToJsonStr :" + e.getLocalizedMessage());
        }

        return jsonStr;
    }

    /**
     * 把添加的视频微课id集合转换为字符串
     */
    private String getVideoIds() {
        // Joins mCurrVideoIds with commas and drops the trailing one, e.g. ["12","15"] becomes
        // "12,15"; an empty list returns an empty string.
        StringBuffer ids = new StringBuffer();
        if (mCurrVideoIds.size() > 0) {
            for (int i = 0; i < mCurrVideoIds.size(); i++) {
                ids.append(mCurrVideoIds.get(i) + ",");
            }
            ids.deleteCharAt(ids.length() - 1);
        }
        return ids.toString();
    }

    /**
     * 往知识点布局中添加View
     */
    private void addPreKnowledge(ArrayList<String> list) {
        if (list != null && list.size() > 0) {
            StringBuffer sb = new StringBuffer();
            String str;
            for (int i = 0; i < list.size(); i++) {
                sb.append("#");
                str = list.get(i) + "　";
                sb.append(str);
            }
            mLlDetailParent.setVisibility(View.VISIBLE);
            mLlKnowledgeDetail.setVisibility(View.VISIBLE);
            mViewLine1.setVisibility(View.VISIBLE);
            mTvKnowledgeDetail.setText(sb);
        }
    }

    /**
     * 往知识点布局中添加View
     */
    private void addKnowledge(ArrayList<KnowledgeItem> list) {
        // The picker's list holds the chosen knowledge items followed by one extra entry whose
        // text is the textbook, so the loop stops before the last entry. Example: [k(id 4), k(id
        // 9), tb] gives ids "4,9", two names and mTextbook set to tb's text. With only the
        // textbook entry, the names are cleared but mSelectedKnowledgeIds keeps its old value.
        if (list != null && list.size() > 0) {
            mListKnowledge.clear();
            StringBuffer sbIds = new StringBuffer();
            StringBuffer sb = new StringBuffer();
            KnowledgeItem item;
            for (int i = 0; i < list.size() - 1; i++) {
                item = list.get(i);
                sb.append("#");
                sb.append(item.getText() + "　");
                mListKnowledge.add(item.getText());
                sbIds.append(item.getId() + ",");
            }
            mTextbook = list.get(list.size() - 1).getText();
            // Strips the trailing comma; a single id such as "4," is length 2, so it passes the
            // check.
            if (sbIds.length() > 1) {
                sbIds.deleteCharAt(sbIds.length() - 1);
                mSelectedKnowledgeIds = sbIds.toString();
            }

            mLlDetailParent.setVisibility(View.VISIBLE);
            mLlKnowledgeDetail.setVisibility(View.VISIBLE);
            mViewLine1.setVisibility(View.VISIBLE);
            mTvKnowledgeDetail.setText(sb);

            // Dividers under sections already shown are turned back on, because knowledge now sits
            // above them.
            if (mLlVideoDetail.getVisibility() == View.VISIBLE) {
                mViewLine2.setVisibility(View.VISIBLE);
            }

            if (mLlExercisesDetail.getVisibility() == View.VISIBLE) {
                mViewLine3.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 往错因布局中添加View
     */
    private void addPreReason(ArrayList<String> list) {
        // Joins the restored reason names with full-width spaces and appends the custom reason;
        // with no names but custom text, the custom text is shown alone.
        if (list != null && list.size() > 0) {
            StringBuffer sb = new StringBuffer();
            String str;
            for (int i = 0; i < list.size(); i++) {
                str = list.get(i);
                sb.append(str + "　");
            }

            //用户自定义的错因
            if (!TextUtils.isEmpty(mCustomReason)) {
                sb.append(mCustomReason);
            }
            mLlDetailParent.setVisibility(View.VISIBLE);
            mLlReasonDetail.setVisibility(View.VISIBLE);
            mViewLine1.setVisibility(View.VISIBLE);
            mTvReasonDetail.setText(sb);
        } else if (!TextUtils.isEmpty(mCustomReason)) {
            mLlDetailParent.setVisibility(View.VISIBLE);
            mLlReasonDetail.setVisibility(View.VISIBLE);
            mViewLine1.setVisibility(View.VISIBLE);
            mTvReasonDetail.setText(mCustomReason);
        }
    }

    /**
     * 往错因布局中添加View
     */
    private void addReason(ArrayList<String> list) {
        if (list != null && list.size() > 0) {
            StringBuffer sb = new StringBuffer();
            String str;
            if (list.size() > 1) {
                mListReason = list;
                for (int i = 0; i < list.size() - 2; i++) {
                    str = list.get(i);
                    sb.append(str + "　");
                }
                mSelectedReasonIds = list.get(list.size() - 2);
                mListReason.remove(list.size() - 2);
            }
            // Read after the id entry was removed, so size - 1 now points at the custom text.
            mCustomReason = list.get(list.size() - 1);
            if (!TextUtils.isEmpty(mCustomReason)) {
                sb.append(mCustomReason);
            }
            mListReason.remove(list.size() - 1);
            mLlDetailParent.setVisibility(View.VISIBLE);
            mLlReasonDetail.setVisibility(View.VISIBLE);
            mViewLine1.setVisibility(View.VISIBLE);
            mTvReasonDetail.setText(sb);

            if (mLlVideoDetail.getVisibility() == View.VISIBLE) {
                mViewLine2.setVisibility(View.VISIBLE);
            }

            if (mLlExercisesDetail.getVisibility() == View.VISIBLE) {
                mViewLine3.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 设置已选习题数目
     */
    private void setExercisesNum(int num) {
        // e.g. 3 becomes "(已选3题)".
        mTvExercisesNum.setText("(已选" + num + "题)");
    }

    /**
     * 删除习题
     *
     * @param id 习题id
     */
    private void removeExercises(String id) {
        // The count comes from the manager's selected list as it stands when the message is
        // handled. At zero the exercises section and its divider hide, and the whole panel hides
        // when no other section is visible. The row is found by its tag, which is the exercise id.
        int size = ToHighlightManager.getInstance().getListSelectedExercises().size();
        setExercisesNum(size);
        mLlExercises.removeViewByTag(id);
        if (size == 0) {
            mLlExercisesDetail.setVisibility(View.GONE);
            mViewLine3.setVisibility(View.GONE);
            if (mLlKnowledgeDetail.getVisibility() == View.GONE && mLlReasonDetail.getVisibility() == View.GONE &&
                    mLlVideoDetail.getVisibility() == View.GONE) {
                mLlDetailParent.setVisibility(View.GONE);
            }
        }
        // remove(Object) deletes the first id equal to this string, not an index, so one duplicate
        // entry at most is dropped per message.
        mCurrExercisesIds.remove(id);
    }

    /**
     * 添加习题
     *
     * @param item 习题对象
     */
    private void addExercises(ExercisesDetailItem item) {
        // The manager list size is passed as the row number, and the same size drives the count
        // label.
        if (item != null) {
            int size = ToHighlightManager.getInstance().getListSelectedExercises().size();
            setExercisesNum(size);
            mLlDetailParent.setVisibility(View.VISIBLE);
            mViewLine1.setVisibility(View.VISIBLE);
            if (mLlKnowledgeDetail.getVisibility() == View.GONE && mLlReasonDetail.getVisibility() == View.GONE &&
                    mLlVideoDetail.getVisibility() == View.GONE) {
                mViewLine3.setVisibility(View.GONE);
            } else {
                mViewLine3.setVisibility(View.VISIBLE);
            }

            mLlExercisesDetail.setVisibility(View.VISIBLE);
            mLlExercises.addItem(item, size);
            mCurrExercisesIds.add(String.valueOf(item.getId()));
        }
    }

    /**
     * 删除视频微课
     *
     * @param id 视频微课id
     */
    private void removeVideoCourse(String id) {
        // Mirrors removeVideoCourse logic for exercises: the section and divider hide when the
        // manager's video list is empty, and the panel hides when knowledge, reason and exercises
        // are hidden too.
        int size = ToHighlightManager.getInstance().getListSelectedVideoCourse().size();
        mLlVideos.removeViewByTag(id);
        if (size == 0) {
            mLlVideoDetail.setVisibility(View.GONE);
            mViewLine2.setVisibility(View.GONE);
            if (mLlKnowledgeDetail.getVisibility() == View.GONE && mLlReasonDetail.getVisibility() == View.GONE &&
                    mLlExercisesDetail.getVisibility() == View.GONE) {
                mLlDetailParent.setVisibility(View.GONE);
            }
        }
        mCurrVideoIds.remove(id);
    }

    /**
     * 添加视频微课
     *
     * @param item 视频微课对象
     */
    private void addVideoCourse(ExercisesSubItem item) {
        // Shows the panel and the video section, sets the video divider from the knowledge and
        // reason sections, and re-enables the exercises divider because video now sits above it.
        if (item != null) {
            mLlDetailParent.setVisibility(View.VISIBLE);
            mViewLine1.setVisibility(View.VISIBLE);

            if (mLlKnowledgeDetail.getVisibility() == View.GONE && mLlReasonDetail.getVisibility() == View.GONE) {
                mViewLine2.setVisibility(View.GONE);
            } else {
                mViewLine2.setVisibility(View.VISIBLE);
            }

            if (mLlExercisesDetail.getVisibility() == View.VISIBLE) {
                mViewLine3.setVisibility(View.VISIBLE);
            }

            mLlVideoDetail.setVisibility(View.VISIBLE);
            // 显示视频微课和习题宽度
            mLlVideos.addItem(item, mItemWidth);
            mCurrVideoIds.add(String.valueOf(item.getId()));
        }
    }

    // Receives results from the selection screens: 1 a knowledge list, 2 a reason list, 3 an
    // exercise to add, 4 an exercise id to remove, 5 a video to add, 6 a video id to remove.
    // Unknown codes are ignored. The Handler binds to the looper of the thread that constructs the
    // fragment, and the handlers touch views.
    private Handler mUiHandler = new Handler() {
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    addKnowledge((ArrayList<KnowledgeItem>) msg.obj);
                    break;

                case 2:
                    addReason((ArrayList<String>) msg.obj);
                    break;

                case 3:
                    addExercises((ExercisesDetailItem) msg.obj);
                    break;

                case 4:
                    String id = msg.obj.toString();
                    removeExercises(id);
                    break;

                case 5:
                    addVideoCourse((ExercisesSubItem) msg.obj);
                    break;

                case 6:
                    removeVideoCourse(msg.obj.toString());
                    break;
            }
        }
    };

}
