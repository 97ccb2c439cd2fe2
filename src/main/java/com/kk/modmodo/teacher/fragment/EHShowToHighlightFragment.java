/*
 * Shows one reviewed homework as a swipeable set of zoomable page images, with the teacher's marks
 * and highlighted regions drawn over each page, plus the student's details and an optional voice
 * message. onCreateView reads the arguments and builds one view stack per page. The first window
 * focus measures the pager, installs the adapter and requests the order data; that data fills the
 * page list, loads each page bitmap and silently fetches the highlighted parts. Each loaded bitmap
 * is sized to the pager, then its marks and borders are placed from fractional coordinates scaled
 * by the zoom view's raw rect. Highlights are shared through ToHighlightManager's list and the
 * static mHandler (message 1 adds, 2 removes), and any change is reported when the view is
 * destroyed.
 */
package com.kk.modmodo.teacher.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.activity.MyApplication;
import com.kk.modmodo.teacher.bean.EmphasisItem;
import com.kk.modmodo.teacher.bean.HomeworkItem;
import com.kk.modmodo.teacher.bean.ImgAnswerItem;
import com.kk.modmodo.teacher.bean.PageItem;
import com.kk.modmodo.teacher.bean.PostilItem;
import com.kk.modmodo.teacher.dialog.ToHighlightHintDialog;
import com.kk.modmodo.teacher.personal.AnalyticJsonManager;
import com.kk.modmodo.teacher.personal.CheckHomeworkManager;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.personal.ToHighlightManager;
import com.kk.modmodo.teacher.personal.avatar.CircularImageView;
import com.kk.modmodo.teacher.personal.voice.PlayVoice;
import com.kk.modmodo.teacher.utils.ActivityControl;
import com.kk.modmodo.teacher.utils.BitmapUtils;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.FragmentControl;
import com.kk.modmodo.teacher.utils.GlobalHandler;
import com.kk.modmodo.teacher.utils.HttpControl;
import com.kk.modmodo.teacher.utils.Logger;
import com.kk.modmodo.teacher.widget.AddPostilRelativeLayout;
import com.kk.modmodo.teacher.widget.ZoomRelativeLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.utils.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({"HandlerLeak", "UseSparseArrays"})
public class EHShowToHighlightFragment extends BaseFragment implements View.OnClickListener {

    // True only between onCreateView and onDestroyView; it is static, so other code can ask
    // whether this screen exists without holding a reference to it.
    public static boolean isTop = false;
    // Points to mUiHandler while the view exists and is null otherwise, so senders must check for
    // null. Message 1 carries an EmphasisItem in obj to add; message 2 carries an id in arg1 and a
    // page index in arg2 to remove.
    public static Handler mHandler;
    private HomeworkItem mHomeworkItem;
    private CheckHomeworkManager mCheckHomeworkManager;
    private ImageButton mIbBack;
    private ViewPager mVpPics;
    // Per-page flag that is true while that page's mark layer is shown; initPageView sets every
    // entry to true and setPostilStatusText flips the current one.
    private boolean[] mBPostilStatus;
    private TextView mTvPostilStatus, mTvPostilStatus1;
    // The four view arrays below are indexed by page, sized by initData from the page count and
    // filled by initPageView, so index i always refers to the same page.
    private RelativeLayout[] mPageViews;
    private ZoomRelativeLayout[] mRlZooms;
    private AddPostilRelativeLayout[] mRlAddPostils;
    private ImageView[] mIvHomeWorks;
    // Per-page ratio of the source bitmap width to the displayed width; getDstSize writes it and
    // setBitmapToView overwrites it when it downscales.
    private double[] mProportions;
    // Measured pager size, set once on first window focus; it is 0 before that, so getDstSize must
    // not run earlier.
    private int mViewPageWidth, mViewPageHeight;
    private ImageButton mIbOpenDetail;
    private LinearLayout mLlDetail;
    private CircularImageView mCiAvatar;
    private LinearLayout mLlVoice;
    private ImageView mIvVoice;
    private TextView mTvVoiceLen, mTvNoVoiceMsg;
    private TextView mTvRightNum, mTvWrongNum, mTvName, mTvSubject, mTvTimes, mTvSearchEmphasis, mTvPage;
    private LinearLayout mLlSearchEmphasis;
    private PlayVoice mPlayVoice;
    // View whose animation shows the voice that is playing now; voiceClick compares against it to
    // decide between stop and play.
    private View mPlayingView;
    private String mVoiceUrl;
    // Keeps the refreshUI redraw loop going; playVoice sets it and stopVoice clears it.
    private boolean isPlaying;
    // Distinct ids of wrong-type marks covered by highlights; checkToHighlight rebuilds it on each
    // call.
    private HashSet<Integer> mWrongIds = new HashSet<>();
    private TextView mTvTitle, mTvTitle1;

    private ImageView kk_homework_share_icon;
    private SHARE_MEDIA[] displaylist;
    private UMShareListener umShareListener;

    private ImageButton mIbToHighlight;
    // Tick and cross counts, first from the homework item and then from the order response;
    // checkToHighlight and the highlight button read them.
    private int mRightNum, mWrongNum;
    // Ensures the pager setup in onWindowFocusChanged runs only on the first gain of focus.
    private boolean isFirstHasFocus = true;

    // Index of the page the pager shows now; taps, voice redraws, status toggles and new
    // highlights all act on this page.
    private int mPageIndex;
    // Null until the order response is parsed; click handlers test it to tell whether the pages
    // are loaded.
    private List<PageItem> mListPages;
    // From argument "data1"; when false the highlight button is hidden but keeps its space.
    private boolean isToHighlight;
    // From argument "data2"; when false the back button is hidden, the second status text does the
    // toggling, and leaving is gated by checkToHighlight.
    private boolean isBack;
    // Homework date label such as "4月26日", built in updateUI and stamped onto new highlights.
    private String mDate;

    // Set whenever the handler adds or removes a highlight; onDestroyView then reports the new
    // count, and back() shows a saved notice.
    private boolean isModifyEmphasis;

    // Reads the arguments, inflates the layout and builds all views. The "data" argument must hold
    // a HomeworkItem, since its voice URL is read right away.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mCheckHomeworkManager = CheckHomeworkManager.getInstance();
        Bundle bundle = getArguments();
        if (bundle != null) {
            mHomeworkItem = (HomeworkItem) bundle.getSerializable("data");
            isToHighlight = bundle.getBoolean("data1");
            isBack = bundle.getBoolean("data2");
        }
        // The completion listener is a field initializer, so it already exists when this
        // constructor receives it.
        mPlayVoice = new PlayVoice(myOnCompletionListener);
        mVoiceUrl = mHomeworkItem.getVoiceUrl();

        mViewFragment = inflater.inflate(R.layout.kk_fragment_show_to_highlight_eh, container, false);
        initView();
        // The handler is published only after initView, so incoming messages find the per-page
        // arrays already built.
        mHandler = mUiHandler;
        isTop = true;

