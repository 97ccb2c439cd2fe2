/*
 * Shows one student's checked homework as a swipeable set of pages, each page a zoomable layout
 * that holds the page image and an overlay of marks and highlight borders. onCreateView reads the
 * HomeworkItem from the arguments and builds every page view up front. On the first window focus
 * the pager's size is known, so the adapter is installed and the order details are requested. That
 * reply sets the tick and cross counts, parses the pages and loads each image; once an image is
 * sized, its marks and highlights are drawn. A second request fills the highlight list shared
 * through ToHighlightManager. Other screens reach the fragment through the static mHandler while
 * isTop is true, and leaving reports any highlight changes to CheckHomeworkManager.
 */
package com.kk.modmodo.teacher.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.Uri;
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
import com.kk.modmodo.teacher.bean.EmphasisItem;
import com.kk.modmodo.teacher.bean.Friend;
import com.kk.modmodo.teacher.bean.HomeworkItem;
import com.kk.modmodo.teacher.bean.ImgAnswerItem;
import com.kk.modmodo.teacher.bean.PageItem;
import com.kk.modmodo.teacher.bean.PostilItem;
import com.kk.modmodo.teacher.cache.SharedPreferencesHelper;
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
import com.kk.modmodo.teacher.utils.MyAsyncHttpClient;
import com.kk.modmodo.teacher.utils.TeacherDoc;
import com.kk.modmodo.teacher.widget.AddPostilRelativeLayout;
import com.kk.modmodo.teacher.widget.ZoomRelativeLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for the header controls and, as a RongIM user info provider, answers name and
 * avatar lookups from the entries collected when a chat is opened.
 */
@SuppressLint({"HandlerLeak", "UseSparseArrays"})
public class ShowToHighlightFragment extends BaseFragment implements View.OnClickListener, RongIM.UserInfoProvider {
    // Homework passed under the "data" argument; it supplies the order id, page count, voice url,
    // display texts and the first tick and cross counts.
    private HomeworkItem mHomeworkItem;
    // One container per page, sized by the item's page count; the adapter adds and removes these
    // same instances and never builds new ones.
    private RelativeLayout mPageViews[];
    // mIvHomeWorks, mRlZooms, mRlAddPostils, mBPostilStatus and mProportions are parallel to
    // mPageViews and are all indexed by page index.
    private ImageView[] mIvHomeWorks;
    private RelativeLayout.LayoutParams mRlParams;
    private ZoomRelativeLayout[] mRlZooms;
    private AddPostilRelativeLayout[] mRlAddPostils;
    // Pager size captured once on first focus; getDstSize fits every page image into this box, so
    // images must not be sized before it is set.
    private int mViewPageWidth;
    private int mViewPageHeight;
    // Index of the page shown, kept by onPageSelected; taps, the overlay toggle, voice redraws and
    // new highlights all act on this page.
    private int mPageIndex;
    // Pages parsed from the order reply; it stays null until that reply succeeds, and several
    // click branches test it to learn whether loading finished.
    private List<PageItem> mListPages;
    // Per page, true while that page's overlay of marks is visible; every page starts true and
    // setPostilStatusText flips only the current one.
    private boolean mBPostilStatus[];
    // Distinct ids of wrong-type marks covered by highlights, rebuilt on each checkToHighlight
    // call.
    private HashSet<Integer> mWrongIds = new HashSet<Integer>();

    private CircularImageView mCiAvatar;
    private TextView mTvRightNum;
    private TextView mTvWrongNum;
    private TextView mTvNoVoiceMsg;
    private TextView mTvTimes;
    private TextView mTvName;
    private TextView mTvSubject;
    private LinearLayout mLlVoice;
    private LinearLayout mLlDetail;
    // Student voice message; when empty the voice row is hidden and a no-message text shows
    // instead.
    private String mVoiceUrl;
    private ImageView mIvVoice;
    private TextView mTvVoiceLen;
    private TextView mTvPostilStatus;
    private TextView mTvPostilStatus1;
    private ImageButton mIbOpenDetail;
    private TextView mTvSearchEmphasis;
    private TextView mTvPage;
    private TextView mTvTitle;
    private TextView mTvTitle1;
    private ImageButton mIbBack;
    private ImageButton mIbToHighlight;
    private ViewPager mVpPics;
    private LinearLayout mLlSearchEmphasis;
    // Latest counts passed to setPostilNum; when both are zero or less the homework is treated as
    // not corrected.
    private int mRightNum;
    private int mWrongNum;
    // One player serves both the header voice message and voice marks, so starting any voice stops
    // the one before it.
    private PlayVoice mPlayVoice;
    // View whose play animation is running; voiceClick compares against it to decide between stop
    // and play.
    private View mPlayingView;
    // Keeps the refreshUI redraw loop going; stopVoice clears it, which ends the loop on its next
    // cycle.
    private boolean isPlaying;
    private CheckHomeworkManager mCheckHomeworkManager;
    // Homework day label built in updateUI; reused in the title, stamped on new highlights and
    // passed to the highlight list screen.
    private String mDate;
    // Set whenever the handler adds or removes a highlight; it makes onDestroyView send report
    // updates and back show a saved toast.
    private boolean isModifyEmphasis;
    // Per page, bitmap width divided by displayed width; it stays 0 until the page image is sized,
    // and restoreEmphasis reads 0 as not yet drawable.
    private double[] mProportions;
    // From argument "data1"; when false the highlight button is hidden in favour of the message
    // button, unless the user has an organisation id.
    private boolean isToHighlight;
    // From argument "data2"; when false there is no back button, the first status button becomes a
    // done button, and leaving goes through the hint check.
    private boolean isBack;
    // True from onCreateView until onDestroyView, alongside a non-null mHandler.
    public static boolean isTop;
    private LinearLayout msg_leave;
    private String tvPage;
    // Organisation id of the signed-in user; any non-zero value forces the highlight button
    // visible and hides the message button.
    private  int orgId;
    // Lets onWindowFocusChanged do its setup only on the first time focus is gained.
    private  boolean isFirstHasFocus =true;
    // Chat peers known to getUserInfo; each successful chat-token reply appends one entry.
    private  List<Friend> userIdList = new ArrayList<Friend>();
    // Static entry point for other screens; it points at mUiHandler while this view exists and is
    // null after onDestroyView.
    public static Handler mHandler;
    // Builds the whole view tree at once; image loading waits until onWindowFocusChanged, because
    // the pager has no size yet.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Shared manager that holds report data and the page list, also used by other screens.
        mCheckHomeworkManager = CheckHomeworkManager.getInstance();
        Bundle bundle = getArguments();
        if(bundle!=null)
        {
            mHomeworkItem = (HomeworkItem) bundle.getSerializable("data");
            isToHighlight = bundle.getBoolean("data1");
            isBack = bundle.getBoolean("data2");
        }



