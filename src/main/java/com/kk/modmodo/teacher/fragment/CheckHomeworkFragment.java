/*
 * Runs the screen where a teacher reviews one homework order page by page, places marks on each
 * page image, and submits a letter grade. onCreateView takes the HomeworkItem from the arguments
 * and builds one view stack per page. The first window focus measures the pager, installs the
 * adapter and requests the order detail. The reply is parsed into PageItems whose images load
 * asynchronously, are scaled to fit the pager, and then get their stored marks redrawn from
 * fractional coordinates. Edits go to the server first and, on success, update both the on-screen
 * mark layer and the page's in-memory postil list. Other screens reach this fragment through the
 * static mHandler, and mPageIndex decides which page each action touches.
 */
package com.kk.modmodo.teacher.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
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
import com.kk.modmodo.teacher.bean.HomeworkItem;
import com.kk.modmodo.teacher.bean.ImgAnswerItem;
import com.kk.modmodo.teacher.bean.PageItem;
import com.kk.modmodo.teacher.bean.PostilItem;
import com.kk.modmodo.teacher.dialog.AddPostilDialog;
import com.kk.modmodo.teacher.dialog.AddTextAnswerDialog;
import com.kk.modmodo.teacher.dialog.AnswerChooseDialog;
import com.kk.modmodo.teacher.dialog.BaseDialog;
import com.kk.modmodo.teacher.dialog.CommitPostilDialog;
import com.kk.modmodo.teacher.dialog.CommitPostilScoreDialog;
import com.kk.modmodo.teacher.dialog.HomeworkHintDialog;
import com.kk.modmodo.teacher.dialog.RemovePostilDialog;
import com.kk.modmodo.teacher.dialog.StandbyPostilName;
import com.kk.modmodo.teacher.personal.AnalyticJsonManager;
import com.kk.modmodo.teacher.personal.CheckHomeworkManager;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.personal.ToHighlightManager;
import com.kk.modmodo.teacher.personal.avatar.CircularImageView;
import com.kk.modmodo.teacher.personal.http.RequestParams;
import com.kk.modmodo.teacher.personal.voice.PlayVoice;
import com.kk.modmodo.teacher.utils.ActivityControl;
import com.kk.modmodo.teacher.utils.BitmapUtils;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.FragmentControl;
import com.kk.modmodo.teacher.utils.GlobalHandler;
import com.kk.modmodo.teacher.utils.HttpControl;
import com.kk.modmodo.teacher.utils.Logger;
import com.kk.modmodo.teacher.widget.AddPostilRelativeLayout;
import com.kk.modmodo.teacher.widget.MyViewPager;
import com.kk.modmodo.teacher.widget.PostilChooseLinearLayout;
import com.kk.modmodo.teacher.widget.RecordLinearLayout;
import com.kk.modmodo.teacher.widget.ZoomRelativeLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * One onClick dispatches every header and toolbar button by comparing view identity. Most per-page
 * state lives in parallel arrays that initData sizes from the homework's page count, so index i in
 * each array refers to the same page.
 */
@SuppressLint({"HandlerLeak", "UseSparseArrays"})
public class CheckHomeworkFragment extends BaseFragment implements View.OnClickListener {