        initUMShareListener();

        return mViewFragment;
    }

    // refreshEmphasis runs first because it reads the shared highlight list, which this method
    // clears at its end; clearing both shared lists makes the next screen start from null and
    // fetch again.
    @Override
    public void onDestroyView() {
        //如果有变化则回调刷新数据

        refreshEmphasis();

        super.onDestroyView();

        mHandler = null;
        isTop = false;

        if (mPlayVoice != null && mPlayVoice.isPlaying()) {
            mPlayVoice.stop();
        }

        ToHighlightManager.getInstance().clearListEmphasis();
        CheckHomeworkManager.getInstance().clearListPages();
    }

    // Does nothing unless highlights changed here. The finished count is the size of the shared
    // list, for example 3 items gives 3, and it is used to update the homework's status and to
    // post the finish and single-homework messages.
    private void refreshEmphasis() {
        if(isModifyEmphasis) {
            List<EmphasisItem> listEmphasis = ToHighlightManager.getInstance().getListEmphasis();
            int finishedNum = 0;
            if(listEmphasis != null) {
                finishedNum = listEmphasis.size();
            }

            // The report data is cleared before the report message is sent, so the report is
            // rebuilt rather than merged with stale data.
            mCheckHomeworkManager.clearReportData();
            mCheckHomeworkManager.sendMessageToReport();

            int hid = mHomeworkItem.getId();

            //更新状态
            mCheckHomeworkManager.updateFinishedEmphasisNum(hid, finishedNum);
            //完成作业
            mCheckHomeworkManager.sendMessageToFinishHomework(hid, finishedNum);
            //单条作业
            mCheckHomeworkManager.sendMessageToSingleHomework(hid, finishedNum);
        }
    }


    // Order matters here: setViewStatus needs mIbBack, initData must allocate the arrays before
    // initPageView fills them, and updateUI reads mPageViews.length for the page labels.
    private void initView() {
        mTvTitle = (TextView) mViewFragment.findViewById(R.id.kk_tv_title);
        mTvTitle1 = (TextView) mViewFragment.findViewById(R.id.kk_tv_title1);
        mIbBack = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_back);
        mIbBack.setOnClickListener(this);
        mVpPics = (ViewPager) mViewFragment.findViewById(R.id.kk_viewpager);
        mVpPics.setOnPageChangeListener(new NotePageChangeListener());
        mTvPostilStatus = (TextView) mViewFragment.findViewById(R.id.kk_tv_postil_status);
        CommonUtils.setRightBtTextColor(mTvPostilStatus);
        mTvPostilStatus.setOnClickListener(this);
        mTvPostilStatus1 = (TextView) mViewFragment.findViewById(R.id.kk_tv_postil_status1);
        CommonUtils.setRightBtTextColor(mTvPostilStatus1);
        mTvPostilStatus1.setOnClickListener(this);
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
        mTvRightNum = (TextView) mViewFragment.findViewById(R.id.kk_tv_right);
        mTvWrongNum = (TextView) mViewFragment.findViewById(R.id.kk_tv_wrong);
        mTvName = (TextView) mViewFragment.findViewById(R.id.kk_tv_name);
        mTvSubject = (TextView) mViewFragment.findViewById(R.id.kk_tv_subject);
        mTvTimes = (TextView) mViewFragment.findViewById(R.id.kk_tv_times);
        mLlSearchEmphasis = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_search_emphasis);
        mLlSearchEmphasis.setOnClickListener(this);
        mTvSearchEmphasis = (TextView) mViewFragment.findViewById(R.id.kk_tv_search_emphasis);
        mTvPage = (TextView) mViewFragment.findViewById(R.id.kk_tv_page);

        mIbToHighlight = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_to_highlight);
        mIbToHighlight.setOnClickListener(this);
        // INVISIBLE rather than GONE keeps the layout spacing the same whether or not the button
        // is offered.
        if (!isToHighlight) {
            mIbToHighlight.setVisibility(View.INVISIBLE);
        }

        kk_homework_share_icon = (ImageView)mViewFragment.findViewById(R.id.kk_homework_share_icon);  //分享控件
        kk_homework_share_icon.setOnClickListener(this);


        setViewStatus();
        initData();
        initPageView();
        updateUI();
    }

    // When back is not allowed, the right-hand text becomes a "done" action (see onClick) and the
    // second status text takes over showing and hiding the marks.
    private void setViewStatus() {
        if (!isBack) {
            mIbBack.setVisibility(View.INVISIBLE);
            mTvPostilStatus1.setVisibility(View.VISIBLE);
            mTvPostilStatus.setText(R.string.kk_done);
        }
    }

    // Every per-page array gets the homework's page count, so a count of 0 yields an empty pager.
    private void initData() {
        int arrayLen = mHomeworkItem.getPageCount();
        mPageViews = new RelativeLayout[arrayLen];
        mRlAddPostils = new AddPostilRelativeLayout[arrayLen];
        mRlZooms = new ZoomRelativeLayout[arrayLen];
        mIvHomeWorks = new ImageView[arrayLen];
        mBPostilStatus = new boolean[arrayLen];
        mProportions = new double[arrayLen];
    }

    // Fills the header and detail panel from the homework item. Avatar and voice are optional:
    // without a voice URL a "no message" text replaces the voice row.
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
            mTvVoiceLen.setText(mHomeworkItem.getVoiceLen() + "\"");
        }
        mTvName.setText(mHomeworkItem.getName());
        String province = mHomeworkItem.getProvince();
        String city = mHomeworkItem.getCity();
        // Builds the region label: "A" and "B" give "A.B", equal values give "A", only a city
        // gives the city, and null or the literal text "null" gives an empty label.
        if (province != null && city != null) {
            if (!province.equals(city)) {
                province = province + "." + city;
            }
        } else if (city != null) {
            province = city;
        }
        if (province == null || province.equals("null")) {
            province = "";
        }

        // Grade, textbook and region are separated by full-width spaces.
        mTvSubject.setText(mHomeworkItem.getGrade() + "　" + mHomeworkItem.getTextbook() + "　" + province);

        String date = mHomeworkItem.getDate();
        String time = mHomeworkItem.getTime();
        mTvTimes.setText(time);
        // The page counter starts at the first page; onPageSelected updates it afterwards.
        mTvPage.setText("1/" + mPageViews.length);
        if (!TextUtils.isEmpty(date)) {
            // A dashed date such as "2019-04-26" becomes "4月26日", with one leading zero stripped
            // from month and day; any other form just has 天 replaced by 日, so "今天22:42" becomes
            // "今日22:42".
            String[] strArray = date.split("-");
            if (strArray != null && strArray.length == 3) {
                //2019-04-26
                String month = strArray[1];
                if (strArray[1].charAt(0) == '0') {
                    month = strArray[1].substring(1, strArray[1].length());
                }
                String day = strArray[2];
                if (strArray[2].charAt(0) == '0') {
                    day = strArray[2].substring(1, strArray[2].length());
                }
                mDate = month + "月" + day + "日";
                mTvTitle.setText(mDate + "作业（共" + mPageViews.length + "页）");
            } else {
                //今天22:42
                mDate = date.replace("天", "日");
                mTvTitle.setText(mDate + "作业（共" + mPageViews.length + "页）");
            }
        }

        // Status 3 shows when the homework was read. If the close date gives the same label as
        // mDate, only the close time is shown, otherwise date and time; with no close date the
        // line is hidden. Every other status shows the unread text.
        if (mHomeworkItem.getStatus() == 3) {
            String closeDate = mHomeworkItem.getCloseDate();
            String closeTime = mHomeworkItem.getCloseTime();
            if (!TextUtils.isEmpty(closeDate)) {
                String[] strArray = closeDate.split("-");

                // The close date goes through the same two-branch formatting as the homework date,
                // so the equality test below compares labels of the same form.
                String newDate = "";
                if (strArray != null && strArray.length == 3) {
                    //2019-04-26
                    String month = strArray[1];
                    if (strArray[1].charAt(0) == '0') {
                        month = strArray[1].substring(1, strArray[1].length());
                    }

                    String day = strArray[2];
                    if (strArray[2].charAt(0) == '0') {
                        day = strArray[2].substring(1, strArray[2].length());
                    }
                    newDate = month + "月" + day + "日";
                } else {
                    //今天22:42
                    newDate = closeDate.replace("天", "日");
                }

                if (!newDate.equals(mDate)) {
                    mTvTitle1.setText(newDate + " " + closeTime + "已阅");
                } else {
                    mTvTitle1.setText(closeTime + "已阅");
                }
            } else {
                mTvTitle1.setVisibility(View.GONE);
            }
        } else {
            mTvTitle1.setText("未查阅");
        }

        setPostilNum(mHomeworkItem.getRightNum(), mHomeworkItem.getWrongNum());
    }

    // Stores the counts and shows the greyed highlight icon when both are 0 or less; onClick
    // applies the same test to refuse highlighting an uncorrected homework.
    private void setPostilNum(int tickCount, int crossCount) {
        mTvRightNum.setText(tickCount + "");
        mTvWrongNum.setText(crossCount + "");
        mRightNum = tickCount;
        mWrongNum = crossCount;

        if (mRightNum <= 0 && mWrongNum <= 0) {
            mIbToHighlight.setImageResource(R.drawable.kk_homework_to_highlight_d);
        } else {
            mIbToHighlight.setImageResource(R.drawable.kk_homework_to_highlight);
        }
    }

    // The pager has no size until it is laid out, so setup waits for the first focus. Each page
    // gets the placeholder bitmap, and the offscreen limit equals the page count so every page
    // stays attached. Only then is the adapter set and the order requested.
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (isFirstHasFocus && hasFocus) {
            isFirstHasFocus = false;
            mViewPageWidth = mVpPics.getWidth();
            mViewPageHeight = mVpPics.getHeight();

            for (int i = 0; i < mPageViews.length; i++) {
                mIvHomeWorks[i].setImageBitmap(mCheckHomeworkManager.getBmDefCheck());
            }
            mVpPics.setOffscreenPageLimit(mPageViews.length);
            mVpPics.setAdapter(new NotePageAdapter());

            getHomeworkInfo();
        }
    }

    // Requests the order for this teacher and homework. The callback checks isFinishing before
    // touching any view, and a null response only shows a failure toast.
    private void getHomeworkInfo() {
        CommonUtils.showLoading(getActivity());
        //获取userid
        int tid = PersonalManager.getInstance().getUserInfo().getId();
        final String url = String.format("https://server.example/kkServer20/homework/teacher/%s/order/%s", tid, mHomeworkItem.getId());
        HttpControl.getInstance().requestJson(url, new HttpControl.JsonResponseListener() {
            public void onResult(int statusCode, JSONObject jsonObject) {
                if (isFinishing()) {
                    return;
                }
                CommonUtils.closeLoading();
                if (jsonObject == null) {
                    CommonUtils.showToast(R.string.kk_loading_failed);
                } else {
                    analyticPostilInfo(jsonObject);
                }
            }
        });
    }

    // errorCode defaults to -1, so a missing code counts as failure. On success the mark counts
    // from content.order.markCount replace the item's counts and the pages are parsed; an empty
    // page list also counts as failure, and any exception, such as a missing content object, shows
    // the network error.
    private void analyticPostilInfo(JSONObject jsonObject) {
        try {
            int errorCode = jsonObject.optInt("errorCode", -1);
            if (0 == errorCode) {
                JSONObject jsonContent = jsonObject.optJSONObject("content");
                JSONObject markCountJo = jsonContent.optJSONObject("order").optJSONObject("markCount");
                setPostilNum(markCountJo.optInt("tickCount"), markCountJo.optInt("crossCount"));
                List<PageItem> list = AnalyticJsonManager.getInstance()
                        .analyticPageInfo(jsonContent.optJSONObject("order"), mHomeworkItem);
                if (list.size() > 0) {
                    fillData(list);
                } else {
                    CommonUtils.showToast(R.string.kk_loading_failed);
                }
            } else {
                CommonUtils.showToast(R.string.kk_loading_failed);
            }
        } catch (Exception e) {
            Logger.d("CheckHomeworkFragment getHomeworkInfo Exception:" + e.getMessage());
            CommonUtils.showToast(R.string.kk_net_error);
        }
    }

    // Shares the page list, starts one asynchronous image load per page, then fetches highlights
    // silently. The highlights and the images can therefore arrive in either order, which is why
    // both restoreEmphasis and restorePageEmphasis exist.
    private void fillData(List<PageItem> list) {
        mListPages = list;
        mCheckHomeworkManager.setListPages(mListPages);
        for (int j = 0; j < list.size(); j++) {
            PageItem pageItem = list.get(j);
            getBitmapByUrl(pageItem.getUrl(), j);
        }

        getKeyImgPartsInfo(false);
    }

    // An empty URL leaves that page on its placeholder. When the load completes, the page is sized
    // first, because placing marks and borders reads the zoom view's raw rect that setBitmapToView
    // sets up.
    private void getBitmapByUrl(String url, final int index) {
        if (!TextUtils.isEmpty(url)) {
            ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (loadedImage != null) {
                        if (isFinishing()) {
                            return;
                        }
                        setBitmapToView(loadedImage, index);
                        restorePostils(index);
                        restorePageEmphasis(index);
                    }
                }
            });
        }
    }

    // Mark coordinates are fractions of the displayed image; for example x 0.25 on a rect 800 wide
    // places the mark at 200. Type 0 adds a tick. Types 1/5, 2/6 and 4/7 add text, image and voice
    // marks, passing 1 for the first of each pair and 0 for the second. Type 8 adds a compound
    // icon from its sub item, or a feedback icon when there is none. Other types are skipped.
    private void restorePostils(int index) {
        List<PostilItem> list = mListPages.get(index).getListPostils();
        if (list != null && list.size() > 0) {
            RectF rectF = mRlZooms[index].getRawMatrixRectF();
            float viewWidth = rectF.width();
            float viewHeight = rectF.height();
            for (int i = 0; i < list.size(); i++) {
                PostilItem item = list.get(i);
                int type = item.getType();
                int id = item.getId();
                float x = item.getX();
                float y = item.getY();
                if (type == 0) {
                    mRlAddPostils[index].addRight(id, (int) viewWidth, (int) viewHeight, (int) (x * viewWidth), (int) (y * viewHeight));
                } else if (type == 1 ||
                        type == 5) {
                    mRlAddPostils[index].addPostilByText(id, type == 1 ? 1 : 0,
                            item.getText(), (int) viewWidth, (int) viewHeight, (int) (x * viewWidth), (int) (y * viewHeight),
                            item.isLeft(), false);
                } else if (type == 2 ||
                        type == 6) {
                    mRlAddPostils[index].addPostilByImg(id, type == 2 ? 1 : 0,
                            item.getItem(), (int) viewWidth, (int) viewHeight, (int) (x * viewWidth), (int) (y * viewHeight),
                            item.isLeft(), false);
                } else if (type == 4 ||
                        type == 7) {
                    mRlAddPostils[index].addPostilByVoice(id, type == 4 ? 1 : 0,
                            item.getSeconds(), item.getText(), (int) viewWidth, (int) viewHeight, (int) (x * viewWidth),
                            (int) (y * viewHeight), item.isLeft(), false);
                } else if (type == 8) {
                    PostilItem subItem = item.getSubPi();
                    if (subItem != null) { //复合评语
                        int subType = subItem.getType();
                        if (subType == 1 ||
                                subType == 5) {
                            mRlAddPostils[index].addFuheIconByText(id, item.getText(), subItem.getText(),
                                    subType == 1 ? 1 : 0, item.getRecheckResult(),
                                    (int) viewWidth, (int) viewHeight, (int) (x * viewWidth), (int) (y * viewHeight));
                        } else if (subType == 4 ||
                                subType == 7) {
                            mRlAddPostils[index].addFuheIconByVoice(id, item.getText(), subItem.getText(),
                                    subItem.getSeconds(), subType == 4 ? 1 : 0,
                                    item.getRecheckResult(), (int) viewWidth, (int) viewHeight,
                                    (int) (x * viewWidth), (int) (y * viewHeight));
                        } else if (subType == 2 ||
                                subType == 6) {
                            mRlAddPostils[index].addFuheIconByImg(id, item.getText(),
                                    subItem.getItem(), subType == 2 ? 1 : 0,
                                    item.getRecheckResult(), (int) viewWidth, (int) viewHeight,
                                    (int) (x * viewWidth), (int) (y * viewHeight));
                        }
                    } else {
                        //单独评语
                        mRlAddPostils[index].addFeedbackIcon(id, item.getText(), (int) viewWidth, (int) viewHeight, (int) (x * viewWidth), (int) (y * viewHeight));
                    }
                }
            }
            // One redraw after all marks are added, rather than one per mark.
            mRlZooms[index].invalidate();
        }
    }

    // If the target size is at least the bitmap size in both dimensions, the bitmap is used as is
    // and the layout size stretches it. Otherwise it is downscaled, and the source is recycled
    // only when a different bitmap came back.
    private void setBitmapToView(Bitmap bm, int index) {
        int[] imgSize = {bm.getWidth(), bm.getHeight()};//原始图片
        int[] dstSize = getDstSize(imgSize, index);//按View宽高缩放
        resetViewSize(index, dstSize[0], dstSize[1]);

        // Worked case: a 2000x1000 bitmap in a 1000x1500 pager gets a 1000x500 target, which is
        // smaller, so this takes the downscale branch.
        if (dstSize[0] >= imgSize[0] && dstSize[1] >= imgSize[1]) {
            mIvHomeWorks[index].setImageBitmap(bm);
        } else {
            Bitmap newBm = BitmapUtils.zoomBitmap(bm, dstSize[0], dstSize[1]);
            if (!bm.equals(newBm)) {
                if (!bm.isRecycled()) {
                    bm.recycle();
                }
            }
            // The ratio is recomputed from the bitmap actually produced; in the case above
            // 1000/1000 gives 1.
            mProportions[index] = newBm.getWidth() * 1.0 / dstSize[0];//放大后的宽度相当于原始大小
            mIvHomeWorks[index].setImageBitmap(newBm);
        }
        // The zoom view is told the content size and the pager size, which its raw rect is based
        // on.
        mRlZooms[index].setChildSize(dstSize[0], dstSize[1], mViewPageWidth, mViewPageHeight);
    }

    // Two passes. The first shrinks a bitmap larger than the pager to fit inside it, and the
    // second scales the result by the smaller of the two fit factors, so small images are enlarged
    // to fit. For example 400x300 in 1000x1500 skips the first pass; the second uses min(2.5, 5) =
    // 2.5, giving 1000x750 and a ratio of 400/1000 = 0.4. The int casts truncate.
    private int[] getDstSize(int[] imgSize, int index) {
        int dstWidth, dstHeight;
        int[] dstSize = new int[2];
        if (imgSize[0] > mViewPageWidth || imgSize[1] > mViewPageHeight) {
            double scaleX = mViewPageWidth * 1.0 / imgSize[0];
            double scaleY = mViewPageHeight * 1.0 / imgSize[1];

            // Taking the smaller factor keeps both dimensions inside the pager while preserving
            // the aspect ratio.
            if (scaleX > scaleY) {
                scaleX = scaleY;
            }
            dstWidth = (int) (imgSize[0] * scaleX);
            dstHeight = (int) (imgSize[1] * scaleX);
        } else { //原始图片比view小的，只能放大
            dstWidth = imgSize[0];
            dstHeight = imgSize[1];
        }

        // For an image that was already shrunk this factor is close to 1, so the second pass
        // mostly affects small images.
        double scaleX = mViewPageWidth * 1.0 / dstWidth;
        double scaleY = mViewPageHeight * 1.0 / dstHeight;
        if (scaleX > scaleY) {
            scaleX = scaleY;
        }
        dstWidth = (int) (dstWidth * scaleX);
        dstHeight = (int) (dstHeight * scaleX);

        mProportions[index] = imgSize[0] * 1.0 / dstWidth;//后面进行缩放后，则dstWidth，相当于imgSize[0]
        dstSize[0] = dstWidth;
        dstSize[1] = dstHeight;
        return dstSize;
    }

    // The image and the mark layer get the same size so that fractional mark coordinates line up
    // with the picture; the existing layout params are changed in place.
    private void resetViewSize(int index, int dstWidth, int dstHeight) {
        mIvHomeWorks[index].getLayoutParams().width = dstWidth;
        mIvHomeWorks[index].getLayoutParams().height = dstHeight;

        mRlAddPostils[index].getLayoutParams().width = dstWidth;
        mRlAddPostils[index].getLayoutParams().height = dstHeight;
    }

    // Builds each page as a RelativeLayout holding a ZoomRelativeLayout, which holds a centered
    // ImageView and then a centered mark layer. The mark layer is added second, so it draws above
    // the image and zooms with it.
    private void initPageView() {
        for (int i = 0; i < mPageViews.length; i++) {
            RelativeLayout rlPageView = new RelativeLayout(getActivity());
            ViewPager.LayoutParams rlViewPageParams = new ViewPager.LayoutParams();
            rlViewPageParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            rlViewPageParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            rlPageView.setLayoutParams(rlViewPageParams);

            ZoomRelativeLayout zoomView = new ZoomRelativeLayout(getActivity());
            RelativeLayout.LayoutParams zoomParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Ids 10000 + i give each page's zoom view a distinct id.
            int id = i + 10000;
            zoomView.setId(id);
            zoomView.setLayoutParams(zoomParams);
            rlPageView.addView(zoomView);

            ImageView ivHomework = new ImageView(getActivity());
            RelativeLayout.LayoutParams ivHomeworkParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ivHomeworkParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            ivHomework.setLayoutParams(ivHomeworkParams);
            zoomView.addView(ivHomework);

            AddPostilRelativeLayout picTagView = new AddPostilRelativeLayout(getActivity());
            RelativeLayout.LayoutParams picTagViewParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            picTagViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            picTagView.setLayoutParams(picTagViewParams);
            zoomView.addView(picTagView);

            setZoomViewGestureListener(zoomView);
            mPageViews[i] = rlPageView;

            mRlZooms[i] = zoomView;
            mIvHomeWorks[i] = ivHomework;
            mRlAddPostils[i] = picTagView;

            // Marks start visible on every page, matching the initial label.
            mBPostilStatus[i] = true;
        }
    }

    // Only single taps do anything; the tap point is looked up in the mark layer of the page shown
    // now.
    private void setZoomViewGestureListener(ZoomRelativeLayout zoomView) {
        zoomView.setMyOnGestureListener(new ZoomRelativeLayout.MyOnGestureListener() {
            @Override
            public void onLongPress(int x, int y, int lpX, int lpY) {
            }

            @Override
            public void onDown(int x, int y) {
            }

            @Override
            public void onSingleTapConfirmed(int x, int y) {
                View childView = mRlAddPostils[mPageIndex].getChildView(x, y);
                postilClick(childView);
            }
        });
    }

    // Acts on the tapped mark's PostilItem tag, in priority order. Any mark with an image answer
    // opens the search and add-voice screen. Voice types 4/7 play through the first TextView
    // inside a LinearLayout. For type 8, click type 2 opens the screen when the sub item has an
    // image, click type 1 plays the sub item's voice through the child tagged "voice"+id, and any
    // other click expands the detail view. Other types do nothing.
    private void postilClick(View childView) {
        if (childView != null) {
            Object object = childView.getTag();
            if (object != null && object instanceof PostilItem) {
                PostilItem postilItem = (PostilItem) object;
                int type = postilItem.getType();

                {

                    ImgAnswerItem imgItem = postilItem.getItem();
                    if (imgItem != null) {
                        ActivityControl.getInstance().startSearchAddVoiceActivity(getActivity(), postilItem);
                        return;
                    }

                    if (type == 4 ||
                            type == 7) {
                        String voicePath = postilItem.getText();
                        if (!TextUtils.isEmpty(voicePath)) {
                            if (childView instanceof LinearLayout) {
                                LinearLayout ll = (LinearLayout) childView;
                                for (int i = 0; i < ll.getChildCount(); i++) {
                                    View cView = ll.getChildAt(i);
                                    if (cView instanceof TextView) {
                                        voiceClick(cView, voicePath);
                                        break;
                                    }
                                }
                            }
                        }
                        return;
                    }

                    if (type == 8) {
                        if (postilItem.getClickType() == 2) {
                            PostilItem subItem = postilItem.getSubPi();
                            if (subItem != null) {
                                ImgAnswerItem imgAnswerItem = subItem.getItem();
                                if (imgAnswerItem != null) {
                                    ActivityControl.getInstance().startSearchAddVoiceActivity(getActivity(), postilItem);
                                }
                            }
                            return;
                        } else if (postilItem.getClickType() == 1) {
                            View tvView = childView.findViewWithTag("voice" + postilItem.getId());
                            if (tvView != null) {
                                PostilItem subItem = postilItem.getSubPi();
                                if (subItem != null) {
                                    String voicePath = subItem.getText();
                                    if (!TextUtils.isEmpty(voicePath)) {
                                        voiceClick(tvView, voicePath);
                                    }
                                }
                            }
                            return;
                        }

                        // The detail views are sized from the current page's raw rect and placed
                        // with the bounds stored on the mark.
                        RectF rectF = mRlZooms[mPageIndex].getRawMatrixRectF();
                        float viewWidth = rectF.width();
                        float viewHeight = rectF.height();
                        PostilItem subItem = postilItem.getSubPi();
                        if (subItem != null) {
                            int subType = subItem.getType();
                            if (subType == 1 ||
                                    subType == 5) {
                                mRlAddPostils[mPageIndex].addFuheDetailByText(childView, postilItem.getText(),
                                        subItem.getText(), subType == 1 ? 1 : 0,
                                        postilItem.getRecheckResult(), (int) viewWidth, (int) viewHeight,
                                        postilItem.getLeft(), postilItem.getTop(), postilItem.getRight());
                            } else if (subType == 4 ||
                                    subType == 7) {
                                mRlAddPostils[mPageIndex].addFuheDetailByVoice(childView, postilItem.getId(),
                                        postilItem.getText(), subItem.getText(), subItem.getSeconds(),
                                        subType == 4 ? 1 : 0,
                                        postilItem.getRecheckResult(), (int) viewWidth, (int) viewHeight,
                                        postilItem.getLeft(), postilItem.getTop(), postilItem.getRight());
                            } else if (subType == 2 ||
                                    subType == 6) {
                                mRlAddPostils[mPageIndex].addFuheDetailByImg(childView, postilItem.getId(),
                                        postilItem.getText(), subItem.getItem(),
                                        subType == 2 ? 1 : 0, postilItem.getRecheckResult(),
                                        (int) viewWidth, (int) viewHeight, postilItem.getLeft(),
                                        postilItem.getTop(), postilItem.getRight());
                            }
                        } else {
                            mRlAddPostils[mPageIndex].addFeedbackDetail(childView, postilItem.getText(), (int) viewWidth,
                                    (int) viewHeight, postilItem.getLeft(), postilItem.getRight(), postilItem.getTop());
                        }
                        //缩放的情况下才需要
                        if (mRlZooms[mPageIndex].getPostScale() != 1) {
                            mRlZooms[mPageIndex].invalidate();
                        }
                    }
                }
            }
        }
    }

    // Tapping the view that is playing stops it; tapping any other view switches playback to it.
    // The header voice icon and mark views share this path, so only one voice plays at a time.
    private void voiceClick(View tvView, String voicePath) {
        if (mPlayVoice.isPlaying() && tvView == mPlayingView) {
            stopVoice(mPlayingView);
        } else {
            playVoice(voicePath, tvView);
            mPlayingView = tvView;
        }
    }

    // The previous view's animation is stopped first; isPlaying is set before refreshUI because
    // its redraw loop checks that flag.
    private void playVoice(String url, View view) {
        stopVoice(mPlayingView);
        playAnim(view);
        mPlayVoice.play(url);
        isPlaying = true;
        refreshUI();
    }

    private void playAnim(View v) {
        ToHighlightManager.getInstance().setDrawableAnim(v, true);
    }

    // Also used by the completion listener. A redraw is forced only on a zoomed page, so the
    // stopped animation is not left drawn on stale zoom content.
    private void stopVoice(View view) {
        mPlayVoice.stop();
        stopAnim(view);
        isPlaying = false;
        if (mRlZooms[mPageIndex].getPostScale() != 1) {
            mRlZooms[mPageIndex].invalidate();
        }
    }

    private void stopAnim(View v) {
        ToHighlightManager.getInstance().setDrawableAnim(v, false);
    }

    // On a zoomed page the content is redrawn every 300 ms while a voice plays, so the animated
    // voice icon keeps updating. Each tick reposts itself, and the loop ends once isPlaying is
    // false or the fragment is finishing. Each tick uses the page shown at that moment.
    private void refreshUI() {
        //缩放的情况下才需要
        if (mRlZooms[mPageIndex].getPostScale() != 1) {
            GlobalHandler.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    }
                    if (isPlaying) {
                        mRlZooms[mPageIndex].invalidate();
                        refreshUI();
                        Logger.d("ShowToHighlightFragment refreshUI");
                    }
                }
            }, 300);
        }
    }

    // While the manager is in hint mode and its current homework is this one, the current homework
    // is cleared before navigating back. The saved notice shows only when highlights changed, and
    // refreshEmphasis reports them as the view is torn down.
    private void back() {
        if (mCheckHomeworkManager.isHintToHighlight()) {
            HomeworkItem currItem = mCheckHomeworkManager.getCurrHomeworkItem();
            if (currItem != null) {
                if (currItem.getId() == mHomeworkItem.getId()) {
                    mCheckHomeworkManager.setCurrHomeworkItem(null);
                }
            }
        }
        FragmentControl.getInstance().goBack(getActivity());
        if(isModifyEmphasis){
            CommonUtils.showToast("已保存当前操作");
        }
    }

    // When back is not allowed, the key is not consumed and the hint check decides whether to
    // leave; otherwise this navigates back and consumes the key.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!isBack) {
            showToHighlightHintDialog();
            return false;
        }
        back();
        return true;
    }

    // With showLoading true (user request) a spinner and failure toasts are shown; the silent call
    // from fillData shows nothing on failure. mListPages must already be set, because each part's
    // parentImgId is mapped to a page index through the page ids, with -1 when no page matches.
    // The shared list is replaced, borders are restored, and a user request then opens the list or
    // reports no data.
    private void getKeyImgPartsInfo(final boolean showLoading) {
        if (showLoading) {
            CommonUtils.showLoading(getActivity());
        }
        //获取userid
        int tid = PersonalManager.getInstance().getUserInfo().getId();
        final String url = String.format("https://server.example/kkServer20/homework/teacher/%s/order/%s/key/image/parts", tid, mHomeworkItem.getId());
        HttpControl.getInstance().requestJson(url, new HttpControl.JsonResponseListener() {
            public void onResult(int statusCode, JSONObject jsonObject) {
                if (isFinishing()) {
                    return;
                }
                if (showLoading) {
                    CommonUtils.closeLoading();
                }
                try {
                    if (jsonObject == null) {
                        if (showLoading) {
                            CommonUtils.showToast(R.string.kk_loading_failed);
                        }
                    } else {
                        List<Integer> listPageId = new ArrayList<>();
                        for (int i = 0; i < mListPages.size(); i++) {
                            PageItem pageItem = mListPages.get(i);
                            listPageId.add(pageItem.getId());
                        }
                        JSONObject jsonContent = jsonObject.optJSONObject("content");
                        JSONArray jsonArray = jsonContent.optJSONArray("keyParts");
                        List<EmphasisItem> list = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject keyPartsJsonObject = jsonArray.getJSONObject(i);
                            EmphasisItem item = new EmphasisItem();
                            ToHighlightManager.getInstance().analyticEmphasisItem(keyPartsJsonObject, item);
                            int parentImgId = keyPartsJsonObject.optInt("parentImgId");
                            // indexOf returns -1 for an unknown parent image; restoreEmphasis
                            // skips those items and case 2 of the handler skips removing their
                            // border.
                            int index = listPageId.indexOf(parentImgId);
                            item.setPageIndex(index);
                            String keyNotes = keyPartsJsonObject.optString("keyNotes");
                            ToHighlightManager.getInstance().analyticKeyNotes(keyNotes, item);
                            item.setSubjectId(mHomeworkItem.getSubjectId());
                            item.setTextbook(mHomeworkItem.getTextbook());
                            list.add(item);
                        }
                        ToHighlightManager.getInstance().setListEmphasis(list);
                        restoreEmphasis();
                        if (showLoading) {
                            if (list.size() == 0) {
                                CommonUtils.showToast(R.string.kk_no_data);
                            } else {
                                ActivityControl.getInstance().startSingleEmphasisListActivity(getActivity(), mDate, isToHighlight, mHomeworkItem.getTextbook());
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.d("ShowToHighlightFragment Exception:" + e.getMessage());
                    if (showLoading) {
                        CommonUtils.showToast(R.string.kk_loading_failed);
                    }
                }
            }
        });
    }

    // A count of 0 or less shows the plain label; 3 shows the label followed by "(3)".
    private void setEmphasisNum(int num) {
        if (num <= 0) {
            mTvSearchEmphasis.setText("已划重点");
        } else {
            mTvSearchEmphasis.setText("已划重点(" + num + ")");
        }
    }

    // Draws borders only on pages whose zoom view already reports a non-zero raw width. Pages
    // whose bitmap has not loaded yet are drawn later by restorePageEmphasis. listPageIndex marks
    // the pages touched, so each page is redrawn only once.
    private void restoreEmphasis() {
        List<EmphasisItem> listEmphasis = ToHighlightManager.getInstance().getListEmphasis();
        if (listEmphasis != null && listEmphasis.size() > 0) {
            setEmphasisNum(listEmphasis.size());
            int[] listPageIndex = new int[mListPages.size()];
            for (int i = 0; i < listPageIndex.length; i++) {
                listPageIndex[i] = -1;
            }
            for (EmphasisItem item : listEmphasis) {
                int pageIndex = item.getPageIndex();
                if (pageIndex != -1 && mRlZooms[pageIndex].getRawMatrixRectF().width() > 0) {
                    drawEmphasisBorder(item);
                    listPageIndex[pageIndex] = pageIndex;
                }
            }
            for (int i : listPageIndex) {
                if (i != -1) {
                    mRlZooms[i].invalidate();
                }
            }
        } else {
            setEmphasisNum(0);
        }
    }

    // Draws the stored borders of one page once its image has been sized.
    private void restorePageEmphasis(int index) {
        List<EmphasisItem> listEmphasis = ToHighlightManager.getInstance().getListEmphasis();
        // A null list means the highlights have not arrived yet; restoreEmphasis draws them once
        // they do.
        if (listEmphasis == null) {
            return;
        }
        for (EmphasisItem item : listEmphasis) {
            if (item.getPageIndex() == index) {
                drawEmphasisBorder(item);
            }
        }
        mRlZooms[index].invalidate();
    }

    // Adds one stored border, scaled to the displayed image of its page.
    private void drawEmphasisBorder(EmphasisItem item) {
        int pageIndex = item.getPageIndex();
        // Highlight corners are fractions of the displayed image; on a rect 1000 wide, x 0.1 and
        // endx 0.6 span 100 to 600.
        RectF rectF = mRlZooms[pageIndex].getRawMatrixRectF();
        float viewWidth = rectF.width();
        float viewHeight = rectF.height();
        mRlAddPostils[pageIndex].addEmphasisBorder(item.getId(),
                (int) (item.getX() * viewWidth), (int) (item.getY() * viewHeight),
                (int) (item.getEndx() * viewWidth), (int) (item.getEndy() * viewHeight));
    }

    // If the highlight check fails, a hint dialog is shown and the screen stays; otherwise it goes
    // back.
    private void showToHighlightHintDialog() {
        ToHighlightHintDialog dialog;
        if (!checkToHighlight()) {
            dialog = new ToHighlightHintDialog(getActivity(), "");
            dialog.show();
        } else {
            back();
        }
    }

    // Returns true when there are no cross marks or the pages are not loaded. Otherwise it
    // collects the distinct ids of marks of type 1, 2 or 4, or of type 8 with such a sub item,
    // across all highlights, and returns true as soon as that count equals mWrongNum. For example,
    // with 2 crosses and highlights covering ids 5, 5 and 9, the set {5, 9} reaches 2. Empty
    // highlights give false.
    private boolean checkToHighlight() {
        //先做最简单的方式，当划了大于等于错误数量重点时，就可以完成了
        if (mWrongNum != 0 && mListPages != null) {
            List<EmphasisItem> listEmphasis = ToHighlightManager.getInstance().getListEmphasis();
            if (listEmphasis != null && listEmphasis.size() > 0) {
                mWrongIds.clear();
                for (int i = 0; i < listEmphasis.size(); i++) {
                    EmphasisItem item = listEmphasis.get(i);
                    List<PostilItem> listPostil = item.getPostilInfo();
                    if (listPostil != null) {
                        for (int j = 0; j < listPostil.size(); j++) {
                            PostilItem pItem = listPostil.get(j);
                            int pType = pItem.getType();
                            if (pType == 1 ||
                                    pType == 2 ||
                                    pType == 4) {
                                mWrongIds.add(pItem.getId());
                            } else if (pType == 8) {
                                PostilItem subItem = pItem.getSubPi();
                                if (subItem != null) {
                                    int subType = subItem.getType();
                                    if (subType == 1 ||
                                            subType == 2 ||
                                            subType == 4) {
                                        mWrongIds.add(pItem.getId());
                                    }
                                }
                            }
                            if (mWrongNum > 0) {
                                if (mWrongIds.size() == mWrongNum) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            return false;
        }
        return true;
    }

    // A null player is reported as a playback failure; in either case the playing view is stopped
    // and its animation reset.
    private MediaPlayer.OnCompletionListener myOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp == null) {
                CommonUtils.showToast(R.string.kk_paly_voice_failed);
            }
            stopVoice(mPlayingView);
        }
    };

    // Toggles the current page's mark layer. If it is shown, the layer is hidden and the label
    // offers to show it; otherwise it is shown and the label offers to hide it. The label goes to
    // whichever status text is active for isBack.
    private void setPostilStatusText() {
        if (mBPostilStatus[mPageIndex]) {
            if (isBack) {
                mTvPostilStatus.setText(R.string.kk_hint_show_postil);
            } else {
                mTvPostilStatus1.setText(R.string.kk_hint_show_postil);
            }
            mRlAddPostils[mPageIndex].setVisibility(View.INVISIBLE);
        } else {
            if (isBack) {
                mTvPostilStatus.setText(R.string.kk_hint_hide_postil);
            } else {
                mTvPostilStatus1.setText(R.string.kk_hint_hide_postil);
            }
            mRlAddPostils[mPageIndex].setVisibility(View.VISIBLE);
        }
        mBPostilStatus[mPageIndex] = !mBPostilStatus[mPageIndex];
    }

    // Routes each clickable view by identity.
    @Override
    public void onClick(View v) {
        if (v == mIbBack) {
            back();
        } else if (v == mIbOpenDetail) {
            // Opening the detail panel resets the header voice icon to its still frame.
            if (mLlDetail.getVisibility() == View.GONE) {
                mLlDetail.setVisibility(View.VISIBLE);
                mIbOpenDetail.setImageResource(R.drawable.kk_main_arrow_top);
                ToHighlightManager.getInstance().setDrawableAnim(mIvVoice, false);
            } else {
                mLlDetail.setVisibility(View.GONE);
                mIbOpenDetail.setImageResource(R.drawable.kk_main_arrow_down);
            }
        } else if (v == mTvPostilStatus) {
            // When back is not allowed this text is the "done" action, so it runs the highlight
            // check instead of toggling marks.
            if (!isBack) {
                showToHighlightHintDialog();
                return;
            }
            setPostilStatusText();
        } else if (v == mTvPostilStatus1) {
            setPostilStatusText();
        } else if (v == mIvVoice) {
            voiceClick(mIvVoice, mVoiceUrl);
        } else if (v == mLlSearchEmphasis) {
            // Pages not loaded give a no-data toast. A null list means highlights were never
            // fetched, so they are fetched with a spinner; an empty list gives no data; otherwise
            // the highlight list screen opens.
            List<EmphasisItem> listEmphasis = ToHighlightManager.getInstance().getListEmphasis();
            if (mListPages == null) {
                CommonUtils.showToast(R.string.kk_no_data);
            } else {
                if (listEmphasis == null) {
                    getKeyImgPartsInfo(true);
                } else if (listEmphasis.size() == 0) {
                    CommonUtils.showToast(R.string.kk_no_data);
                } else {
                    ActivityControl.getInstance().startSingleEmphasisListActivity(getActivity(), mDate, isToHighlight, mHomeworkItem.getTextbook());
                }
            }
        } else if (v == mIbToHighlight) {
            // Requires loaded pages and a zoom view that reports ready on the current page; a
            // homework with no ticks and no crosses is refused with a toast.
            if (mListPages != null && mRlZooms[mPageIndex].isReady()) {
                if (mRightNum <= 0 && mWrongNum <= 0) {
                    CommonUtils.showToast("作业未批改");
                } else {
                    ActivityControl.getInstance().startToHighlightActivity(getActivity(), mPageIndex,
                            mHomeworkItem.getSubjectId(), mHomeworkItem.getTextbook(), mListPages.get(mPageIndex).getId(), mHomeworkItem.getGrade());
                }
            }
        }else if(v == kk_homework_share_icon){
            shareInfo();
        }
    }

    // Shares a web page whose URL carries this homework's id and the user's phone, with the app
    // icon as thumbnail, through the share board limited to displaylist; results go to
    // umShareListener.
    private  void shareInfo(){
        //UMImage图片
        UMImage image = new UMImage(MyApplication.getInstance(), BitmapFactory.decodeResource(getResources(), R.drawable.kk_ic_launcher));

        //用户手机号
        String studentPhoneNum = PersonalManager.getInstance().getUserInfo().getPhone();
        String shareURL = "http://share.example/m/work_share/index.html?homeworkId=" + mHomeworkItem.getId() + "&phone=" + studentPhoneNum;
        Logger.i("作业分享的路径：   " + shareURL);

        UMWeb web = new UMWeb(shareURL);
        web.setTitle("快来看看我评改的优秀作业哦");
        web.setThumb(image);
        web.setDescription("“云老师”旨在减轻家长负担，帮助孩子巩固学习知识");

        ShareAction shareAction = new ShareAction(getActivity())
                .withMedia(web)
                .setDisplayList(displaylist)
                .setCallback(umShareListener);

        shareAction.open();
    }

    // Must run before shareInfo, which uses both fields; onCreateView calls it once. SDK logging
    // is turned off, three platforms are offered, and every callback logs and toasts the platform
    // name with its outcome.
    private void initUMShareListener() {
        Log.LOG = false;
        //显示分享平台的个数设置
        displaylist = new SHARE_MEDIA[]{SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ};

        umShareListener = new UMShareListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {

                Logger.i(share_media + " 分享选择");
            }

            @Override
            public void onResult(SHARE_MEDIA platform) {
                Logger.i(platform + " 分享成功");

                CommonUtils.showToast(platform + " 分享成功");
            }

            @Override
            public void onError(SHARE_MEDIA platform, Throwable t) {
                Logger.i(platform + " 分享失败");

                CommonUtils.showToast(platform + " 分享失败");
            }

            @Override
            public void onCancel(SHARE_MEDIA platform) {
                Logger.i(platform + " 分享取消");
                CommonUtils.showToast(platform + " 分享取消");
            }
        };
    }

    // Keeps mPageIndex, the status label and the page counter in step with the page shown.
    private class NotePageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int arg0) {
            mPageIndex = arg0;
            changePostilText();
            mTvPage.setText((mPageIndex + 1) + "/" + mPageViews.length);
        }
    }

    // Updates the label for the newly shown page without toggling it. The label always offers the
    // opposite of the current state, so a shown layer gets the hide text.
    private void changePostilText() {
        if (mBPostilStatus[mPageIndex]) {
            if (isBack) {
                mTvPostilStatus.setText(R.string.kk_hint_hide_postil);
            } else {
                mTvPostilStatus1.setText(R.string.kk_hint_hide_postil);
            }
        } else {
            if (isBack) {
                mTvPostilStatus.setText(R.string.kk_hint_show_postil);
            } else {
                mTvPostilStatus1.setText(R.string.kk_hint_show_postil);
            }
        }
    }

    // Pages are built once in initPageView. instantiateItem returns the view itself, so
    // isViewFromObject is an identity test, and the same instances are added and removed.
    private class NotePageAdapter extends PagerAdapter {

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

    // Draws a border on the page shown now, scaling its fractional corners by that page's raw
    // rect, then redraws at once.
    private void addEmphasisBorder(int id, float x, float y, float endx, float endy) {
        RectF rectF = mRlZooms[mPageIndex].getRawMatrixRectF();
        float viewWidth = rectF.width();
        float viewHeight = rectF.height();
        Logger.d("addEmphasisBorder viewWidth:" + viewWidth + ",viewHeight:" + viewHeight);
        mRlAddPostils[mPageIndex].addEmphasisBorder(id, (int) (viewWidth * x),
                (int) (viewHeight * y), (int) (viewWidth * endx), (int) (viewHeight * endy));
        mRlZooms[mPageIndex].invalidate();
    }

    // Case 1 receives a new highlight; it is stamped with the homework date and the page shown
    // now, drawn, and appended to the shared list, which is created if it is absent. Case 2
    // removes a border only when the page index is not -1 and just reads the list size, so the
    // sender must already have removed the item and the list must not be null. Both cases mark
    // highlights as changed.
    private Handler mUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    EmphasisItem item = (EmphasisItem) msg.obj;
                    if (item != null) {
                        item.setHomeworkDate(mDate);
                        item.setPageIndex(mPageIndex);
                        addEmphasisBorder(item.getId(), item.getX(),
                                item.getY(), item.getEndx(), item.getEndy());
                        List<EmphasisItem> listEmphasis = ToHighlightManager.getInstance().getListEmphasis();
                        if(listEmphasis == null) {
                            listEmphasis = new ArrayList<>();
                            ToHighlightManager.getInstance().setListEmphasis(listEmphasis);
                        }
                        listEmphasis.add(item);
                        setEmphasisNum(listEmphasis.size());
                        isModifyEmphasis = true;
                    }
                    break;
                case 2:
                    int id = msg.arg1;
                    int pageIndex = msg.arg2;
                    if (pageIndex != -1) {
                        mRlAddPostils[pageIndex].removeEmphasisBorder(id);
                    }
                    int emphasisCount = ToHighlightManager.getInstance().getListEmphasis().size();
                    setEmphasisNum(emphasisCount);
                    isModifyEmphasis = true;
                    break;
                default:
                    break;
            }
        }
    };


}