        // Player is made before the views so the completion listener can reset the playing view's
        // animation when a voice ends.
        mPlayVoice = new PlayVoice(myOnCompletionListener);

        // Read before initView because updateUI, run inside it, decides the voice row's visibility
        // from this url.
        mVoiceUrl = mHomeworkItem.getVoiceUrl();
        mViewFragment = inflater.inflate(R.layout.kk_fragment_show_to_highlight, container,
                false);
        initView();

        // Published only after initView, since every message the handler takes touches the
        // per-page arrays built there.
        mHandler = mUiHandler;
        isTop = true;
        return mViewFragment;
    }

    // Runs refreshEmphasis first, while the shared highlight list still holds this homework's
    // entries; clearListEmphasis below would empty it and send a count of 0.
    @Override
    public void onDestroyView() {
        refreshEmphasis();
        super.onDestroyView();

        mHandler = null;
        isTop = false;
        // Stops any voice still playing so audio does not outlive the screen.
        if (mPlayVoice != null && mPlayVoice.isPlaying()) {
            mPlayVoice.stop();
        }
        // Clears both shared lists so the next homework opened starts without this one's
        // highlights or pages.
        ToHighlightManager.getInstance().clearListEmphasis();
        CheckHomeworkManager.getInstance().clearListPages();
    }

    // Only after the handler changed highlights: counts the shared list (0 when it is null),
    // clears and resends report data, then sends the homework id and count to the finished,
    // single-homework and count-update paths, e.g. three highlights send 3.
    private void refreshEmphasis() {
        if (isModifyEmphasis) {
            int num = 0;
            List<EmphasisItem> listEmphasis = ToHighlightManager.getInstance().getListEmphasis();
            if (listEmphasis != null) {
                num = listEmphasis.size();
            }
            mCheckHomeworkManager.clearReportData();
            mCheckHomeworkManager.sendMessageToReport();
            int homeworkId = mHomeworkItem.getId();
            mCheckHomeworkManager.updateFinishedEmphasisNum(homeworkId, num);
            mCheckHomeworkManager.sendMessageToFinishHomework(homeworkId, num);
            mCheckHomeworkManager.sendMessageToSingleHomework(homeworkId, num);
        }
    }

    // Finds and wires the views, then applies the visibility rules; initData must run before
    // initPageView, which fills its arrays, and updateUI reads mPageViews.length, so the last four
    // calls keep their order.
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
        msg_leave = (LinearLayout)mViewFragment.findViewById(R.id.msg_leave);
        msg_leave.setOnClickListener(this);
        mIbToHighlight.setOnClickListener(this);
        // Without highlighting the message button takes the highlight button's place.
        if(!isToHighlight)
            {
                mIbToHighlight.setVisibility(View.INVISIBLE);
                msg_leave.setVisibility(View.VISIBLE);
            }
         orgId = PersonalManager.getInstance().getUserInfo().getOgnId();
        // A non-zero organisation id reverses the choice above, even when highlighting was not
        // requested.
        if(orgId !=0)
        {
            mIbToHighlight.setVisibility(View.VISIBLE);
            msg_leave.setVisibility(View.GONE);
        }
         setViewStatus();
        initData();
        initPageView();
        updateUI();
    }

    // Without a back button the first status button shows the done text and the second one takes
    // over the show/hide overlay label.
    private void setViewStatus() {
        if (!isBack) {
            mIbBack.setVisibility(View.INVISIBLE);
            mTvPostilStatus1.setVisibility(View.VISIBLE);
            mTvPostilStatus.setText(R.string.kk_done);
        }
    }

    // All per-page arrays take the item's page count as their length; page indices from server
    // data are used directly into them.
    private void initData() {
        int arrayLen = mHomeworkItem.getPageCount();
        mPageViews = new RelativeLayout[arrayLen];
        mRlAddPostils = new AddPostilRelativeLayout[arrayLen];
        mRlZooms = new ZoomRelativeLayout[arrayLen];
        mIvHomeWorks = new ImageView[arrayLen];
        mBPostilStatus = new boolean[arrayLen];
        mProportions = new double[arrayLen];
    }

    // Fills the header from the homework item: avatar, voice row, name, a location line, submit
    // time, page counter, title and read status.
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

            // Length shown with a trailing double quote as a seconds mark, e.g. 12 becomes 12".
            mTvVoiceLen.setText(mHomeworkItem.getVoiceLen() + "\"");
        }

        mTvName.setText(mHomeworkItem.getName());
        String province = mHomeworkItem.getProvince();
        String city = mHomeworkItem.getCity();
        // Both present and different gives "province.city"; equal gives the province once; only a
        // city gives the city.
        if (province != null && city != null) {
            if (!province.equals(city)) {
                province = province + "." + city;
            }
        } else if (city != null) {
            province = city;

        }
        // Grade, textbook and location joined with full-width spaces.
        mTvSubject.setText(mHomeworkItem.getGrade() + "　" + mHomeworkItem.getTextbook() + "　" + province);

        String date = mHomeworkItem.getDate();
        String time = mHomeworkItem.getTime();
        mTvTimes.setText(time);
        // Counter starts on the first page; onPageSelected updates it.
        mTvPage.setText("1/" + mPageViews.length);
        if (!TextUtils.isEmpty(date)) {
            // A three-part dash date is turned into a month and day label with leading zeros
            // removed, e.g. a month part 03 becomes 3 and a day part 09 becomes 9.
            String[] strArray = date.split("-");
            if (strArray != null && strArray.length == 3) {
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
                mDate = date.replace("天", "日");
                mTvTitle.setText(mDate + "作业（共" + mPageViews.length + "页）");
            }
        }

        // Only status 3 gets a close label; it is formatted with the same rules as the homework
        // date.
        if (mHomeworkItem.getStatus() == 3) {
            String closeDate = mHomeworkItem.getCloseDate();
            String closeTime = mHomeworkItem.getCloseTime();
            if (!TextUtils.isEmpty(closeDate)) {
                String[] strArray = closeDate.split("-");
                if (strArray != null && strArray.length == 3) {
                    String month = strArray[1];
                    if (strArray[1].charAt(0) == '0') {
                        month = strArray[1].substring(1, strArray[1].length());
                    }

                    String day = strArray[2];
                    if (strArray[2].charAt(0) == '0') {
                        day = strArray[2].substring(1, strArray[2].length());
                    }

                    closeDate = month + "月" + day + "日";
                } else {
                    closeDate = closeDate.replace("天", "日");
                }

                // When the close day equals the homework day only the close time is shown.
                if (!closeDate.equals(mDate)) {
                    mTvTitle1.setText(closeDate + " " + closeTime + "已阅");
                } else {
                    mTvTitle1.setText(closeTime + "已阅");
                }
            } else {
                mTvTitle1.setVisibility(View.GONE);
            }
        } else {
            // Every other status shows a fixed label.
            mTvTitle1.setText("未查阅");
        }

        setPostilNum(mHomeworkItem.getRightNum(), mHomeworkItem.getWrongNum());
    }

    // Stores and shows the counts; the button icon switches to its other drawable when both are
    // zero or less, the same test onClick uses to refuse highlighting.
    private void setPostilNum(int rightNum, int wrongNum) {
        mTvRightNum.setText("" + rightNum);
        mTvWrongNum.setText("" + wrongNum);
        mRightNum = rightNum;
        mWrongNum = wrongNum;
        if (mRightNum <= 0 && mWrongNum <= 0) {
            mIbToHighlight.setImageResource(R.drawable.kk_homework_to_highlight_d);
        } else {
            mIbToHighlight.setImageResource(R.drawable.kk_homework_to_highlight);
        }
    }

    // Runs once, on the first focus gain, when the pager has its laid-out size; each page gets the
    // manager's placeholder bitmap, and the offscreen limit equal to the page count keeps every
    // page attached to the pager.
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

            // Sizes must be captured above before this request, since its reply leads to
            // getDstSize.
            getHomeworkInfo();
        }
    }

    // Shows a loading dialog and requests the order for this teacher and homework id; a reply
    // after the screen is finishing is dropped, and a null body only shows a failure toast.
    private void getHomeworkInfo() {
        CommonUtils.showLoading(getActivity());
        int tid = PersonalManager.getInstance().getUserInfo().getId();
        String url = String.format("https://api.example/kkServer20/homework/teacher/%s/order/%s", tid,
                mHomeworkItem.getId());
        HttpControl.getInstance().requestJson(url, new HttpControl.JsonResponseListener() {
            @Override
            public void onResult(int status_code, JSONObject jsonObject) {
                if (!isFinishing()) {
                    CommonUtils.closeLoading();
                    if (jsonObject == null) {
                        CommonUtils.showToast(R.string.kk_loading_failed);
                    } else {
                        analyticPostilInfo(jsonObject);
                    }
                }
            }
        });
    }

    // errorCode defaults to -1, so a reply without it counts as failure; the markCount counts
    // replace those from the homework item, and any exception while reading, such as a missing
    // object, ends in the network-error toast.
    private void analyticPostilInfo(JSONObject jsonObject) {
        try {
            int errorCode = jsonObject.optInt("errorCode", -1);
            if (errorCode == 0) {
                JSONObject contentJo = jsonObject.optJSONObject("content");
                JSONObject joOrder = contentJo.optJSONObject("order");

                JSONObject markCountJo = joOrder.optJSONObject("markCount");
                setPostilNum(markCountJo.optInt("tickCount"), markCountJo.optInt("crossCount"));

                List<PageItem> list = AnalyticJsonManager.getInstance().analyticPageInfo(joOrder, mHomeworkItem);

                // An empty page list shows a failure toast and leaves the placeholders.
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

    // Shares the pages with the manager, starts one asynchronous image load per page, then loads
    // highlights without a dialog; because images and highlights arrive in either order,
    // restoreEmphasis and restorePageEmphasis each draw what the other could not.
    private void fillData(List<PageItem> list) {
        mListPages = list;
        mCheckHomeworkManager.setListPages(mListPages);
        for (int i = 0; i < list.size(); i++) {
            PageItem pageItem = list.get(i);
            getBitmapByUrl(pageItem.getUrl(), i);
        }

        getKeyImgPartsInfo(false);
    }

    // A page with an empty url keeps its placeholder and never gets its marks or highlights; on
    // load, sizing must come first because mark and highlight positions come from the zoom
    // layout's rectangle after setChildSize.
    private void getBitmapByUrl(String url, final int index) {
        if (!TextUtils.isEmpty(url)) {
            ImageLoader.getInstance().loadImage(url,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view,
                                                      Bitmap loadedImage) {
                            if (loadedImage != null && !isFinishing()) {
                                setBitmapToView(loadedImage, index);
                                restorePostils(index);
                                restorePageEmphasis(index);
                            }
                        }
                    });
        }
    }

    // Draws the borders of the highlights that belong to one page, once that page's image is sized.
    private void restorePageEmphasis(int index) {
        // Only the highlights whose page index matches this page are drawn; entries mapped to -1
        // match no page.
        List<EmphasisItem> listEmphasis = ToHighlightManager.getInstance().getListEmphasis();
        if (listEmphasis != null && listEmphasis.size() > 0) {
            for (EmphasisItem emphasisItem : listEmphasis) {
                if (emphasisItem.getPageIndex() == index) {
                    drawEmphasisBorder(emphasisItem);
                }
            }
            // Redraws the page only when there was at least one highlight.
            mRlZooms[index].invalidate();
        }
    }

    // Adds one highlight's border, scaled to the displayed image of its page.
    private void drawEmphasisBorder(EmphasisItem emphasisItem) {
        // Highlight corners are fractions of the displayed image, e.g. a 600 px wide image with x
        // 0.25 and endx 0.75 gives a border from 150 to 450 px.
        int pageIndex = emphasisItem.getPageIndex();
        RectF rf = mRlZooms[pageIndex].getRawMatrixRectF();
        float viewWidth = rf.width();
        float viewHeight = rf.height();
        mRlAddPostils[pageIndex].addEmphasisBorder(emphasisItem.getId(),
                (int) (viewWidth * emphasisItem.getX()), (int) (viewHeight * emphasisItem.getY()),
                (int) (viewWidth * emphasisItem.getEndx()), (int) (viewHeight * emphasisItem.getEndy()));
    }

    // Places each saved mark of a loaded page, turning its fractional position into pixels of the
    // displayed image, e.g. 800x1000 with x 0.5 and y 0.2 gives (400, 200); the type decides which
    // view is added, and types matched by no branch are skipped.
    private void restorePostils(int index) {
        List<PostilItem> list = mListPages.get(index).getListPostils();
        if (list != null && list.size() > 0) {
            RectF rf = mRlZooms[index].getRawMatrixRectF();
            float viewWidth = rf.width();
            float viewHeight = rf.height();

            for (int i = 0; i < list.size(); i++) {
                PostilItem item = list.get(i);
                int type = item.getType();
                int id = item.getId();
                float x = item.getX();
                float y = item.getY();
                if (type == 0) { //right
                    mRlAddPostils[index].addRight(id, (int) viewWidth, (int) viewHeight,
                            (int) (viewWidth * x), (int) (viewHeight * y));
                } else if (type == 1 || type == 5) { //text
                    // Types 1, 2 and 4 pass flag 1; their partners 5, 6 and 7 pass 0 to the same
                    // method.
                    mRlAddPostils[index].addPostilByText(id, type == 1 ? 1 : 0, item.getText(),
                            (int) viewWidth, (int) viewHeight, (int) (viewWidth * x),
                            (int) (viewHeight * y), item.isLeft(), false);
                } else if (type == 2 || type == 6) { //img
                    mRlAddPostils[index].addPostilByImg(id, type == 2 ? 1 : 0, item.getItem(),
                            (int) viewWidth, (int) viewHeight, (int) (viewWidth * x),
                            (int) (viewHeight * y), item.isLeft(), false);
                } else if (type == 4 || type == 7) { //voice
                    mRlAddPostils[index].addPostilByVoice(id, type == 4 ? 1 : 0, item.getSeconds(),
                            item.getText(), (int) viewWidth, (int) viewHeight, (int) (viewWidth * x),
                            (int) (viewHeight * y), item.isLeft(), false);
                } else if (type == 8) { //fuhe
                    // A fuhe mark is drawn by the type of its sub item; one without a sub item
                    // gets the feedback icon instead.
                    PostilItem subItem = item.getSubPi();
                    if (subItem != null) {
                        int subType = subItem.getType();
                        if (subType == 1 || subType == 5) { //fuhe text
                            mRlAddPostils[index].addFuheIconByText(id, item.getText(), subItem.getText(),
                                    subType == 1 ? 1 : 0, item.getRecheckResult(),
                                    (int) viewWidth, (int) viewHeight, (int) (viewWidth * x),
                                    (int) (viewHeight * y));
                        } else if (subType == 2 || subType == 6) { //fuhe img
                            mRlAddPostils[index].addFuheIconByImg(id, item.getText(), subItem.getItem(),
                                    subType == 2 ? 1 : 0, item.getRecheckResult(),
                                    (int) viewWidth, (int) viewHeight, (int) (viewWidth * x),
                                    (int) (viewHeight * y));
                        } else if (subType == 4 || subType == 7) { //fuhe voice
                            mRlAddPostils[index].addFuheIconByVoice(id, item.getText(), subItem.getText(),
                                    subItem.getSeconds(), subType == 4 ? 1 : 0, item.getRecheckResult(),
                                    (int) viewWidth, (int) viewHeight, (int) (viewWidth * x),
                                    (int) (viewHeight * y));
                        }
                    } else {//回执反馈
                        mRlAddPostils[index].addFeedbackIcon(id, item.getText(), (int) viewWidth, (int) viewHeight,
                                (int) (viewWidth * x), (int) (viewHeight * y));
                    }
                }
            }
            // One redraw after all marks are added.
            mRlZooms[index].invalidate();
        }
    }

    // Sizes the image and overlay to the fitted size; a bitmap no larger than that box is set as
    // is, while a larger one is scaled down and the original recycled unless zoomBitmap returned
    // the same object.
    private void setBitmapToView(Bitmap bm, int index) {
        int[] size = new int[]{bm.getWidth(), bm.getHeight()};
        int[] dstSize = getDstSize(size, index);
        resetViewSize(index, dstSize[0], dstSize[1]);

        if (dstSize[0] >= size[0] && dstSize[1] >= size[1]) {
            mIvHomeWorks[index].setImageBitmap(bm);
        } else {
            Bitmap newBm = BitmapUtils.zoomBitmap(bm, dstSize[0], dstSize[1]);
            if (!bm.equals(newBm) && !bm.isRecycled()) {
                bm.recycle();
            }

            // After scaling, the ratio is measured against the scaled bitmap, so it is 1.0 when
            // zoomBitmap returns exactly the requested width.
            mProportions[index] = newBm.getWidth() * 1.0 / dstSize[0];
            mIvHomeWorks[index].setImageBitmap(newBm);
        }

        // Gives the zoom layout the image size and pager size it works from.
        mRlZooms[index].setChildSize(dstSize[0], dstSize[1], mViewPageWidth, mViewPageHeight);
    }

    // Fits the bitmap into the pager box by the smaller of the two ratios, so one side fills the
    // pager. For a 1080x1600 pager, 2160x2400 first shrinks by 0.5 to 1080x1200, and the second
    // pass keeps ratio 1, giving mProportions 2.0. A 540x600 bitmap fits unchanged, then grows by
    // 2 to 1080x1200, giving 0.5.
    private int[] getDstSize(int[] bmSize, int index) {
        int[] dstSize = new int[2];
        int dstWidth = 0;
        int dstHeight = 0;
        double proportion;
        if (bmSize[0] <= mViewPageWidth && bmSize[1] <= mViewPageHeight) {
            dstWidth = bmSize[0];
            dstHeight = bmSize[1];
        } else {
            proportion = (mViewPageWidth * 1.0) / (bmSize[0] * 1.0);
            if (proportion > mViewPageHeight * 1.0 / bmSize[1]) {
                proportion = mViewPageHeight * 1.0 / bmSize[1];
            }

            dstWidth = (int) (bmSize[0] * proportion);
            dstHeight = (int) (bmSize[1] * proportion);
        }

        // This second pass enlarges small images, which the first branch left at their own size.
        proportion = (mViewPageWidth * 1.0) / (dstWidth * 1.0);
        if (proportion > mViewPageHeight * 1.0 / dstHeight) {
            proportion = mViewPageHeight * 1.0 / dstHeight;
        }
        dstWidth = (int) (dstWidth * proportion);
        dstHeight = (int) (dstHeight * proportion);

        mProportions[index] = bmSize[0] * 1.0 / dstWidth;

        dstSize[0] = dstWidth;
        dstSize[1] = dstHeight;
        return dstSize;
    }

    // Image and overlay get the same size, and both are centered in the zoom layout, so overlay
    // coordinates line up with the image.
    private void resetViewSize(int index, int dstWidth, int dstHeight) {
        mIvHomeWorks[index].getLayoutParams().width = dstWidth;
        mIvHomeWorks[index].getLayoutParams().height = dstHeight;

        mRlAddPostils[index].getLayoutParams().width = dstWidth;
        mRlAddPostils[index].getLayoutParams().height = dstHeight;
    }

    // For each page builds a full-size container holding a zoom layout with a distinct id, which
    // holds the centered image and, added after it and so drawn above, the centered overlay;
    // mRlParams is only a scratch value here.
    private void initPageView() {
        for (int i = 0; i < mPageViews.length; i++) {
            RelativeLayout rlPageView = new RelativeLayout(getActivity());
            ViewPager.LayoutParams rlViewPageParams = new ViewPager.LayoutParams();
            rlViewPageParams.width = ViewPager.LayoutParams.MATCH_PARENT;
            rlViewPageParams.height = ViewPager.LayoutParams.MATCH_PARENT;
            rlPageView.setLayoutParams(rlViewPageParams);

            ZoomRelativeLayout zoomView = new ZoomRelativeLayout(getActivity());
            mRlParams = new RelativeLayout.LayoutParams(ZoomRelativeLayout.LayoutParams.MATCH_PARENT, ZoomRelativeLayout.LayoutParams.MATCH_PARENT);
            zoomView.setId(10000 + i);
            zoomView.setLayoutParams(mRlParams);
            rlPageView.addView(zoomView);

            ImageView ivHomework = new ImageView(getActivity());
            mRlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            mRlParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            ivHomework.setLayoutParams(mRlParams);
            zoomView.addView(ivHomework);

            AddPostilRelativeLayout picTagView = new AddPostilRelativeLayout(getActivity());
            mRlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            mRlParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            picTagView.setLayoutParams(mRlParams);
            zoomView.addView(picTagView);

            setZoomViewGestureListener(zoomView);

            mPageViews[i] = rlPageView;
            mRlZooms[i] = zoomView;
            mIvHomeWorks[i] = ivHomework;
            mRlAddPostils[i] = picTagView;
            // Overlays start visible, matching the hide label changePostilText shows.
            mBPostilStatus[i] = true;
        }
    }

    // Only a single tap acts: it looks up the overlay child under the tapped point on the current
    // page; long press and down are ignored.
    private void setZoomViewGestureListener(ZoomRelativeLayout zoomView) {
        zoomView.setMyOnGestureListener(new ZoomRelativeLayout.MyOnGestureListener() {
            @Override
            public void onLongPress(int rawX, int rawY, int touchX, int touchY) {

            }

            @Override
            public void onDown(int rawX, int rawY) {
            }

            @Override
            public void onSingleTapConfirmed(int rawX, int rawY) {
                View view = mRlAddPostils[mPageIndex].getChildView(rawX, rawY);
                postilClick(view);
            }
        });
    }

    // Checks run in order: a mark with an answer item opens the search activity whatever its type;
    // voice types 4 and 7 play through their first TextView child; type 8 acts by click type.
    // Click type 2 opens the activity, 1 plays the sub item's voice, and any other value expands a
    // detail view.
    private void postilClick(View view) {
        if (view != null) {
            Object obj = view.getTag();
            if (obj != null && obj instanceof PostilItem) {
                PostilItem postilItem = (PostilItem) obj;
                int type = postilItem.getType();

                ImgAnswerItem imgAnswerItem = postilItem.getItem();
                if (imgAnswerItem != null) {
                    ActivityControl.getInstance().startSearchAddVoiceActivity(getActivity(), postilItem);
                } else if (type == 4 || type == 7) {
                    String voicePath = postilItem.getText();
                    LinearLayout ll;
                    // Nothing happens when the voice path is empty or the tapped view is not a
                    // LinearLayout.
                    if (!TextUtils.isEmpty(voicePath) && view instanceof LinearLayout) {
                        ll = (LinearLayout) view;
                    } else {
                        return;
                    }

                    TextView tvVoice;
                    for (int i = 0; i < ll.getChildCount(); i++) {
                        view = ll.getChildAt(i);
                        if (view instanceof TextView) {
                            tvVoice = (TextView) view;
                            voiceClick(tvVoice, voicePath);
                            return;
                        }
                    }
                } else if (type == 8) {
                    if (postilItem.getClickType() == 2) {
                        PostilItem subItem = postilItem.getSubPi();
                        if (subItem != null) {
                            ImgAnswerItem subImgAnswerItem = subItem.getItem();
                            if (subImgAnswerItem != null) {
                                ActivityControl.getInstance().startSearchAddVoiceActivity(getActivity(), postilItem);
                            }
                        }
                    } else if (postilItem.getClickType() == 1) {
                        // The voice child is found by the tag "voice" plus the mark id.
                        View viewVoiceTag = view.findViewWithTag("voice" + postilItem.getId());
                        if (viewVoiceTag != null) {
                            PostilItem subItem = postilItem.getSubPi();
                            if (subItem != null) {
                                String voicePath = subItem.getText();
                                if (!TextUtils.isEmpty(voicePath)) {
                                    voiceClick(viewVoiceTag, voicePath);
                                    return;
                                }
                            }
                        }
                    } else {
                        // Detail views use the current displayed size and the left, top and right
                        // values saved on the mark.
                        RectF rf = mRlZooms[mPageIndex].getRawMatrixRectF();
                        float viewWidth = rf.width();
                        float viewHeight = rf.height();

                        PostilItem subItem = postilItem.getSubPi();
                        if (subItem != null) {
                            int subType = subItem.getType();
                            if (subType == 1 || subType == 5) { //fuhe detail
                                mRlAddPostils[mPageIndex].addFuheDetailByText(view, postilItem.getText(), subItem.getText(),
                                        subType == 1 ? 1 : 0, postilItem.getRecheckResult(),
                                        (int) viewWidth, (int) viewHeight, postilItem.getLeft(),
                                        postilItem.getTop(), postilItem.getRight());
                            } else if (subType == 2 || subType == 6) { //fuhe detail
                                mRlAddPostils[mPageIndex].addFuheDetailByImg(view, postilItem.getId(), postilItem.getText(), subItem.getItem(),
                                        subType == 2 ? 1 : 0, postilItem.getRecheckResult(),
                                        (int) viewWidth, (int) viewHeight, postilItem.getLeft(),
                                        postilItem.getTop(), postilItem.getRight());
                            } else if (subType == 4 || subType == 7) { //fuhe detail
                                mRlAddPostils[mPageIndex].addFuheDetailByVoice(view, postilItem.getId(), postilItem.getText(),
                                        subItem.getText(), subItem.getSeconds(), subType == 4 ? 1 : 0, postilItem.getRecheckResult(),
                                        (int) viewWidth, (int) viewHeight, postilItem.getLeft(),
                                        postilItem.getTop(), postilItem.getRight());
                            }
                        } else {
                            mRlAddPostils[mPageIndex].addFeedbackDetail(view, postilItem.getText(),
                                    (int) viewWidth, (int) viewHeight,
                                    postilItem.getLeft(), postilItem.getRight(), postilItem.getTop());
                        }

                        // A page shown at its normal scale is not redrawn here; only a zoomed page
                        // is invalidated.
                        if (mRlZooms[mPageIndex].getPostScale() != 1) {
                            mRlZooms[mPageIndex].invalidate();
                        }
                    }
                }
            }
        }
    }

    // Tapping the view that is playing stops it; any other tap plays the new path. mPlayingView is
    // updated after playVoice, so the stop inside playVoice still acts on the previous view.
    private void voiceClick(View view, String voicePath) {
        if (mPlayVoice.isPlaying() && view == mPlayingView) {
            stopVoice(mPlayingView);
        } else {
            playVoice(voicePath, view);
            mPlayingView = view;
        }
    }

    // Stops the previous voice and its animation before starting the new one, then starts the
    // redraw loop.
    private void playVoice(String path, View v) {
        stopVoice(mPlayingView);

        playAnim(v);
        mPlayVoice.play(path);
        isPlaying = true;
        refreshUI();
    }

    private void playAnim(View v) {
        ToHighlightManager.getInstance().setDrawableAnim(v, true);
    }

    // Stopping clears isPlaying, which ends refreshUI's loop at its next check.
    private void stopVoice(View view) {
        mPlayVoice.stop();
        stopAnim(view);
        isPlaying = false;

        if (mRlZooms[mPageIndex].getPostScale() != 1) {
            mRlZooms[mPageIndex].invalidate();
        }
    }

    private void stopAnim(View view) {
        ToHighlightManager.getInstance().setDrawableAnim(view, false);
    }

    // While a voice plays on a zoomed page, redraws that page every 300 ms and schedules itself
    // again; the loop ends once playback stops, the screen is finishing or the scale returns to 1.
    private void refreshUI() {
        if (mRlZooms[mPageIndex].getPostScale() != 1) {
            GlobalHandler.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing() && isPlaying) {
                        mRlZooms[mPageIndex].invalidate();
                        refreshUI();
                        Logger.d("ShowToHighlightFragment refreshUI");
                    }
                }
            }, 300);
        }
    }

    // If the manager's hint flag is set and its current item is this homework, that item is
    // cleared before navigating back; the saved toast shows only after highlight changes.
    private void back() {
        if (mCheckHomeworkManager.isHintToHighlight()) {
            HomeworkItem currItem = mCheckHomeworkManager.getCurrHomeworkItem();
            if (currItem != null && currItem.getId() == mHomeworkItem.getId()) {
                mCheckHomeworkManager.setCurrHomeworkItem(null);
            }
        }

        FragmentControl.getInstance().goBack(getActivity());
        if (isModifyEmphasis) {
            CommonUtils.showToast("已保存当前操作");
        }
    }

    // Without a back button, the key goes through the hint check and returns false; with one, it
    // goes back and returns true.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!isBack) {
            showToHighlightHintDialog();
            return false;
        } else {
            back();
            return true;
        }

    }

    // Loads highlights for this order; showLoading is true only for a user tap, so automatic
    // reloads show no dialog or toasts. Each part's parentImgId is mapped to a page index by
    // position among page ids, e.g. ids [501, 502] and parent 502 give index 1, and an unknown id
    // gives -1.
    private void getKeyImgPartsInfo(final boolean showLoading) {
        if (showLoading) {
            CommonUtils.showLoading(getActivity());
        }

        int tid = PersonalManager.getInstance().getUserInfo().getId();
        String url = String.format("https://api.example/kkServer20/homework/teacher/%s/order/%s/key/image/parts",
                tid, mHomeworkItem.getId());

        HttpControl.getInstance().requestJson(url, new HttpControl.JsonResponseListener() {
            @Override
            public void onResult(int status_code, JSONObject jsonObject) {
                if (!isFinishing()) {
                    if (showLoading) {
                        CommonUtils.closeLoading();
                    }

                    try {
                        if (jsonObject == null) {
                            if (showLoading) {
                                CommonUtils.showToast(R.string.kk_loading_failed);
                            }
                        } else {
                            List<Integer> pageIds = new ArrayList<Integer>();
                            // Needs mListPages; any exception inside this block, including missing
                            // content or keyParts, is caught and logged.
                            for (int i = 0; i < mListPages.size(); i++) {
                                pageIds.add(mListPages.get(i).getId());
                            }

                            JSONObject contentJo = jsonObject.optJSONObject("content");
                            JSONArray jaKeyParts = contentJo.optJSONArray("keyParts");

                            JSONObject joItem;
                            EmphasisItem emphasisItem;
                            List<EmphasisItem> list = new ArrayList<EmphasisItem>();
                            int parentImgId;
                            String keyNotes;
                            for (int i = 0; i < jaKeyParts.length(); i++) {
                                joItem = jaKeyParts.getJSONObject(i);
                                emphasisItem = new EmphasisItem();
                                ToHighlightManager.getInstance().analyticEmphasisItem(joItem, emphasisItem);

                                parentImgId = joItem.optInt("parentImgId");
                                emphasisItem.setPageIndex(pageIds.indexOf(parentImgId));

                                keyNotes = joItem.optString("keyNotes");
                                ToHighlightManager.getInstance().analyticKeyNotes(keyNotes, emphasisItem);

                                emphasisItem.setSubjectId(mHomeworkItem.getSubjectId());
                                emphasisItem.setTextbook(mHomeworkItem.getTextbook());
                                list.add(emphasisItem);
                            }
                            // The parsed list replaces the shared list as a whole, so an empty
                            // reply leaves an empty list rather than null, which onClick treats as
                            // no data.
                            ToHighlightManager.getInstance().setListEmphasis(list);
                            restoreEmphasis();
                            if (showLoading) {
                                if (list.size() == 0) {
                                    CommonUtils.showToast(R.string.kk_no_data);
                                } else {
                                    ActivityControl.getInstance().startSingleEmphasisListActivity(getActivity(),
                                            mDate, isToHighlight, mHomeworkItem.getTextbook());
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
            }
        });
    }

    // Zero or less shows the bare label; a positive count is appended in parentheses, e.g. 4 gives
    // the label followed by (4).
    private void setEmphasisNum(int num) {
        if (num <= 0) {
            mTvSearchEmphasis.setText("已划重点");
        } else {
            mTvSearchEmphasis.setText("已划重点(" + num + ")");
        }
    }

    // Updates the count, draws highlights only on pages whose image is already sized, then redraws
    // each touched page once; pages left at -1 in refreshPageIndex are not redrawn.
    private void restoreEmphasis() {
        List<EmphasisItem> listEmphasis = ToHighlightManager.getInstance().getListEmphasis();
        if (listEmphasis != null && listEmphasis.size() > 0) {
            int num = listEmphasis.size();
            setEmphasisNum(num);

            int[] refreshPageIndex = new int[mListPages.size()];
            for (int i = 0; i < refreshPageIndex.length; i++) {
                refreshPageIndex[i] = -1;
            }

            int pageIndex;
            for (EmphasisItem emphasisItem : listEmphasis) {
                pageIndex = emphasisItem.getPageIndex();
                // A page whose image has not been sized yet has no ratio; its borders are drawn
                // when the image loads.
                if (pageIndex != -1 && mProportions[pageIndex] != 0) {
                    drawEmphasisBorder(emphasisItem);
                    refreshPageIndex[pageIndex] = pageIndex;
                }
            }

            for (int index : refreshPageIndex) {
                if (index != -1) {
                    mRlZooms[index].invalidate();
                }
            }
        } else {
            setEmphasisNum(0);
        }
    }

    // When the check fails a hint dialog opens; when it passes the screen goes back.
    private void showToHighlightHintDialog() {
        if (!checkToHighlight()) {
            new ToHighlightHintDialog(getActivity(),
                    tvPage).show();
        } else {
            back();
        }
    }

    // Returns true when there are no wrong marks or the pages are not loaded yet. Otherwise it
    // collects distinct ids of wrong-type marks (types 1, 2 and 4, or fuhe marks whose sub type is
    // one of these) across all highlights. It returns true as soon as that count equals mWrongNum,
    // e.g. 2 wrong marks with highlights covering ids 11 and 12, and false otherwise.
    private boolean checkToHighlight() {
        boolean result = true;
        tvPage="";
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
                            int type = pItem.getType();
                            if (type == 1 || type == 2 || type == 4) {
                                mWrongIds.add(pItem.getId());
                            } else if (type == 8) { //fuhe
                                PostilItem subItem = pItem.getSubPi();
                                if (subItem != null) {
                                    int subType = subItem.getType();
                                    if (subType == 1 || subType == 2 || subType == 4) {
                                        mWrongIds.add(pItem.getId());
                                    }
                                }
                            }

                            if (mWrongNum > 0 && mWrongIds.size() == mWrongNum) {
                                return result;
                            }
                        }
                    }
                }
            }
            result = false;
        }
        return result;
    }

    // Flips the current page's overlay, and the label then names the opposite action; it writes to
    // whichever status button is in use for this isBack mode.
    private void setPostilStatusText() {
        if (mBPostilStatus[mPageIndex]) {
            if(isBack)
            {
                mTvPostilStatus.setText(R.string.kk_hint_show_postil);
            }else{
                mTvPostilStatus1.setText(R.string.kk_hint_show_postil);
            }
            mRlAddPostils[mPageIndex].setVisibility(View.INVISIBLE);
        } else {
            if(isBack)
            {
                mTvPostilStatus.setText(R.string.kk_hint_hide_postil);
            }else{
                mTvPostilStatus1.setText(R.string.kk_hint_hide_postil);
            }
            mRlAddPostils[mPageIndex].setVisibility(View.VISIBLE);
        }
        mBPostilStatus[mPageIndex] = !mBPostilStatus[mPageIndex];
    }

    // One branch per control; the status button acts as done when there is no back button, and the
    // search button loads highlights only when none have been fetched yet (list null).
    @Override
    public void onClick(View v) {
        if (v == mIbBack) {
            back();
        } else if (v == mIbOpenDetail) {
            if (mLlDetail.getVisibility() == View.GONE) {
                mLlDetail.setVisibility(View.VISIBLE);
                mIbOpenDetail.setImageResource(R.drawable.kk_main_arrow_top);
                // Opening the details resets the header voice icon to its still drawable.
                ToHighlightManager.getInstance().setDrawableAnim(mIvVoice, false);
            } else {
                mLlDetail.setVisibility(View.GONE);
                mIbOpenDetail.setImageResource(R.drawable.kk_main_arrow_down);
            }
        } else if (v == mTvPostilStatus) {
            if (!isBack) {
                showToHighlightHintDialog();
            } else {
                setPostilStatusText();
            }
        } else if (v == mTvPostilStatus1) {
            setPostilStatusText();
        } else if (v == mIvVoice) {
            voiceClick(mIvVoice, mVoiceUrl);
        } else if (v == mLlSearchEmphasis) {
            List<EmphasisItem> listEmphasis = ToHighlightManager.getInstance().getListEmphasis();
            if (mListPages == null) {
                CommonUtils.showToast(R.string.kk_no_data);
            } else {
                if (listEmphasis == null) {
                    getKeyImgPartsInfo(true);
                } else if (listEmphasis.size() == 0) {
                    CommonUtils.showToast(R.string.kk_no_data);
                } else {
                    ActivityControl.getInstance().startSingleEmphasisListActivity(getActivity(),
                            mDate, isToHighlight, mHomeworkItem.getTextbook());
                }
            }
        } else if (v == mIbToHighlight) {
            // Needs loaded pages and a ready zoom layout on the current page; otherwise the tap
            // does nothing.
            if (mListPages != null && mRlZooms[mPageIndex].isReady()) {
                if (mRightNum <= 0 && mWrongNum <= 0) {
                    CommonUtils.showToast("作业未批改");
                } else {
                    ActivityControl.getInstance().startToHighlightActivity(getActivity(),
                            mPageIndex, mHomeworkItem.getSubjectId(), mHomeworkItem.getTextbook(),
                            mListPages.get(mPageIndex).getId(), mHomeworkItem.getGrade());
                }
            }
        }
        else if(v==msg_leave){
            // Passes mHandler as the reply target; case 102 there reads the userTokenFull string
            // from the message data.
            TeacherDoc.userTokenFull(MyAsyncHttpClient.getClient(),mHomeworkItem.getId(),mHandler);
        }

    }

    // On each page change, updates the current index, the status label for that page's overlay
    // state, and the page counter.
    private class NotePageChangeListener implements
            ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            mPageIndex = position;
            changePostilText();
            mTvPage.setText((mPageIndex + 1) + "/" + mPageViews.length);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    }


    // Serves the prebuilt page views, so a page's image, marks and zoom state survive being
    // removed and added again.
    private class NotePageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mPageViews.length;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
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

    // Only rewrites the label for the newly selected page; overlay visibility is kept per page and
    // not touched here.
    private void changePostilText() {
        if (mBPostilStatus[mPageIndex]) {
            if(isBack)
            {
                mTvPostilStatus.setText(R.string.kk_hint_hide_postil);
            }else{
                mTvPostilStatus1.setText(R.string.kk_hint_hide_postil);
            }
        } else {
            if(isBack)
            {
                mTvPostilStatus.setText(R.string.kk_hint_show_postil);
            }else{
                mTvPostilStatus1.setText(R.string.kk_hint_show_postil);
            }
        }
    }

    // Resets the playing view when a voice ends; a null player also shows a play-failure toast
    // first.
    private MediaPlayer.OnCompletionListener myOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            if (mediaPlayer == null) {
                CommonUtils.showToast(R.string.kk_paly_voice_failed);
            }
            stopVoice(mPlayingView);
        }
    };

    // Message codes: 1 adds a highlight to the current page, 2 removes one by id on a page, 3
    // reloads highlights silently, and 102 carries the chat token reply.
    private Handler mUiHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // The new highlight is stamped with this homework's date and the current page,
                    // drawn, and appended to the shared list, which is created if still null.
                    EmphasisItem emphasisItem = (EmphasisItem) msg.obj;
                    if (emphasisItem != null) {
                        emphasisItem.setHomeworkDate(mDate);
                        emphasisItem.setPageIndex(mPageIndex);

                        addEmphasisBorder(emphasisItem.getId(), emphasisItem.getX(),
                                emphasisItem.getY(), emphasisItem.getEndx(), emphasisItem.getEndy());
                        List<EmphasisItem> listEmphasis = ToHighlightManager.getInstance().getListEmphasis();
                        if (listEmphasis == null) {
                            listEmphasis = new ArrayList<EmphasisItem>();
                            ToHighlightManager.getInstance().setListEmphasis(listEmphasis);
                        }

                        listEmphasis.add(emphasisItem);
                        setEmphasisNum(listEmphasis.size());
                        isModifyEmphasis = true;
                    }
                }
                break;
                case 2: {
                    // arg1 is the highlight id and arg2 its page; page -1 has no border to remove,
                    // and the count is read again from the shared list.
                    int emphasisId = msg.arg1;
                    int pageIndex = msg.arg2;
                    if (pageIndex != -1) {
                        mRlAddPostils[pageIndex].removeEmphasisBorder(emphasisId);
                    }

                    int num = ToHighlightManager.getInstance().getListEmphasis().size();
                    setEmphasisNum(num);
                    isModifyEmphasis = true;
                }
                break;
                case 3:
                    getKeyImgPartsInfo(false);
                    break;
                case 102:
                    Bundle userBundle = msg.getData();
                    String userTokenFull = userBundle.getString("userTokenFull");
                    try {
                        // A zero errorCode leads to saving the token, the chat target and this
                        // order id in shared preferences before a private chat with the target
                        // opens.
                        JSONObject userJson = new JSONObject(userTokenFull);
                        if(userJson.optInt("errorCode")==0){
                            String target = userJson.optJSONObject("content").getString("target");
                            String token = userJson.optJSONObject("content").getString("token");
                            SharedPreferencesHelper.getInstance().putString("rongToken",token);
                            SharedPreferencesHelper.getInstance().putString("rongTarget",target);

                            SharedPreferencesHelper.getInstance().putInt("orderId",mHomeworkItem.getId());
                            // The target is the order's parent, shown with the student's name and avatar.
                            String name = mHomeworkItem.getName();
                           String url = mHomeworkItem.getAvatar();
                           // Added so getUserInfo can return the student's name and avatar for
                           // this target.
                           userIdList.add(new Friend(target,name,url));
                            //启动单聊
                            RongIM.getInstance().startPrivateChat(getContext(),target,  "消息留言");

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    // Same fraction-to-pixel scaling as drawEmphasisBorder, but always on the current page, which
    // suits highlights made while this page is shown.
    private void addEmphasisBorder(int id, float x, float y,
                              float endX, float endY) {
        RectF rf = mRlZooms[mPageIndex].getRawMatrixRectF();
        float viewWidth =rf.width();
        float viewHeight = rf.height();
        Logger.d("addEmphasisBorder viewWidth:" + viewWidth + ",viewHeight:" + viewHeight);
        mRlAddPostils[mPageIndex].addEmphasisBorder(id, (int) (viewWidth * x),
                (int) (viewHeight * y), (int) (viewWidth * endX), (int) (viewHeight * endY));
        mRlZooms[mPageIndex].invalidate();
    }

    // Searches the collected peers in order and returns the first match; an id never added gives
    // null.
    @Override
    public UserInfo getUserInfo(String s) {
        for(Friend item   :userIdList){
            if(item.getUserId().equals(s)){
                return new UserInfo(item.getUserId(),item.getUserName(),Uri.parse(item.getPortraitUri()));
            }
        }
        return null;

    }
}