    // Custom pager whose setNoScroll locks paging; setViewStatus keeps it locked until grading has
    // started.
    private MyViewPager mVpPics;
    private ImageButton mIbBack, mIbOpenDetail, mIbCancel;
    private Button mBtCommit;
    private ImageView mIvPostilStatus, mIvRotate, mIvVoice;
    private TextView mTvPage, mTvTimes, mTvName, mTvVoiceLen, mTvNoVoiceMsg, mTvSubject;
    private LinearLayout mLlStart, mLlVoice, mLlDetail, mLlRotate;
    // Root container of each page; the adapter hands these views out directly, and the choose pop
    // is added to and removed from them.
    private RelativeLayout[] mPageViews;
    // One mark-choose pop per page; it is attached to its page container only while mShowPostil
    // for that page is true.
    private PostilChooseLinearLayout[] mLlPostilChoosePop;
    // Zoomable container per page; its raw rectangle is the un-zoomed image size, which turns
    // fractional mark coordinates into pixels and back.
    private ZoomRelativeLayout[] mRlZooms;
    // Per-page layer that holds the mark views; it is sized to match the page image so mark pixels
    // line up with image pixels.
    private AddPostilRelativeLayout[] mRlAddPostils;
    // Current pager position, set in onPageSelected. Gesture handlers, dialogs and network
    // callbacks read it when they run, not when they were started.
    private int mPageIndex;
    // Pager width and height, read once on first window focus; getDstSize and longPress both
    // divide or clamp against these values.
    private int mViewPageWidth;
    private int mViewPageHeight;
    // Image view of each page; it shows the default check bitmap until the real page image is
    // loaded.
    private ImageView[] mIvHomeWorks;
    // Slide-up recording panel; back() hides it before leaving the screen, and losing window focus
    // reports an interrupted recording to it.
    private RecordLinearLayout mLlRecord;
    // mViewEmptyVoice is the placeholder voice mark shown while a recording is uploaded,
    // mPlayingView is the view whose animation runs for the current playback, and mClickRightView
    // is the right mark being turned into an answer.
    private View mViewEmptyVoice, mPlayingView, mClickRightView;
    // True from playVoice until stopVoice; refreshUI keeps redrawing only while it stays true.
    private boolean isPlaying;
    private HomeworkItem mHomeworkItem;// 作业
    private List<PageItem> mListPages;// 作业页列表
    private String mVoiceUrl;// 作业录音地址
    // Read by the answer flows to choose between converting the tapped right mark (1) and creating
    // a new mark at the pop's anchor point.
    private int mChoosePostilType;// 1: 点了对号或添加对号; 0: 添加新疑问点; 2: 粘贴备用批注
    // Bitmap now shown on each page, which may be a scaled copy; the rotate button hands it to the
    // rotate screen.
    private Bitmap[] mBmHomeWorks;// 每页作业的bitmap
    // Per-page raw and touch coordinates of the last long press; moveX and moveY hold where a mark
    // drag began so a failed move can put the mark back there.
    private int mRawX[], mRawY[], mTouchX[], mTouchY[], moveX, moveY;
    // True between onCreateView and onDestroyView.
    public static boolean isTop;
    private boolean isModify;//标记是否修改了
    private MediaPlayer.OnCompletionListener myOnCompletionListener;
    // Layout params shared with each pop view; showPostilPop writes the margins and
    // getAddPostilPoint reads them back to find the anchor.
    private RelativeLayout.LayoutParams[] mPostilChoosePopParams;
    // Item of the right mark tapped in postilClick; its id and x/y are reused when that mark is
    // converted to a text, image or voice answer.
    private PostilItem mClickRightPi;// 点击的作业疑问点
    private PlayVoice mPlayVoice;// 播放录音工具类
    private CheckHomeworkManager mCheckHomeworkManager;
    private boolean[] mShowPostil;// 显示popwindow状态 true 显示 ; false 不显示
    private boolean[] mBPostilStatus;// 作业疑问点显示状态 true 显示 ; false 不显示
    private boolean isStart;// 是否是开始检查的状态
    // Points at mUiHandler while the view exists and is set back to null in onDestroyView.
    public static Handler mHandler;// 回调当前activity
    private CircularImageView mCiAvatar;
    // Collects each loaded page bitmap in completion order, not page order.
    private ArrayList<Bitmap> listBitmap;
    //标记是否第一次获得焦点
    private boolean isFirstHasFocus = true;
    //自动重传最大次数
    private final int MAX_REQUEST_COUNT = 3;
    //当前网络请求次数
    private int mRequestCount = 0;
    // Subject name and creation time from the order detail; both are passed to the dialog that
    // names a collected standby postil.
    private String subjectName;
    private String addTime;
    // Organisation id of the logged-in user; when it is non-zero, a long press on a mark offers
    // collect-or-delete instead of delete only.
    private int orgId = 0;
    // Subject id from the order detail, passed to the standby postil screen; it stays 1 until the
    // detail loads.
    private int subjectId = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mCheckHomeworkManager = CheckHomeworkManager.getInstance();
        // The arguments must carry the HomeworkItem under "data", because mHomeworkItem is
        // dereferenced right after; "data1" says whether grading has already started.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mHomeworkItem = (HomeworkItem) bundle.getSerializable("data");
            isStart = bundle.getBoolean("data1");
        }
        // The instance initializer below runs before this method, so the completion listener
        // already exists when PlayVoice gets it.
        mPlayVoice = new PlayVoice(myOnCompletionListener);
        mVoiceUrl = mHomeworkItem.getVoiceUrl();
        mViewFragment = inflater.inflate(R.layout.kk_fragment_check_homework, container, false);
        initView();
        // The handler is published only after initView has built the views that its messages
        // operate on.
        mHandler = mUiHandler;
        isTop = true;
        return mViewFragment;
    }

    {
        // Completion listener for all playback: a null player shows a playback-failed toast, and
        // in every case the current playing view stops animating and the playing flag clears.
        myOnCompletionListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp == null) {
                    CommonUtils.showToast(R.string.kk_paly_voice_failed);
                }
                stopVoice(mPlayingView);
            }
        };
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the static handler and isTop stops other screens from posting to a fragment
        // whose views are gone.
        mHandler = null;
        isTop = false;
        if (mPlayVoice != null && mPlayVoice.isPlaying()) {
            mPlayVoice.stop();
        }
        // Once grading has started, the manager holds this screen's page list and the rotate
        // bitmap, so both are released here.
        if (isStart) {
            mCheckHomeworkManager.clearListPages();
            mCheckHomeworkManager.setBmRotate(null);
        }
    }

    /**
     * 初始化控件，
     */
    private void initView() {
        mIbBack = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_back);
        mIbBack.setOnClickListener(this);
        mBtCommit = (Button) mViewFragment.findViewById(R.id.kk_bt_commit);
        CommonUtils.setRightBtTextColor(mBtCommit);
        mBtCommit.setOnClickListener(this);
        mVpPics = (MyViewPager) mViewFragment.findViewById(R.id.kk_viewpager);
        mVpPics.setOnPageChangeListener(new NotePageChangeListener());
        mIvPostilStatus = (ImageView) mViewFragment.findViewById(R.id.kk_iv_postil_status);
        mIvPostilStatus.setOnClickListener(this);
        mTvPage = (TextView) mViewFragment.findViewById(R.id.kk_tv_page);
        mIvRotate = (ImageView) mViewFragment.findViewById(R.id.kk_iv_rotate);
        mIvRotate.setOnClickListener(this);
        mIbOpenDetail = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_open_detail);
        mIbOpenDetail.setOnClickListener(this);
        mLlDetail = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_detail);
        mCiAvatar = (CircularImageView) mViewFragment.findViewById(R.id.kk_iv_avatar);
        mLlVoice = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_voice);
        mIvVoice = (ImageView) mViewFragment.findViewById(R.id.kk_iv_voice);
        mIvVoice.setOnClickListener(this);
        ToHighlightManager.getInstance().setDrawableAnim(mIvVoice, false);
        mTvVoiceLen = (TextView) mViewFragment.findViewById(R.id.kk_tv_voice_len);
        mTvNoVoiceMsg = (TextView) mViewFragment.findViewById(R.id.kk_tv_no_message);
        mTvName = (TextView) mViewFragment.findViewById(R.id.kk_tv_name);
        mTvSubject = (TextView) mViewFragment.findViewById(R.id.kk_tv_subject);
        mTvTimes = (TextView) mViewFragment.findViewById(R.id.kk_tv_times);
        mLlRecord = (RecordLinearLayout) mViewFragment.findViewById(R.id.kk_ll_record);
        mLlRecord.setFromFlag(1);
        mLlRotate = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_rotate);
        mLlStart = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_start);
        mIbStart = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_start);
        mIbStart.setOnClickListener(this);
        mIbCancel = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_cancel);
        mIbCancel.setOnClickListener(this);
        // Order matters: initData sizes the per-page arrays, initPageView fills them, and updateUI
        // reads mPageViews.length for the page counter.
        setViewStatus();
        initData();
        initPageView();
        updateUI();
    }// end method initView

    // Every per-page array shares the same length, the homework's page count, so indexes agree
    // across all of them.
    private void initData() {
        int arrayLen = mHomeworkItem.getPageCount();
        mPageViews = new RelativeLayout[arrayLen];
        mRlAddPostils = new AddPostilRelativeLayout[arrayLen];
        mRlZooms = new ZoomRelativeLayout[arrayLen];
        mIvHomeWorks = new ImageView[arrayLen];
        mBmHomeWorks = new Bitmap[arrayLen];
        mBPostilStatus = new boolean[arrayLen];
        mLlPostilChoosePop = new PostilChooseLinearLayout[arrayLen];
        mPostilChoosePopParams = new RelativeLayout.LayoutParams[arrayLen];
        mShowPostil = new boolean[arrayLen];
        mRawX = new int[arrayLen];
        mRawY = new int[arrayLen];
        mTouchX = new int[arrayLen];
        mTouchY = new int[arrayLen];
        orgId = PersonalManager.getInstance().getUserInfo().getOgnId();
    }

    // Fills the details header: avatar, voice summary, name, grade/textbook/location line, submit
    // time and the page counter.
    private void updateUI() {
        String avatar = mHomeworkItem.getAvatar();
        if (!TextUtils.isEmpty(avatar)) {
            ImageLoader.getInstance().displayImage(avatar, mCiAvatar);
        }
        if (TextUtils.isEmpty(mVoiceUrl)) {
            mTvNoVoiceMsg.setVisibility(View.VISIBLE);
            mLlVoice.setVisibility(View.GONE);
        } else {
            mTvNoVoiceMsg.setVisibility(View.GONE);
            mLlVoice.setVisibility(View.VISIBLE);
            // The voice length is shown with a double quote as the seconds mark, so a length of 12
            // reads 12".
            mTvVoiceLen.setText(mHomeworkItem.getVoiceLen() + "\"");
        }
        mTvName.setText(mHomeworkItem.getName());

        // Location rule: province "A" with city "B" shows "A.B"; if both are equal only the
        // province shows; with no province the city alone shows.
        String province = mHomeworkItem.getProvince();
        String city = mHomeworkItem.getCity();
        if(province!=null && city!=null){
            if (!province.equals(city)) {
                province = province + "." + city;
            }
        }else if(city!=null){
            province = city;
        }
        // Grade, textbook and location are joined with full-width spaces.
        mTvSubject.setText(mHomeworkItem.getGrade() + "　" + mHomeworkItem.getTextbook() + "　" + province);

        String date = mHomeworkItem.getDate();
        String time = mHomeworkItem.getTime();
        String str = CommonUtils.formatDate(date) + " " + time;
        mTvTimes.setText(str);
        // The counter starts at page 1; onPageSelected updates it afterwards.
        mTvPage.setText("1" + "/" + mPageViews.length);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // 有焦点，且是首次进入界面
        if (isFirstHasFocus && hasFocus) {
            isFirstHasFocus = false;
            mViewPageWidth = mVpPics.getWidth();
            mViewPageHeight = mVpPics.getHeight();
            for (int i = 0; i < mPageViews.length; i++) {
                mIvHomeWorks[i].setImageBitmap(mCheckHomeworkManager.getBmDefCheck());
            }
            // The off-screen limit equals the page count, so every page stays attached and its
            // prebuilt views and marks are not torn down by the pager.
            mVpPics.setOffscreenPageLimit(mPageViews.length);
            mVpPics.setAdapter(new NotePageAdapter());
            getHomeworkInfo();
        }
        // Losing focus in the middle of a recording is reported to the record panel through
        // recordException.
        if (!hasFocus && mLlRecord != null) {
            mLlRecord.recordException();
        }// end if
    }

    /*
     * 获取作业详情
     */
    private void getHomeworkInfo() {
        // The loading circle is closed by analyticPostilInfo or by the null-reply branch; handler
        // message 7 also calls this method to reload every page's marks.
        CommonUtils.showLoading(getActivity());
        int tid = PersonalManager.getInstance().getUserInfo().getId();// 老师id
        String url = String.format("https://homework.example/kkServer20/homework/teacher/%s/order/%s", tid,
                mHomeworkItem.getId());// 作业详情URL
        Logger.i("作业批改  作业详情   " + url);
        HttpControl.getInstance().requestJson(url, new HttpControl.JsonResponseListener() {

            @Override
            public void onResult(int statusCode, JSONObject jsonObject) {
                // Replies that arrive after the screen is finishing are dropped.
                if (isFinishing()) {
                    return;
                }
                if (jsonObject == null) {// 访问不到服务器或者json格式错误
                    CommonUtils.closeLoading();
                    CommonUtils.showToast(R.string.kk_loading_failed);
                } else {
                    analyticPostilInfo(jsonObject);
                }
            }
        });
    }

    /**
     * 解析服务器返回的json
     *
     * @param jsonObject 服务器返回获取图片和疑问点集合的json结果
     */
    private void analyticPostilInfo(JSONObject jsonObject) {
        // errorCode defaults to -1, so a missing code counts as failure; a missing nested object
        // makes the chained calls throw, which the catch shows as a network error.
        try {
            int errorCode = jsonObject.optInt("errorCode", -1);// 状态码(0:成功)
            if (errorCode == 0) {
                JSONObject jsonContent = jsonObject.optJSONObject("content");
                JSONObject jsonOrder = jsonContent.optJSONObject("order");// 作业跟踪集合
                subjectId = jsonOrder.optJSONObject("subject").optInt("id");
                subjectName = jsonOrder.optJSONObject("subject").optString("name");
                addTime = jsonOrder.optString("createTime");
                List<PageItem> list = AnalyticJsonManager.getInstance().analyticPageInfo(jsonOrder, mHomeworkItem);
                // fillData starts the image loads; marks are drawn later, as each page bitmap
                // arrives.
                fillData(list);
            } else {
                CommonUtils.showToast(R.string.kk_loading_failed);
            }
        } catch (Exception e) {
            Logger.d("CheckHomeworkFragment getHomeworkInfo Exception:" + e.getMessage());
            CommonUtils.showToast(R.string.kk_net_error);
        }
        // Runs after the try block on every path, so the loading circle closes whether parsing
        // worked or not.
        CommonUtils.closeLoading();
    }

    private void fillData(List<PageItem> list) {
        // An empty page list only shows a failure toast and leaves mListPages unchanged, which the
        // start button checks before it acts.
        if (list.size() > 0) {
            mListPages = list;
            if (isStart) {
                // While grading, the manager shares the same list object, so edits made here are
                // visible to it.
                mCheckHomeworkManager.setListPages(mListPages);
            }
            listBitmap = new ArrayList<Bitmap>();
            for (int j = 0; j < list.size(); j++) {
                PageItem pageItem = list.get(j);
                // The page index goes with each request, so a bitmap lands on its own page
                // whatever order the loads finish in.
                getBitmapByUrl(pageItem.getUrl(), j);
            }
        } else {
            CommonUtils.showToast(R.string.kk_loading_failed);
        }
    }// end method fillData

    /**
     * 根据url的获取bitmap
     *
     * @param url   作业图片地址
     * @param index 作业图片排表索引
     */
    private void getBitmapByUrl(String url, final int index) {
        // An empty URL skips the load, and that page keeps its placeholder image.
        if (!TextUtils.isEmpty(url)) {
            ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener() {

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (loadedImage != null && !isFinishing()) {
                        listBitmap.add(loadedImage);
                        // The bitmap is applied first so the zoom layout has been given the new
                        // image size through setChildSize before restorePostils reads its raw
                        // rectangle.
                        setBitmapToView(loadedImage, index);
                        restorePostils(index);// 还原疑问点
                    }
                }
            });
        }
    }

    /**
     * 还原疑问点
     *
     * @param index 作业图片排表索引
     */
    private void restorePostils(int index) {
        // Stored marks keep x and y as fractions of the page, and they are multiplied by the
        // un-zoomed image size to get pixels; for example x = 0.25 on an 800 px wide image puts
        // the mark at 200 px.
        List<PostilItem> list = mListPages.get(index).getListPostils();
        if (list == null || list.size() <= 0) {
            return;
        }// end if
        RectF rawRectF = mRlZooms[index].getRawMatrixRectF();
        float viewWidth = rawRectF.width();
        float viewHeight = rawRectF.height();
        for (int i = 0; i < list.size(); i++) {
            PostilItem item = list.get(i);
            PostilItem pageItem = null;
            int type = item.getType();
            int id = item.getId();
            float x = item.getX();
            float y = item.getY();
            /** 取到type后执行相应操作  对于录音类型标签向服务端发送的type 与 解析服务端返回的type 不同**/
            switch (type) {
                case 0:// 正确
                    pageItem = mRlAddPostils[index].addRight(id, (int) viewWidth, (int) viewHeight, (int) (x * viewWidth),
                            (int) (y * viewHeight));
                    break;
                case 1:// 文字标签
                case 5:// 高亮文字标签
                    // The second argument is 1 for the plain type and 0 for its highlighted form;
                    // the image and voice cases follow the same rule.
                    pageItem = mRlAddPostils[index].addPostilByText(id, type == 1 ? 1 : 0,
                            item.getText(), (int) viewWidth, (int) viewHeight, (int) (x * viewWidth), (int) (y * viewHeight),
                            item.isLeft(), false);
                    break;
                case 2:// 图片标签
                case 6:// 高亮图片标签
                    pageItem = mRlAddPostils[index].addPostilByImg(id, type == 2 ? 1 : 0,
                            item.getItem(), (int) viewWidth, (int) viewHeight, (int) (x * viewWidth), (int) (y * viewHeight),
                            item.isLeft(), false);
                    break;
                case 4:// 录音标签
                case 7:// 高亮录音标签
                    pageItem = mRlAddPostils[index].addPostilByVoice(id,
                            type == 4 ? 1 : 0, item.getSeconds(), item.getText(),
                            (int) viewWidth, (int) viewHeight, (int) (x * viewWidth), (int) (y * viewHeight), item.isLeft(), false);
                    break;
            }// end switch
            if (pageItem != null) {
                // The layout builds the item from integer pixels, so the exact stored fractions
                // are copied back to avoid rounding drift on later moves or rotations.
                pageItem.setX(item.getX());
                pageItem.setY(item.getY());
            }
        }// end for
        mRlZooms[index].invalidate();
    }// end method restorePostils

    /**
     * 设置bitmap给imageview
     *
     * @param bm    bitmap对象
     * @param index view对象在view列表中的索引
     */
    private void setBitmapToView(Bitmap bm, int index) {
        // Scales the bitmap to fit the pager, resizes the image view and mark layer to match, and
        // tells the zoom layout the new child size.
        int width = bm.getWidth();
        int height = bm.getHeight();
        int[] bmSize = new int[]{width, height};
        int[] dstSize = getDstSize(bmSize);
        resetViewSize(index, dstSize[0], dstSize[1]);
        // A copy is made only when the fitted size is smaller than the bitmap; the larger original
        // is then recycled unless zoomBitmap returned the same object.
        if (dstSize[0] < bmSize[0] || dstSize[1] < bmSize[1]) {
            Bitmap newBm = BitmapUtils.zoomBitmap(bm, dstSize[0], dstSize[1]);
            if (!bm.equals(newBm) && !bm.isRecycled()) {
                bm.recycle();
            }
            mIvHomeWorks[index].setImageBitmap(newBm);
            mBmHomeWorks[index] = newBm;
        } else {
            mIvHomeWorks[index].setImageBitmap(bm);
            mBmHomeWorks[index] = bm;
        }
        mRlZooms[index].setChildSize(dstSize[0], dstSize[1], mViewPageWidth, mViewPageHeight);
    }// end method setBitmapToView

    /**
     * 计算bitmap显示在imageView上的目标尺寸
     *
     * @param bmSize bitmap的尺寸
     * @return 目标尺寸
     */
    private int[] getDstSize(int[] bmSize) {
        // Step one shrinks an image that overflows the pager by the smaller of the two ratios;
        // step two scales the result by that same rule, which enlarges small images until one side
        // meets the pager.
        int[] dstSize = new int[2];
        int dstWidth, dstHeight;
        if (bmSize[0] <= mViewPageWidth && bmSize[1] <= mViewPageHeight) {
            dstWidth = bmSize[0];
            dstHeight = bmSize[1];
        } else {
            double proportion = mViewPageWidth * 1.0 / bmSize[0];
            if (proportion > mViewPageHeight * 1.0 / bmSize[1]) {
                proportion = mViewPageHeight * 1.0 / bmSize[1];
            }// end if
            dstWidth = (int) (bmSize[0] * proportion);
            dstHeight = (int) (bmSize[1] * proportion);
        }// end if

        // Example with a 1080x1600 pager: a 540x960 image fits, so step one keeps it and the ratio
        // min(2.0, 1.667) makes it 900x1600; a 2160x2880 image becomes 1080x1440 in step one and
        // stays so, ratio 1.0.
        double proportion = mViewPageWidth * 1.0 / dstWidth;
        if (proportion > mViewPageHeight * 1.0 / dstHeight) {
            proportion = mViewPageHeight * 1.0 / dstHeight;
        }
        dstWidth = (int) (dstWidth * proportion);
        dstHeight = (int) (dstHeight * proportion);
        dstSize[0] = dstWidth;
        dstSize[1] = dstHeight;
        return dstSize;
    }

    /**
     * 重新设定bitmap 和view的大小
     *
     * @param index     view对象在view列表中的索引
     * @param dstWidth  计算好的目标bitmap的宽
     * @param dstHeight 计算好的目标bitmap的高
     */
    private void resetViewSize(int index, int dstWidth, int dstHeight) {
        // The existing layout params are changed in place, so the image and the mark layer keep
        // the same size and mark pixels line up with image pixels.
        mIvHomeWorks[index].getLayoutParams().width = dstWidth;
        mIvHomeWorks[index].getLayoutParams().height = dstHeight;
        mRlAddPostils[index].getLayoutParams().width = dstWidth;
        mRlAddPostils[index].getLayoutParams().height = dstHeight;
    }

    /**
     * 初始化PageView
     */
    private void initPageView() {
        // Each page is a RelativeLayout that holds a ZoomRelativeLayout, which in turn holds the
        // centred image view and, above it, the centred mark layer of the same size.
        for (int i = 0; i < mPageViews.length; i++) {
            // 每页的父容器
            RelativeLayout rlPageView = new RelativeLayout(getActivity());
            // 设置viewpager里面的布局参数
            ViewPager.LayoutParams rlViewPageParams = new ViewPager.LayoutParams();
            rlViewPageParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            rlViewPageParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            rlPageView.setLayoutParams(rlViewPageParams);
            // 缩放view
            ZoomRelativeLayout zoomView = new ZoomRelativeLayout(getActivity());
            //设置缩放view的居中
            RelativeLayout.LayoutParams zoomParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // Each zoom view gets its own id, 10000 plus the page index, so page 3 gets 10002.
            int id = 10000 + i;
            zoomView.setId(id);
            zoomView.setLayoutParams(zoomParams);
            rlPageView.addView(zoomView);// 加入缩放view
            // 获取每一页作业图片
            ImageView ivHomework = new ImageView(getActivity());
            // 获取每一页作业图片的布局参数
            RelativeLayout.LayoutParams ivHomeworkParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // 在父容器中水平垂直居中
            ivHomeworkParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            ivHomework.setLayoutParams(ivHomeworkParams);
            zoomView.addView(ivHomework);
            // 每个页面加标签的view
            AddPostilRelativeLayout picTagView = new AddPostilRelativeLayout(getActivity());
            // 设置标签view的布局参数
            RelativeLayout.LayoutParams picTagViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // 设置标签view居中
            picTagViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            picTagView.setLayoutParams(picTagViewParams);
            // 设置缩放view
            picTagView.setZoomRelativeLayout(zoomView);
            zoomView.addView(picTagView);
            //设置缩放view手势监听
            setZoomViewGestureListener(zoomView);
            //设置添加标签view手势监听
            setAddPostilGestureListener(picTagView);

            // 赋值给成员变量，保存起来
            mPageViews[i] = rlPageView;
            mRlZooms[i] = zoomView;
            mIvHomeWorks[i] = ivHomework;
            mRlAddPostils[i] = picTagView;
            // Marks start visible on every page; the eye button and showPostil flip this per page.
            mBPostilStatus[i] = true;
            mLlPostilChoosePop[i] = new PostilChooseLinearLayout(getContext());
            mPostilChoosePopParams[i] = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            mLlPostilChoosePop[i].setLayoutParams(mPostilChoosePopParams[i]);
            // The pop view is created once per page and only attached while shown.
            setPostilChoosePopClickListener(mLlPostilChoosePop[i]);
        }// end for
    }

    /**
     * 设置缩放布局 手势监听
     *
     * @param zoomView
     */
    private void setZoomViewGestureListener(ZoomRelativeLayout zoomView) {
        // Gestures on the zoomed page: a long press opens mark actions or the choose pop, and a
        // single tap activates a mark under the finger.
        zoomView.setMyOnGestureListener(new ZoomRelativeLayout.MyOnGestureListener() {

            // Records whether onDown had to close an open pop, so the tap that closes it does not
            // also activate a mark.
            private boolean hiddenOnDown;

            @Override
            public void onLongPress(int rawX, int rawY, int touchX, int touchY) {
                // Long presses do nothing until grading has started.
                if (!isStart) {
                    return;
                }
                Logger.d("onLongPress rawX:" + rawX + ",rawY:" + rawY
                        + ",touchX:" + touchX + ",touchY:" + touchY);
                mRawX[mPageIndex] = rawX;
                mRawY[mPageIndex] = rawY;
                mTouchX[mPageIndex] = touchX;
                mTouchY[mPageIndex] = touchY;
                // longPress hit-tests with the raw coordinates saved above and places the pop with
                // the touch coordinates passed here.
                longPress(touchX, touchY);
            }

            @Override
            public void onDown(int rawX, int rawY) {
                hiddenOnDown = mShowPostil[mPageIndex];
                if (mShowPostil[mPageIndex]) {
                    hidePostilPop();
                }
            }

            @Override
            public void onSingleTapConfirmed(int rawX, int rawY) {
                if (!mShowPostil[mPageIndex] && !hiddenOnDown) {
                    View view = mRlAddPostils[mPageIndex].getChildView(rawX, rawY);
                    postilClick(view);
                }
            }
        });
    }

    /**
     * 设置添加标签布局 手势监听
     *
     * @param addPostilView
     */
    private void setAddPostilGestureListener(AddPostilRelativeLayout addPostilView) {
        // Gestures on marks themselves: a tap activates, a long press opens the delete (or
        // collect/delete) choice, and a finished drag saves the new position.
        addPostilView.setMyOnGestureListener(new AddPostilRelativeLayout.MyOnGestureListener() {
            @Override
            public void onSingleTapConfirmed(View view) {
                postilClick(view);
            }

            @Override
            public void onLongPress(View view) {
                Logger.i(" orgId： "+orgId);
                if (orgId != 0) {
                    // A non-zero organisation adds the option to collect the mark as a standby
                    // postil.
                    AddEndDeleteChooseDialog(view);
                } else {
                    removePostilDialog(view);
                }
            }

            @Override
            public void onMoveStart(int x, int y) {
                Logger.d("onMoveStart x:" + x + ",y:" + y);
                moveX = x;
                moveY = y;
            }

            @Override
            public void onMoveEnd(View view) {
                Logger.d("onMoveEnd :" + view);
                if (CommonUtils.isNetworkAvailable()) {
                    // With no network the drag is not sent, and only a toast is shown.
                    changePostilPoint(view);
                } else {
                    CommonUtils.showToast(R.string.kk_net_error);
                }
            }
        });
    }

    /**
     * 向服务器发送更新疑问点坐标的请求
     *
     * @param view
     */
    private void changePostilPoint(final View view) {
        // Works out the mark's anchor pixel from its current view bounds, turns it into page
        // fractions, and PUTs them; a view without a PostilItem tag is ignored.
        if (view == null || view.getTag() == null) {
            return;
        }
        try {
            CommonUtils.showLoading(getActivity());
            RequestParams params = new RequestParams();
            RectF rawRectF = mRlZooms[mPageIndex].getRawMatrixRectF();
            final PostilItem item = (PostilItem) view.getTag();
            final int markId = item.getId();
            int[] postilSize = new int[2];
            int[] sizeWrong = mRlAddPostils[mPageIndex].getSizeWrong();
            int[] sizeRightByPadding = mRlAddPostils[mPageIndex].getSizeRightByPadding();
            int[] sizeRight = mRlAddPostils[mPageIndex].getSizeRight();
            int llWrongHeight = mRlAddPostils[mPageIndex].getLlWrongHeight();
            int left = item.getLeft();
            int top = item.getTop();
            int right = item.getRight();
            int type = item.getType();
            // Right marks (type 0) anchor at the centre of the padded tick from left/top. Plain
            // answers (1, 2, 4) and highlighted ones (5, 6, 7) anchor half an icon in from the
            // left or right edge, depending on isLeft, and half the label height down. Any other
            // type leaves the point at 0,0.
            if (type == 0) {
                postilSize[0] = sizeRightByPadding[0] / 2 + left;
                postilSize[1] = sizeRightByPadding[1] / 2 + top;
            } else if (type == 1 || type == 2 || type == 4) {
                if (item.isLeft()) {
                    postilSize[0] = sizeWrong[0] / 2 + left;
                    postilSize[1] = llWrongHeight / 2 + top;
                } else {
                    postilSize[0] = right - sizeWrong[0] / 2;
                    postilSize[1] = llWrongHeight / 2 + top;
                }
            } else if (type == 5 || type == 6 || type == 7) {
                if (item.isLeft()) {
                    postilSize[0] = sizeRight[0] / 2 + left;
                    postilSize[1] = llWrongHeight / 2 + top;
                } else {
                    postilSize[0] = right - sizeRight[0] / 2;
                    postilSize[1] = llWrongHeight / 2 + top;
                }
            }
            // Example: left 190 with a 20 px padded tick gives 200 px, and on an 800 px wide page
            // x = 200 / 800 = 0.25.
            final float x = (postilSize[0] * 1.0f / rawRectF.width());
            final float y = (postilSize[1] * 1.0f / rawRectF.height());
            params.put("x", Float.valueOf(x));
            params.put("y", Float.valueOf(y));
            String url = String.format("https://homework.example/kkServer20/homework/teacher/%s/mark/%s",
                    PersonalManager.getInstance().getUserInfo().getId(), markId);// 更新疑问点坐标地址
            HttpControl.getInstance().requestJson(HttpControl.Method.PUT, url, params,
                    new HttpControl.JsonResponseListener() {

                        @Override
                        public void onResult(int statusCode, JSONObject jsonObject) {
                            CommonUtils.closeLoading();
                            if (jsonObject == null) {// 访问不到服务器或者json格式错误
                                CommonUtils.showToast(R.string.kk_net_error);
                                // On a failed reply the view is moved back to the drag start saved
                                // in onMoveStart.
                                mRlAddPostils[mPageIndex].changePostilInfo(view, moveX, moveY);
                            } else {
                                int errorCode = jsonObject.optInt("errorCode", -1);// 状态码(0:成功)
                                if (errorCode == 0) {
                                    item.setX(x);
                                    item.setY(y);
                                    // The new fractions are written both to the view's item and to
                                    // the matching entry in the page list, found by id.
                                    changePostilItem(markId, x, y);
                                    isModify = true;
                                } else {
                                    mRlAddPostils[mPageIndex].changePostilInfo(view, moveX, moveY);
                                    CommonUtils.showToast(R.string.kk_update_postil_failed);
                                }
                            }// end if
                        }
                    });
        } catch (Exception e) {
            CommonUtils.closeLoading();
            CommonUtils.showToast(R.string.kk_update_postil_failed);
            mRlAddPostils[mPageIndex].changePostilInfo(view, moveX, moveY);
            Logger.d("CheckHomeworkFragment changePostilPoint Exception:" + e.getMessage());
        }
    }

    // 标签的点击确认
    private void postilClick(View view) {
        // Only views tagged with a PostilItem respond; what happens depends on whether the mark
        // carries an image answer and on its type.
        if (view == null) {
            return;
        }
        Object obj = view.getTag();
        if (obj == null || !(obj instanceof PostilItem)) {
            return;
        }
        PostilItem postilItem = (PostilItem) obj;
        int type = postilItem.getType();
        ImgAnswerItem imgAnswerItem = postilItem.getItem();
        // A mark with an image answer opens the add-voice screen with the page index and the
        // mark's position in that page's list.
        if (imgAnswerItem != null) {
            ActivityControl.getInstance().startAddVoiceActivity(getActivity(), true, mPageIndex,
                    getPostilIndexById(postilItem.getId()));
            return;
        }
        if (type == 4 || type == 7) {// 录音标签
            String voicePath = postilItem.getText();
            if (TextUtils.isEmpty(voicePath)) {
                return;
            }
            // The voice animation runs on the first TextView child of the mark's layout; a
            // non-LinearLayout view does not play.
            if (view instanceof LinearLayout) {
                LinearLayout ll = (LinearLayout) view;
                for (int i = 0; i < ll.getChildCount(); i++) {
                    View childView = ll.getChildAt(i);
                    if (childView instanceof TextView) {
                        voiceClick(childView, voicePath);
                        break;
                    }
                }
            }
        } else if (type == 0) {// 正确标签
            if (view instanceof ImageView) {
                // Tapping a right tick remembers the view and item and sets mode 1, so the chosen
                // answer replaces this mark.
                mClickRightView = view;
                mClickRightPi = postilItem;
                mChoosePostilType = 1;
                showAnswerChooseDialog();
            }
        }
    }// end method postilClick

    /**
     * 获取id(疑问点)的索引
     *
     * @param id
     * @return
     */
    private int getPostilIndexById(int id) {
        // Linear search by id in the current page's list; returns -1 when the list is null, empty
        // or has no match.
        PageItem pageItem = mListPages.get(mPageIndex);
        List<PostilItem> listPostil = pageItem.getListPostils();
        if (listPostil != null && listPostil.size() > 0) {
            for (int i = 0; i < listPostil.size(); i++) {
                if (id == listPostil.get(i).getId()) {
                    return i;
                }// end if
            }// end for
        }// end if
        return -1;
    }// end method getPostilIndexById

    /**
     * 疑问点选择浮窗 背景按钮 监听
     *
     * @param view 浮窗布局
     */
    private void setPostilChoosePopClickListener(PostilChooseLinearLayout view) {
        // Left button adds a right mark at the pop, right button starts a new answer mark, and the
        // paste button starts a standby postil; each sets mChoosePostilType first.
        view.setLeftOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mChoosePostilType = 1;
                addRight();
            }
        });
        view.setRightOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mChoosePostilType = 0;
                showAnswerChooseDialog();
            }
        });
        view.setStickupOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mChoosePostilType = 2;
                StickupStandbyPostil();
            }
        }, orgId);

    }// end method setPostilChoosePopClickListener

    /**
     * 删除疑问点 dialog
     *
     * @param view 布局
     */
    private void removePostilDialog(final View view) {
        // On confirm the mark is deleted only if the view still carries a PostilItem and the
        // network is up; the dialog closes in every case.
        RemovePostilDialog removelDialog = new RemovePostilDialog(getActivity());
        removelDialog.setOnBtOkClickListener(new RemovePostilDialog.onBtOkClickListener() {
            @Override
            public void confirm(BaseDialog dialog) {
                Object obj = view.getTag();
                if (obj != null && obj instanceof PostilItem) {
                    if (CommonUtils.isNetworkAvailable()) {
                        int markId = ((PostilItem) obj).getId();
                        removeMark(markId, view);
                    } else {
                        CommonUtils.showToast(R.string.kk_net_error);
                    }
                }
                dialog.dismiss();
            }
        });
        removelDialog.show();
    }

    /**
     * 向服务器发送删除疑问点请求
     *
     * @param markId
     * @param view
     */
    private void removeMark(int markId, final View view) {
        // DELETE request for one mark; on success it comes out of the page list and the mark
        // layer, and both layouts are redrawn.
        try {
            CommonUtils.showLoading(getActivity());
            String url = String.format("https://homework.example/kkServer20/homework/teacher/%s/mark/%s",
                    PersonalManager.getInstance().getUserInfo().getId(), markId);// 删除疑问点的地址
            HttpControl.getInstance().requestJson(HttpControl.Method.DELETE, url, null,
                    new HttpControl.JsonResponseListener() {

                        @Override
                        public void onResult(int statusCode, JSONObject jsonObject) {
                            CommonUtils.closeLoading();
                            if (jsonObject == null) {// 访问不到服务器或者json格式错误
                                CommonUtils.showToast(R.string.kk_net_error);
                            } else {
                                int errorCode = jsonObject.optInt("errorCode", -1);// 状态码(0:成功)
                                if (errorCode == 0) {
                                    // The list entry is removed by the view's tag id before the
                                    // view itself is detached.
                                    removePostilItem(view);
                                    mRlAddPostils[mPageIndex].removeView(view);
                                    mRlAddPostils[mPageIndex].invalidate();
                                    mRlZooms[mPageIndex].invalidate();
                                    CommonUtils.showToast(R.string.kk_remove_postil_succ);
                                    isModify = true;
                                } else {
                                    CommonUtils.showToast(R.string.kk_remove_postil_failed);
                                }// end if
                            }// end if
                        }
                    });
        } catch (Exception e) {
            CommonUtils.closeLoading();
            CommonUtils.showToast(R.string.kk_remove_postil_failed);
            Logger.d("CheckHomeworkFragment removeMark Exception:" + e.getMessage());
        }// end try
    }

    /**
     * 长按ViewPager，点在标签上弹出操作dialog，否则显示popwindow
     *
     * @param x 本地坐标
     * @param y 本地坐标
     */
    public void longPress(int x, int y) {
        // If the press lands on a mark, the mark's action dialog opens; otherwise the choose pop
        // is placed above the finger.
        View view = mRlAddPostils[mPageIndex].getChildView(mRawX[mPageIndex], mRawY[mPageIndex]);
        if (view != null) {
            if (orgId != 0) {
                AddEndDeleteChooseDialog(view);
            } else {
                removePostilDialog(view);
            }
        } else {
            int postilWidth = mLlPostilChoosePop[mPageIndex].getViewWidth();// 浮窗的宽
            int postilHeight = mLlPostilChoosePop[mPageIndex].getViewHeight();// 浮窗的高
            // The pop is centred horizontally on the touch, with its bottom edge at the touch
            // point.
            int leftMargin = x - postilWidth / 2;// 浮窗距离屏幕左边的距离(如果以手指触点为圆点圆心)
            int topMargin = y - postilHeight;// 浮窗距离屏幕顶部的距离(如果以手指触点为圆点圆心)
            // First the pop is clamped to the pager; for example, a touch at x = 50 with a 200 px
            // pop gives -50, which becomes 0.
            if (leftMargin < 0) {
                leftMargin = 0;
            }
            if (leftMargin + postilWidth > mViewPageWidth) {
                leftMargin = mViewPageWidth - postilWidth;
            }
            if (topMargin < 0) {
                topMargin = 0;
            }
            Logger.d("screen leftMargin:" + leftMargin + ",topMargin:" + topMargin);
            // Then the pop is kept on the image as currently zoomed: its left and top go no
            // further out than the image, and its right or bottom edge is pulled in only when the
            // image edge lies inside the pager.
            RectF r = mRlZooms[mPageIndex].getCurrMatrixRectF();
            if (leftMargin < r.left) {
                leftMargin = (int) r.left;
            }
            if (topMargin < r.top) {
                topMargin = (int) r.top;
            }
            if (leftMargin + postilWidth > r.right && r.right < mViewPageWidth) {
                leftMargin = (int) (r.right - postilWidth);
            }
            if (topMargin + postilHeight > r.bottom && r.bottom < mViewPageHeight) {
                topMargin = (int) (r.bottom - postilHeight);
            }
            Logger.d("leftMargin:" + leftMargin + ",topMargin:" + topMargin + ",postilWidth:" + postilWidth
                    + ",postilHeight:" + postilHeight);
            showPostilPop(leftMargin, topMargin);
        }
    }

    /**
     * 显示popwindow
     *
     * @param leftMargin
     * @param topMargin
     */
    private void showPostilPop(int leftMargin, int topMargin) {
        // An open pop is detached first, because the same view cannot be added to a parent twice.
        if (mShowPostil[mPageIndex]) { // 如果显示就隐藏
            hidePostilPop();
        }
        // The margins go into the params object already set on the pop view, so addView uses the
        // new position.
        mPostilChoosePopParams[mPageIndex].leftMargin = leftMargin;
        mPostilChoosePopParams[mPageIndex].topMargin = topMargin;
        mPageViews[mPageIndex].addView(mLlPostilChoosePop[mPageIndex]);
        mShowPostil[mPageIndex] = true;
        Logger.d("showPostil leftMargin:" + leftMargin + ",topMargin:" + topMargin);
    }

    /**
     * 隐藏popwindow
     */
    private void hidePostilPop() {
        // Calling this when the pop is not showing does nothing.
        if (mShowPostil[mPageIndex]) {
            mPageViews[mPageIndex].removeView(mLlPostilChoosePop[mPageIndex]);
            mShowPostil[mPageIndex] = false;
        }
    }

    /**
     * 显示答案选择(文字、拍照和录音)dialog
     */
    private void showAnswerChooseDialog() {
        // Offers text, photo or voice as the answer; mChoosePostilType, set before the dialog
        // opens, decides whether the result converts a right mark or creates a new one.
        AnswerChooseDialog answerChooseDialog = new AnswerChooseDialog(getActivity());
        answerChooseDialog.setPositiveButtonOnClickListener(new BaseDialog.OnClickListener() {

            @Override
            public void onClick(BaseDialog dialog) {
                // Handler message 1 carries a text answer to addPostilByText.
                showAddTextAnswerDialog();
                dialog.dismiss();
            }
        });
        answerChooseDialog.setNegativeButtonOnClickListener(new BaseDialog.OnClickListener() {

            @Override
            public void onClick(BaseDialog dialog) {
                if (CommonUtils.checkCameraPermission(getActivity())) {
                    // Converting passes the right mark's id and fractions with flag 1; a new mark
                    // passes the page image id and the pop anchor converted by getXy with flag 0.
                    if (mChoosePostilType == 1) {
                        ActivityControl.getInstance().startCameraActivity(getActivity(), false, mClickRightPi.getId(),
                                mClickRightPi.getX(), mClickRightPi.getY(), mPageIndex, 1);
                    } else {
                        RectF rawRectF = mRlZooms[mPageIndex].getRawMatrixRectF();
                        int[] point = getAddPostilPoint();
                        float[] dstPoint = mRlAddPostils[mPageIndex].getXy((int) rawRectF.width(),
                                (int) rawRectF.height(), point[0], point[1]);
                        ActivityControl.getInstance().startCameraActivity(getActivity(), false,
                                mListPages.get(mPageIndex).getId(), dstPoint[0], dstPoint[1], mPageIndex, 0);
                    }
                }
                dialog.dismiss();
            }
        });
        answerChooseDialog.setNeutralButtonOnClickListener(new BaseDialog.OnClickListener() {

            @Override
            public void onClick(BaseDialog dialog) {
                showRecordPop();
                dialog.dismiss();
            }
        });
        answerChooseDialog.show();
    }

    /**
     * 显示录音浮窗
     */
    private void showRecordPop() {
        // The record panel slides in only when both the audio and storage permission checks pass.
        if (CommonUtils.checkRecordAudioPermission(getActivity())
                && CommonUtils.checkExternalStoragePermission(getActivity())) {
            mLlRecord.setVisibility(View.VISIBLE);
            CommonUtils.startAnimation(getActivity(), mLlRecord, R.anim.kk_push_up_in);
        }
    }

    /**
     * 显示添加文字答案dialog
     */
    private void showAddTextAnswerDialog() {
        AddTextAnswerDialog addTextAnswerDialog = new AddTextAnswerDialog(getActivity());
        addTextAnswerDialog.show();
    }

    // 录音标签的点击，播放录音
    private void voiceClick(View view, String voicePath) {
        // Tapping the view that is already playing stops it; any other tap starts its voice and
        // makes it the current playing view.
        if (mPlayVoice.isPlaying() && view == mPlayingView) {
            stopVoice(mPlayingView);
        } else {
            playVoice(voicePath, view);
            mPlayingView = view;
        }
    }

    // 播放录音
    private void playVoice(String path, View v) {
        // Stopping the previous playback first keeps at most one animation running.
        stopVoice(mPlayingView);
        playAnim(v);
        mPlayVoice.play(path);
        isPlaying = true;
        refreshUI();
    }

    // 开始动画
    private void playAnim(View v) {
        ToHighlightManager.getInstance().setDrawableAnim(v, true);
    }

    // 停止播放，停止动画，缩放时重绘
    private void stopVoice(View view) {
        mPlayVoice.stop();
        stopAnim(view);
        isPlaying = false;
        // The zoom layout is redrawn here only when the page is zoomed, that is when its scale is
        // not 1.0.
        if (mRlZooms[mPageIndex].getPostScale() != 1.0f) {
            mRlZooms[mPageIndex].invalidate();
        }
    }

    // 停止动画
    private void stopAnim(View view) {
        ToHighlightManager.getInstance().setDrawableAnim(view, false);
    }

    private void refreshUI() {
        // While playing on a zoomed page, the page is redrawn every 300 ms; each run reschedules
        // itself and the loop ends once isPlaying turns false or the screen is finishing.
        if (mRlZooms[mPageIndex].getPostScale() != 1.0f) {
            GlobalHandler.getInstance().getHandler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!isFinishing() && isPlaying) {
                        mRlZooms[mPageIndex].invalidate();
                        refreshUI();
                        Logger.d("CheckHomeworkFragment refreshUI");
                    }
                }
            }, 300);
        }
    }

    /**
     * 获取该作业中正确和错误的数量
     *
     * @return 数组大小为2，0索引处是正确数量，1索引处是错误数量
     */
    private int[] getPostilNum() {
        // Index 0 counts types 0, 5, 6 and 7, so right ticks and highlighted answers count as
        // right; index 1 counts plain answers 1, 2 and 4; other types are not counted.
        int[] nums = new int[2];
        if (mListPages == null || mListPages.size() == 0) {
            return nums;
        }// end if
        for (PageItem item : mListPages) {
            List<PostilItem> postils = item.getListPostils();
            if (postils == null) {
                continue;
            }// end if
            for (PostilItem pi : postils) {
                int type = pi.getType();
                if (type == 0 || type == 5 || type == 6 || type == 7) {
                    nums[0]++;
                } else if (type == 1 || type == 2 || type == 4) {
                    nums[1]++;
                }// end if
            }// end for
        }// end for
        return nums;
    }

    /**
     * 检查作业每一页是否都有疑问点，只要有一页没有，就返回false
     *
     * @return
     */
    private boolean checkPostil() {
        // Returns false if there are no pages or if any page has no marks.
        if (mListPages == null || mListPages.size() == 0) {
            return false;
        }// end if
        for (PageItem item : mListPages) {
            if (item.getListPostils() == null || item.getListPostils().size() == 0) {
                return false;
            }// end if
        }// end for
        return true;
    }

    /**
     * dialog提示
     */
    private void showCommitPostilDialog() {
        // With marks on every page, the score dialog opens; otherwise a dialog is shown that asks
        // for the check to be finished.
        boolean flag = checkPostil();
        if (flag) {
            CommitPostilScoreDialog dialog = new CommitPostilScoreDialog(getActivity());
            int[] nums = getPostilNum();
            int index = 2;
            // The right percentage is truncated: 7 right and 3 wrong gives 70, so index 1. If
            // neither count is above zero, 0/0 is NaN, which casts to 0 and leaves index 2.
            int rate = (int) (nums[0] * 1.0 / (nums[0] + nums[1]) * 100);
            if (rate >= 80) {
                index = 0;
            } else if (rate >= 60 && rate < 80) {
                index = 1;
            }
            // The counts are stored on the homework item before the dialog opens, so the success
            // screen can read them.
            mHomeworkItem.setRightNum(nums[0]);
            mHomeworkItem.setWrongNum(nums[1]);
            dialog.setInfo(nums[0], nums[1], index);
            dialog.setPositiveButtonOnClickListener(new BaseDialog.OnClickListener() {

                @Override
                public void onClick(BaseDialog dialog) {
                    dialog.dismiss();
                    if (CommonUtils.isNetworkAvailable()) {
                        int checkedIndex = ((CommitPostilScoreDialog) dialog).getCheckedIndex();
                        // The chosen index maps 1 to B, 2 to C, and any other value to A.
                        String score = "A";
                        if (checkedIndex == 1) {
                            score = "B";
                        } else if (checkedIndex == 2) {
                            score = "C";
                        }
                        finishCheckHomework(score);
                    } else {
                        CommonUtils.showToast(R.string.kk_net_error);
                    }
                }
            });
            dialog.show();
        } else {
            CommitPostilDialog dialog = new CommitPostilDialog(getActivity());
            dialog.setReCheckStatus();
            dialog.show();
        }
    }

    /**
     * 批改完成，向后台发送批改成绩
     *
     * @param score
     */
    private void finishCheckHomework(String score) {
        // Sends the letter score; on success it updates the lists, opens the success screen with
        // this item, and finishes the activity.
        CommonUtils.showLoading(getActivity());
        RequestParams params = new RequestParams();
        params.add("score", score);
        int tid = PersonalManager.getInstance().getUserInfo().getId();// 老师id
        String url = String.format("https://homework.example/kkServer20/homework/teacher/%s/finish/order/%s", tid,
                mHomeworkItem.getId());// 完成批改的地址
        HttpControl.getInstance().requestJson(url, params, new HttpControl.JsonResponseListener() {

            @Override
            public void onResult(int statusCode, JSONObject jsonObject) {
                if (isFinishing()) {
                    return;
                }
                CommonUtils.closeLoading();
                if (jsonObject == null) {
                    CommonUtils.showToast(R.string.kk_commit_postil_failed);
                } else {
                    int code = jsonObject.optInt("errorCode", -1);
                    if (code == 0) {
                        sendMessage();
                        ActivityControl.getInstance().startCommitSuccActivity(getActivity(), mHomeworkItem);
                        getActivity().finish();
                    } else {
                        CommonUtils.showToast(R.string.kk_commit_postil_failed);
                    }
                }// end if
            }
        });
    }

    // Finds the spot the pop points at: half the pop's width across from its left margin, and the
    // pop's full height down from its top margin minus half the point marker's height.
    private int[] getAddPostilPoint() {
        int postilLeftMargin = mPostilChoosePopParams[mPageIndex].leftMargin;
        int postilTopMargin = mPostilChoosePopParams[mPageIndex].topMargin;
        int[] size = mLlPostilChoosePop[mPageIndex].getPointSize();
        // 计算疑问点(标签)的坐标
        int leftMargin = postilLeftMargin + mLlPostilChoosePop[mPageIndex].getViewWidth() / 2;
        // Example: left 100, width 200, top 300, height 120 and marker height 20 give (200, 410),
        // which getRawPoint then maps to un-zoomed page coordinates.
        int topMargin = mLlPostilChoosePop[mPageIndex].getViewHeight() + postilTopMargin - size[1] / 2;
        float[] rawPoint = mRlZooms[mPageIndex].getRawPoint(leftMargin, topMargin);
        int[] point = new int[2];
        point[0] = (int) rawPoint[0];
        point[1] = (int) rawPoint[1];
        return point;
    }

    /**
     * 添加一个正确标签
     */
    private void addRight() {
        // Marks are made visible first so the new mark is not added to a hidden layer.
        showPostil();
        RectF rawRectF = mRlZooms[mPageIndex].getRawMatrixRectF();
        int[] point = getAddPostilPoint();
        float[] dstPoint = mRlAddPostils[mPageIndex].getXy((int) rawRectF.width(), (int) rawRectF.height(), point[0],
                point[1]);
        if (CommonUtils.isNetworkAvailable()) {
            // Server type 1 is a right mark; null text, null file and seconds -1 leave those
            // parameters out of the request.
            uploadMark(mListPages.get(mPageIndex).getId(), 1, dstPoint[0], dstPoint[1], null,
                    null, -1, true);
        } else {
            CommonUtils.showToast(R.string.kk_net_error);
        }// end if
    }// end method addRight

    /**
     * 添加文本疑问点(标签)
     *
     * @param text 文字答案
     */
    private void addPostilByText(String text) {
        showPostil();
        if (CommonUtils.isNetworkAvailable()) {
            // Converting a right mark uses type 7, a highlighted text answer at that mark's
            // position; a new mark uses type 2 at the pop anchor.
            if (mChoosePostilType == 1) {
                updateMarkType(mClickRightPi.getId(), 7, mClickRightPi.getX(),
                        mClickRightPi.getY(), text, null, -1, true);
            } else {
                RectF rawRectF = mRlZooms[mPageIndex].getRawMatrixRectF();
                int[] point = getAddPostilPoint();
                float[] dstPoint = mRlAddPostils[mPageIndex].getXy((int) rawRectF.width(), (int) rawRectF.height(),
                        point[0], point[1]);
                uploadMark(mListPages.get(mPageIndex).getId(), 2, dstPoint[0],
                        dstPoint[1], text, null, -1, true);
            }
        } else {
            CommonUtils.showToast(R.string.kk_net_error);
        }// end if
    }// end method addPostilByText

    /**
     * 添加图片疑问点(标签)
     *
     * @param item
     */
    private void addPostilByImg(PostilItem item) {
        // No request is sent here: the item arrives through handler message 2 with its id and
        // fractions, and is only drawn, as highlighted (0) when converting and plain (1)
        // otherwise.
        showPostil();
        RectF rawRectF = mRlZooms[mPageIndex].getRawMatrixRectF();
        float viewWidth = rawRectF.width();
        float viewHeight = rawRectF.height();
        mRlAddPostils[mPageIndex].addPostilByImg(item.getId(), mChoosePostilType == 1 ? 0 : 1,
                item.getItem(), (int) viewWidth, (int) viewHeight, (int) (item.getX() * viewWidth),
                (int) (item.getY() * viewHeight), true, false);
        // When converting, the old right mark leaves both the page list and the layer.
        if (mChoosePostilType == 1) {
            removePostilItem(mClickRightView);
            mRlAddPostils[mPageIndex].removeView(mClickRightView);
        }
        hidePostilPop();
        mRlZooms[mPageIndex].invalidate();
    }

    /**
     * 添加语音答案标签
     *
     * @param voicePath 录音文件路径
     * @param seconds   录音时长
     */
    private void addPostilByVoice(String voicePath, int seconds) {
        showPostil();
        if (CommonUtils.isNetworkAvailable()) {
            // The retry counter is reset for each new voice upload. A length of zero or less
            // counts as failure, and the placeholder mark is removed.
            if (seconds > 0) {
                mRequestCount = 0;
                // Converting uses type 8, a highlighted voice answer; a new voice mark uses type 6
                // at the pop anchor.
                if (mChoosePostilType == 1) {
                    updateMarkType(mClickRightPi.getId(), 8, mClickRightPi.getX(),
                            mClickRightPi.getY(), null, voicePath, seconds, true);
                } else {
                    RectF rawRectF = mRlZooms[mPageIndex].getRawMatrixRectF();
                    int[] point = getAddPostilPoint();
                    float[] dstPoint = mRlAddPostils[mPageIndex].getXy((int) rawRectF.width(), (int) rawRectF.height(),
                            point[0], point[1]);
                    uploadMark(mListPages.get(mPageIndex).getId(), 6, dstPoint[0],
                            dstPoint[1], null, voicePath, seconds, true);
                }
            } else {
                CommonUtils.showToast(R.string.kk_net_error);
                removeEmptyVoice();
            }
        } else {
            CommonUtils.showToast(R.string.kk_net_error);
            removeEmptyVoice();
        }// end if
    }

    /**
     * 添加空录音标签
     */
    private void addPostilByEmptyVoice() {
        // Draws a placeholder voice mark at the right mark's spot (highlighted) or at the pop
        // anchor (plain) while the recording is handled; later success or failure removes it.
        hidePostilPop();
        showPostil();
        RectF rawRectF = mRlZooms[mPageIndex].getRawMatrixRectF();
        if (mChoosePostilType == 1) {
            mViewEmptyVoice = mRlAddPostils[mPageIndex].addPostilByEmptyVoice(0, (int) rawRectF.width(),
                    (int) rawRectF.height(), (int) (mClickRightPi.getX() * rawRectF.width()),
                    (int) (mClickRightPi.getY() * rawRectF.height()), true);
        } else {
            int[] point = getAddPostilPoint();
            mViewEmptyVoice = mRlAddPostils[mPageIndex].addPostilByEmptyVoice(1, (int) rawRectF.width(),
                    (int) rawRectF.height(), point[0], point[1], true);
        }
        mRlZooms[mPageIndex].invalidate();
    }

    /**
     * 移除空的录音标签
     */
    private void removeEmptyVoice() {
        // Removes the placeholder from the current page's layer; the field keeps pointing at the
        // view.
        if (mViewEmptyVoice != null) {
            mRlAddPostils[mPageIndex].removeView(mViewEmptyVoice);
        }
    }

    /**
     * 旋转作业图片
     *
     * @param angle 角度
     */
    private void rotate(int angle) {
        if (mShowPostil[mPageIndex]) {
            hidePostilPop();
        }// end if
        // The rotated bitmap comes from the manager; it is stored before setBitmapToView, which
        // may replace it with a scaled copy.
        Bitmap bm = mCheckHomeworkManager.getBmRotate();
        mBmHomeWorks[mPageIndex] = bm;
        setBitmapToView(bm, mPageIndex);
        List<PostilItem> list = mListPages.get(mPageIndex).getListPostils();
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                PostilItem item = list.get(i);
                float x, y;
                // Fractions are remapped: 90 maps (x, y) to (1 - y, x), 180 to (1 - x, 1 - y), and
                // any other angle to (y, 1 - x); for example (0.2, 0.3) at 90 becomes (0.7, 0.2).
                if (angle == 90) {
                    x = 1 - item.getY();
                    y = item.getX();
                } else if (angle == 180) {
                    x = 1 - item.getX();
                    y = 1 - item.getY();
                } else {
                    x = item.getY();
                    y = 1 - item.getX();
                }
                item.setX(x);
                item.setY(y);
            }// end for
            // All marks are cleared and redrawn from the updated fractions, because the views
            // still hold positions from before the rotation.
            mRlAddPostils[mPageIndex].removeAllPostil();
            restorePostils(mPageIndex);// 还原疑问点
        }// end if
    }// end method rotate

    /**
     * 向服务器添加疑问点(标签)
     *
     * @param imgId           图片标签
     * @param markTypeValue   添加疑问点(标签)的类型
     * @param x               是疑问点(标签)的x坐标
     * @param y               是疑问点(标签)的y坐标
     * @param comment         是文字答案
     * @param file            是语音答案
     * @param seconds         是语音答案时长
     * @param showLoadingFlag 显示界面加载圈标识(true:显示，false:不显示)
     */
    private void uploadMark(int imgId, final int markTypeValue, final float x, final float y, String comment,
                            String file, int seconds, final boolean showLoadingFlag) {
        // POSTs a new mark with the page image id, type and fractions; text, file and seconds are
        // added only when present.
        try {
            if (showLoadingFlag) {
                CommonUtils.showLoading(getActivity());
            }
            RequestParams params = new RequestParams();
            params.put("imgId", imgId);
            params.put("markTypeValue", markTypeValue);
            params.put("x", Float.valueOf(x));
            params.put("y", Float.valueOf(y));
            if (!TextUtils.isEmpty(comment)) {
                params.put("comment", comment);
            }
            if (!TextUtils.isEmpty(file)) {
                params.put("file", new File(file));
            }
            if (seconds != -1) {
                params.put("seconds", seconds);
            }
            String url = String.format("https://homework.example/kkServer20/homework/teacher/%s/mark/0",
                    PersonalManager.getInstance().getUserInfo().getId());// 添加答案的地址
            // In the callback, comment, file, seconds and imgId are read as effectively final
            // method parameters, which is why a retry can pass them along unchanged.
            HttpControl.getInstance().requestJson(url, params, new HttpControl.JsonResponseListener() {

                @Override
                public void onResult(int statusCode, JSONObject jsonObject) {
                    if (jsonObject == null) {// 访问不到服务器或者json格式错误
                        CommonUtils.closeLoading();
                        CommonUtils.showToast(R.string.kk_net_error);
                        uploadMarkFailed(markTypeValue);
                    } else {
                        int errorCode = jsonObject.optInt("errorCode", -1);// 状态码(0:成功)
                        if (errorCode == 0) {
                            CommonUtils.closeLoading();
                            // On success the server's new mark id is read from content.imgMark,
                            // and the mark is drawn with that id, given the exact fractions, and
                            // appended to the page list.
                            JSONObject jsonContent = jsonObject.optJSONObject("content");
                            JSONObject jsonImgMark = jsonContent.optJSONObject("imgMark");
                            int markId = jsonImgMark.optInt("id");
                            showPostil();
                            RectF rawRectF = mRlZooms[mPageIndex].getRawMatrixRectF();
                            float viewWidth = rawRectF.width();
                            float viewHeight = rawRectF.height();
                            if (markTypeValue == 1) {// 正确
                                PostilItem postilItem = mRlAddPostils[mPageIndex].addRight(markId, (int) viewWidth,
                                        (int) viewHeight, (int) (x * viewWidth), (int) (y * viewHeight));
                                postilItem.setX(x);
                                postilItem.setY(y);
                                addPostilItem(postilItem);
                            } else if (markTypeValue == 2) {// 文字
                                PostilItem postilItem = mRlAddPostils[mPageIndex].addPostilByText(markId,
                                        1, comment, (int) viewWidth,
                                        (int) viewHeight, (int) (x * viewWidth), (int) (y * viewHeight), true, false);
                                postilItem.setX(x);
                                postilItem.setY(y);
                                addPostilItem(postilItem);
                            } else if (markTypeValue == 6) {// 录音
                                PostilItem postilItem = mRlAddPostils[mPageIndex].addPostilByVoice(markId,
                                        1, seconds, file, (int) viewWidth,
                                        (int) viewHeight, (int) (x * viewWidth), (int) (y * viewHeight), true, false);
                                postilItem.setX(x);
                                postilItem.setY(y);
                                addPostilItem(postilItem);
                                removeEmptyVoice();
                            }// end if
                            hidePostilPop();
                            mRlZooms[mPageIndex].invalidate();
                            isModify = true;
                        } else if (markTypeValue == 6
                                && mRequestCount < MAX_REQUEST_COUNT) {
                            mRequestCount++;
                            uploadMark(imgId, markTypeValue, x, y, comment, file, seconds, false);
                            mCheckHomeworkManager.uploadDebugInfo(errorCode, seconds, jsonObject.optString("errorMsg"), imgId, -1);
                        } else {
                            CommonUtils.closeLoading();
                            CommonUtils.showToast(R.string.kk_add_postil_failed);
                            uploadMarkFailed(markTypeValue);
                        }// end if
                    }// end if
                }
            });
        } catch (Exception e) {
            CommonUtils.closeLoading();
            CommonUtils.showToast(R.string.kk_add_postil_failed);
            uploadMarkFailed(markTypeValue);
            Logger.d("CheckHomeworkFragment uploadMark Exception:" + e.getMessage());
        }// end try
    }// end method uploadMark

    /**
     * 更新疑问点(标签)类型(把正确标签换成文字或录音答案)
     *
     * @param markId          标识
     * @param markTypeValue   标签类型
     * @param x               是疑问点(标签)的x坐标
     * @param y               是疑问点(标签)的y坐标
     * @param comment         是文字答案
     * @param file            是语音答案
     * @param seconds         是语音答案时长
     * @param showLoadingFlag 显示界面加载圈标识(true:显示，false:不显示)
     */
    private void updateMarkType(int markId, final int markTypeValue, final float x, final float y, String comment,
                                String file, int seconds, final boolean showLoadingFlag) {
        // Turns an existing right mark into a highlighted answer by POSTing newMarkType for that
        // mark id; it follows the same reply and retry pattern as uploadMark.
        try {
            if (showLoadingFlag) {
                CommonUtils.showLoading(getActivity());
            }
            RequestParams params = new RequestParams();
            params.put("newMarkType", markTypeValue);
            if (!TextUtils.isEmpty(comment)) {
                params.put("comment", comment);
            }
            if (!TextUtils.isEmpty(file)) {
                params.put("file", new File(file));
            }
            if (seconds != -1) {
                params.put("seconds", seconds);
            }
            String url = String.format("https://homework.example/kkServer20/homework/teacher/%s/checkmark/%s",
                    PersonalManager.getInstance().getUserInfo().getId(), markId);// 更改疑问点类型的地址
            HttpControl.getInstance().requestJson(url, params, new HttpControl.JsonResponseListener() {

                @Override
                public void onResult(int statusCode, JSONObject jsonObject) {
                    if (jsonObject == null) {// 访问不到服务器或者json格式错误
                        CommonUtils.closeLoading();
                        CommonUtils.showToast(R.string.kk_net_error);
                        uploadMarkFailed(markTypeValue);
                    } else {
                        int errorCode = jsonObject.optInt("errorCode", -1);// 状态码(0:成功)
                        if (errorCode == 0) {
                            CommonUtils.closeLoading();
                            showPostil();
                            RectF rawRectF = mRlZooms[mPageIndex].getRawMatrixRectF();
                            float viewWidth = rawRectF.width();
                            float viewHeight = rawRectF.height();
                            if (markTypeValue == 7) {// 高亮文字
                                PostilItem postilItem = mRlAddPostils[mPageIndex].addPostilByText(markId,
                                        0, comment, (int) viewWidth,
                                        (int) viewHeight, (int) (x * viewWidth), (int) (y * viewHeight), true, false);
                                postilItem.setX(x);
                                postilItem.setY(y);
                                // The new item has the same id as the old tick; it is appended
                                // before removePostilItem runs, so the first match, which
                                // removePostilItem drops, is the older tick entry.
                                addPostilItem(postilItem);
                                removePostilItem(mClickRightView);
                                mRlAddPostils[mPageIndex].removeView(mClickRightView);
                            } else if (markTypeValue == 8) {// 高亮录音
                                PostilItem postilItem = mRlAddPostils[mPageIndex].addPostilByVoice(markId,
                                        0, seconds, file,
                                        (int) viewWidth, (int) viewHeight, (int) (x * viewWidth), (int) (y * viewHeight),
                                        true, false);
                                postilItem.setX(x);
                                postilItem.setY(y);
                                addPostilItem(postilItem);
                                removeEmptyVoice();
                                removePostilItem(mClickRightView);
                                mRlAddPostils[mPageIndex].removeView(mClickRightView);
                            }// end if
                            hidePostilPop();
                            mRlZooms[mPageIndex].invalidate();
                            isModify = true;
                        } else if (markTypeValue == 8
                                && mRequestCount < MAX_REQUEST_COUNT) {
                            mRequestCount++;
                            updateMarkType(markId, markTypeValue, x, y, comment, file, seconds, false);
                            mCheckHomeworkManager.uploadDebugInfo(errorCode, seconds,
                                    jsonObject.optString("errorMsg"),-1, markId);
                        } else {
                            CommonUtils.closeLoading();
                            CommonUtils.showToast(R.string.kk_add_postil_failed);
                            uploadMarkFailed(markTypeValue);
                        }// end if
                    }// end if
                }
            });
        } catch (Exception e) {
            CommonUtils.closeLoading();
            CommonUtils.showToast(R.string.kk_add_postil_failed);
            uploadMarkFailed(markTypeValue);
            Logger.d("CheckHomeworkFragment uploadMark Exception:" + e.getMessage());
        }
    }// end method updateMarkType

    /**
     * 向服务器添加疑问点(标签)失败
     *
     * @param markTypeValue
     */
    private void uploadMarkFailed(int markTypeValue) {
        // Only the voice types leave a placeholder mark behind, so only they need it removed.
        if (markTypeValue == 8 || markTypeValue == 6) {
            removeEmptyVoice();
        }// end if
    }// end method uploadMarkFailed

    /**
     * 删除疑问点
     *
     * @param view
     */
    private void removePostilItem(View view) {
        // Removes the first entry on the current page whose id matches the view's tag; the break
        // right after removal stops the loop before the iterator can throw a
        // ConcurrentModificationException.
        Object obj = view.getTag();
        if (obj != null && obj instanceof PostilItem) {
            List<PostilItem> list = mListPages.get(mPageIndex).getListPostils();
            int id = ((PostilItem) obj).getId();
            if (list != null) {
                for (PostilItem postilItem : list) {
                    if (id == postilItem.getId()) {
                        list.remove(postilItem);
                        break;
                    }// end if
                }// end for
            }// end if
        }// end if
    }// end method removePostilItem

    /**
     * 添加本地内存疑问点
     *
     * @param postilItem
     */
    private void addPostilItem(PostilItem postilItem) {
        // A page that has no list yet gets a new one holding this item.
        if (postilItem != null) {
            List<PostilItem> list = mListPages.get(mPageIndex).getListPostils();
            if (list != null) {
                list.add(postilItem);
            } else {
                List<PostilItem> newList = new ArrayList<PostilItem>();
                newList.add(postilItem);
                mListPages.get(mPageIndex).setListPostils(newList);
            }// end if
        }// end if
    }// end method addPostilItem

    /**
     * 在本地内存修改疑问点坐标
     *
     * @param id 疑问点id
     * @param x
     * @param y
     */
    private void changePostilItem(int id, float x, float y) {
        // Updates only the first entry on the current page with a matching id.
        List<PostilItem> list = mListPages.get(mPageIndex).getListPostils();
        if (list != null) {
            for (PostilItem postilItem : list) {
                if (id == postilItem.getId()) {
                    postilItem.setX(x);
                    postilItem.setY(y);
                    break;
                }// end if
            }// end for
        }// end if
    }// end method changePostilItem

    /**
     * 通知作业列表更新
     */
    private void sendMessage() {
        // Drops the order from the manager's public and unfinished lists, tells both list
        // fragments to refresh with message 1, and clears the current item.
        int id = mHomeworkItem.getId();
        mCheckHomeworkManager.removePublicById(id);
        mCheckHomeworkManager.removeUnFinishedById(id);
        if (MainSubTwoFragment.mHandler != null) {
            MainSubTwoFragment.mHandler.sendEmptyMessage(1);
        }
        if (MainSubOneFragment.mHandler != null) {
            MainSubOneFragment.mHandler.sendEmptyMessage(1);
        }
        CheckHomeworkManager.getInstance().setCurrHomeworkItem(null);
    }// end method sendMessage

    private void back() {
        // While the record panel is open, back only hides it.
        if (mLlRecord.getVisibility() == View.VISIBLE) {
            mLlRecord.setVisibility(View.INVISIBLE);
        } else {
            FragmentControl.getInstance().goBack(getActivity());
            // The "saved" toast appears only if a mark was added, moved, removed or rotated.
            if (isModify) {
                CommonUtils.showToast("已保存当前操作");
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key press is routed to back().
        back();
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v == mIbBack// 返回
                || v == mIbCancel) {
            back();
        } else if (v == mBtCommit) {// 确定
            showCommitPostilDialog();
        } else if (v == mIbOpenDetail) {// 展开详情
            if (mLlDetail.getVisibility() == View.GONE) {
                mLlDetail.setVisibility(View.VISIBLE);
                mIbOpenDetail.setImageResource(R.drawable.kk_main_arrow_top);
                // Opening the details also switches off the voice icon animation.
                ToHighlightManager.getInstance().setDrawableAnim(mIvVoice, false);
            } else {
                mLlDetail.setVisibility(View.GONE);
                mIbOpenDetail.setImageResource(R.drawable.kk_main_arrow_down);
            }// end if
        } else if (v == mIvPostilStatus) {// 隐藏答案，显示答案
            // The eye button toggles only the current page's mark layer and keeps the state per
            // page, so onPageSelected can restore the icon.
            if (mBPostilStatus[mPageIndex]) {
                mIvPostilStatus.setImageResource(R.drawable.kk_homework_hide_postil);
                mRlAddPostils[mPageIndex].setVisibility(View.INVISIBLE);
            } else {
                mIvPostilStatus.setImageResource(R.drawable.kk_homework_show_postil);
                mRlAddPostils[mPageIndex].setVisibility(View.VISIBLE);
            }// end if
            mBPostilStatus[mPageIndex] = !mBPostilStatus[mPageIndex];
        } else if (v == mIvVoice) {// 播放录音
            voiceClick(mIvVoice, mVoiceUrl);
        } else if (v == mIvRotate) {// 旋转
            // Rotation needs the page bitmap to be loaded; the result returns through handler
            // message 3.
            if (mBmHomeWorks[mPageIndex] != null) {
                mCheckHomeworkManager.setBmRotate(mBmHomeWorks[mPageIndex]);
                ActivityControl.getInstance().startRotateHomeworkActivity(getActivity(),
                        mListPages.get(mPageIndex).getId());
            }// end if
        } else if (v == mIbStart) {
            // Starting needs the page list to have loaded.
            if (mListPages == null || mListPages.size() == 0) {
                CommonUtils.showToast(R.string.kk_loading_failed);
                return;
            }
            startCheckHomework();
        }
    }// end method onClick

    /**
     * 开始批改作业
     */
    private void startCheckHomework() {
        // Asks the server to claim this order for the teacher before any marking is allowed.
        CommonUtils.showLoading(getActivity());
        int tid = PersonalManager.getInstance().getUserInfo().getId(); // 老师id
        String url = String.format("https://homework.example/kkServer20/homework/teacher/%s/start/order/%s", tid,
                mHomeworkItem.getId());
        HttpControl.getInstance().requestJson(HttpControl.Method.POST, url, null,
                new HttpControl.JsonResponseListener() {

                    @Override
                    public void onResult(int statusCode, JSONObject jsonObject) {
                        if (isFinishing()) {
                            return;
                        }
                        CommonUtils.closeLoading();
                        if (jsonObject == null) {
                            CommonUtils.showToast(R.string.kk_loading_failed);
                        } else {
                            int errorCode = jsonObject.optInt("errorCode", -1);
                            if (errorCode == 0) {// 成功
                                try {
                                    JSONObject contentJo = jsonObject.optJSONObject("content");
                                    // A true result means the order was claimed. Otherwise status
                                    // 1 with no current order calls startFailed, while status 1,
                                    // or status 2 and above, with a current order shows the
                                    // manager's check dialog for that order. Any other status does
                                    // nothing.
                                    if (contentJo.optBoolean("result")) {// 返回结果为true，开始批改作业成功
                                        startSucc();
                                    } else {
                                        int status = contentJo.optInt("status");
                                        JSONObject curOrderJo = contentJo.optJSONObject("curOrder");
                                        if (status == 1) {
                                            if (curOrderJo == null) {
                                                startFailed();
                                            } else {
                                                mCheckHomeworkManager.setCurrHomeworkItem(mCheckHomeworkManager
                                                        .getItemByJson(curOrderJo, null, false));
                                                mCheckHomeworkManager.showCheckDialog(getActivity(), true);
                                            }
                                        } else if (status >= 2 && curOrderJo != null) {
                                            mCheckHomeworkManager.setCurrHomeworkItem(mCheckHomeworkManager
                                                    .getItemByJson(curOrderJo, null, false));
                                            mCheckHomeworkManager.setHintToHighlight(true);
                                            mCheckHomeworkManager.showCheckDialog(getActivity(), true);
                                        }
                                    }
                                } catch (Exception e) {
                                    CommonUtils.showToast(R.string.kk_loading_failed);
                                    Logger.d("CheckHomeworkFragment startCheckHomework Exception:" + e.getMessage());
                                }
                            } else {// 失败
                                CommonUtils.showToast(R.string.kk_loading_failed);
                            }// end if
                        }
                    }
                });
    }// end method startCheckHomework

    /**
     * 开始批改作业成功，设置状态
     */
    private void startSucc() {
        // Switches the screen into grading mode: paging unlocks and the page list is shared with
        // the manager through setViewStatus.
        isStart = true;
        setViewStatus();
        int id = mHomeworkItem.getId();
        mCheckHomeworkManager.removePublicById(id);
        // If the order was not in the unfinished list, -1 is sent in arg1 instead of the id.
        Boolean flag = mCheckHomeworkManager.updateUnFinishedStatusById(id);
        if(!flag){
            id = -1;
        }
        if (MainSubTwoFragment.mHandler != null) {
            MainSubTwoFragment.mHandler.sendEmptyMessage(1);
        }
        if (MainSubOneFragment.mHandler != null) {
            Message msg = new Message();
            msg.what = 2;
            msg.arg1 = id;
            MainSubOneFragment.mHandler.sendMessage(msg);
        }
        CheckHomeworkManager.getInstance().setCurrHomeworkItem(mHomeworkItem);
    }

    /**
     * 标记开始批改作业失败，设置状态
     */
    private void startFailed() {
        // Tells the teacher the order is already taken and removes it from the lists.
        showCheckedDialog();
        sendMessage();
    }

    /**
     * 批改作业已经被标记过状态的dialog提示
     */
    private void showCheckedDialog() {
        HomeworkHintDialog dialog = new HomeworkHintDialog(getContext());
        dialog.setStatus(0);
        dialog.show();
    }

    /**
     * 设置界面状态
     */
    private void setViewStatus() {
        // Back stays visible in both states; only the start bar, rotate bar, commit button and
        // paging lock change.
        if (isStart) {
            mLlStart.setVisibility(View.INVISIBLE);
            mLlRotate.setVisibility(View.VISIBLE);
            mIbBack.setVisibility(View.VISIBLE);
            mBtCommit.setVisibility(View.VISIBLE);
            mVpPics.setNoScroll(false);
            mCheckHomeworkManager.setListPages(mListPages);
        } else {
            mLlStart.setVisibility(View.VISIBLE);
            mLlRotate.setVisibility(View.INVISIBLE);
            mIbBack.setVisibility(View.VISIBLE);
            mBtCommit.setVisibility(View.INVISIBLE);
            mVpPics.setNoScroll(true);
        }
    }

    // 根据当前页 显示隐藏答案按钮
    private void changePostilText() {
        // Keeps the eye icon in step with the newly selected page's state.
        if (mBPostilStatus[mPageIndex]) {
            mIvPostilStatus.setImageResource(R.drawable.kk_homework_show_postil);
        } else {
            mIvPostilStatus.setImageResource(R.drawable.kk_homework_hide_postil);
        }
    }

    // 显示疑问点
    private void showPostil() {
        // Forces the current page's marks visible before a new mark is added.
        if (!mBPostilStatus[mPageIndex]) {
            mIvPostilStatus.setImageResource(R.drawable.kk_homework_show_postil);
            mRlAddPostils[mPageIndex].setVisibility(View.VISIBLE);
            mBPostilStatus[mPageIndex] = true;
        }
    }

    /**
     * pagerAdapter
     */
    private class NotePageAdapter extends PagerAdapter {

        /**
         * Serves the prebuilt page views; instantiateItem returns the view itself, so
         * isViewFromObject can compare identity.
         */
        @Override
        public int getCount() {
            return mPageViews.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Logger.d("destroyItem");
            container.removeView(mPageViews[position]);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(mPageViews[position]);
            return mPageViews[position];
        }
    }

    /**
     * pager change监听
     */
    private class NotePageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Every page-based action reads this index, so it must be set before anything else
            // reacts to the page change.
            mPageIndex = position;
            changePostilText();
            mTvPage.setText(position + 1 + "/" + mPageViews.length);
        }
    }

    // ui handler
    private Handler mUiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Message 1 carries text in obj, 2 a PostilItem in obj, 3 the angle in arg1, 4 a voice
            // path in obj with seconds in arg1; 5 and 6 add or remove the placeholder voice mark,
            // and 7 clears every page's marks and reloads the detail.
            switch (msg.what) {
                case 1:// 文字答案
                    String textPath = (String) msg.obj;
                    addPostilByText(textPath);
                    break;
                case 2:// 图片答案
                    PostilItem item = (PostilItem) msg.obj;
                    addPostilByImg(item);
                    isModify = true;
                    break;
                case 3:// 旋转作业
                    int degrees = msg.arg1;
                    rotate(degrees);
                    isModify = true;
                    break;
                case 4:// 录音答案
                    String voicePath = (String) msg.obj;
                    int seconds = msg.arg1;
                    addPostilByVoice(voicePath, seconds);
                    break;
                case 5:// 空录音标签
                    addPostilByEmptyVoice();
                    break;
                case 6:// 移除空录音标签
                    removeEmptyVoice();
                    break;
                case 7:// 重新加载疑问点
                    hidePostilPop();
                    for (AddPostilRelativeLayout rlAddPostil : mRlAddPostils) {
                        rlAddPostil.removeAllPostil();
                    }
                    getHomeworkInfo();
                    break;
            }// end switch
        }// end method handleMessage

    };// end handler

    // Start button, read by initView and onClick.
    private ImageButton mIbStart;

    // Mark actions for users with an organisation: save the mark as a standby postil, or delete
    // it. Each button needs its permission checks to pass; otherwise the dialog stays open.
    private void AddEndDeleteChooseDialog(final View view) {
        AddPostilDialog dialog = new AddPostilDialog(getActivity());
        dialog.setPositiveButtonOnClickListener(new BaseDialog.OnClickListener() {
            @Override
            public void onClick(BaseDialog dialog) {
                if (CommonUtils.checkCameraPermission(getActivity()) &&
                        CommonUtils.checkExternalStoragePermission(getActivity())) {
                    setStandbyPostilName(view);
                    dialog.dismiss();
                }
            }
        });
        dialog.setNegativeButtonOnClickListener(new BaseDialog.OnClickListener() {
            @Override
            public void onClick(BaseDialog dialog) {
                if (CommonUtils.checkExternalStoragePermission(getActivity())) {
                    removePostilDialog(view);
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    // Asks for a name and collects the tagged mark under it; an empty name shows a toast and keeps
    // the dialog open.
    private void setStandbyPostilName(final View view) {
        StandbyPostilName postilName = new StandbyPostilName(getActivity(), subjectName, addTime);
        postilName.setOnBtOkClickListener(new StandbyPostilName.onBtOkClickListener() {
            @Override
            public void confirm(BaseDialog dialog, String postilName) {
                if ((!postilName.equals("")) && (postilName.length() > 0)) {
                    Object obj = view.getTag();
                    if (obj != null && obj instanceof PostilItem) {
                        if (CommonUtils.isNetworkAvailable()) {
                            PageItem item = mListPages.get(mPageIndex);
                            PostilItem postilItem = (PostilItem) obj;
                            int markId = postilItem.getId();
                            uploadingCollectPostil(markId, PersonalManager.getInstance()
                                    .getUserInfo().getId(), postilName);
                        } else {
                            CommonUtils.showToast(R.string.kk_net_error);
                        }
                    }
                    dialog.dismiss();
                } else {
                    CommonUtils.showToast("请设置备用批注名称");
                }
            }
        });
        postilName.show();
    }

    // Opens the standby postil screen with the page image id, the pop anchor as fractions, and the
    // subject id; nothing opens without a network.
    private void StickupStandbyPostil() {
        showPostil();
        RectF rawRectF = mRlZooms[mPageIndex].getRawMatrixRectF();
        int[] point = getAddPostilPoint();
        float[] dstPoint = mRlAddPostils[mPageIndex].getXy((int) rawRectF.width(),
                (int) rawRectF.height(), point[0], point[1]);
        if (CommonUtils.isNetworkAvailable()) {
            float x = dstPoint[0];
            float y = dstPoint[1];
            int imgId = mListPages.get(mPageIndex).getId();
            ActivityControl.getInstance().startStandbyPostilActivity
                    (getActivity(), false, imgId, x, y, subjectId);
        } else {
            CommonUtils.showToast(R.string.kk_net_error);
        }
    }

    // POSTs the mark id, teacher id and name; error code 0 shows success, 404 shows already
    // collected, and any other code shows failure.
    private void uploadingCollectPostil(final int markId, final int tid, String name) {
        CommonUtils.showLoading(getActivity());
        RequestParams params = new RequestParams();
        params.put("markId", markId);
        params.put("tid", tid);
        params.put("name", name);
        String url = String.format("https://homework.example/kkServer20/teacher/markset");// 收藏备用批注的地址
        HttpControl.getInstance().requestJson(HttpControl.Method.POST, url, params,
                new HttpControl.JsonResponseListener() {

                    @Override
                    public void onResult(int statusCode, JSONObject jsonObject) {
                        CommonUtils.closeLoading();
                        if (jsonObject == null) {// 访问不到服务器或者json格式错误
                            CommonUtils.showToast(R.string.kk_net_error);
                        } else {
                            int errorCode = jsonObject.optInt("errorCode", -1);// 状态码(0:成功；404:已收藏)
                            if (errorCode == 0) {
                                CommonUtils.showToast(R.string.kk_upload_collect_postil_success);
                            } else if (jsonObject.optInt("errorCode", -1) == 404) {
                                CommonUtils.showToast(R.string.kk_upload_collect_postil_already);
                            } else {
                                CommonUtils.showToast(R.string.kk_upload_collect_postil_failed);
                            }
                        }
                    }
                });
    }

}
