/*
 * Builds an overlay of annotation child views on a RelativeLayout and lets the user drag them. The
 * views include marks, text, voice and image rows, borders, feedback icons and fuhe icons, plus
 * their popup cards. Every add method places its view with RelativeLayout margins, clamped to the
 * width and height it is given. It tags the view with a PostilItem holding the same bounds, and
 * the hit tests, drag handling and removal methods all find annotations through that tag. onTouch
 * works only while the ZoomRelativeLayout is set, ready and at scale 1; it picks the child under
 * ACTION_DOWN, moves it on ACTION_MOVE and reports taps, long presses and move start and end to
 * MyOnGestureListener. A single popup card is tracked in mFuheClickView, mFuheDetailView and
 * mFuheDetailStatus, and calling a detail method again with the same clicked view toggles that
 * card.
 */
package com.kk.modmodo.teacher.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.bean.ImgAnswerItem;
import com.kk.modmodo.teacher.bean.PostilItem;
import com.kk.modmodo.teacher.personal.ToHighlightManager;
import com.kk.modmodo.teacher.utils.BitmapUtils;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.Logger;

/**
 * 添加批注RelativeLayout
 */
@SuppressLint("ClickableViewAccessibility")
public class AddPostilRelativeLayout extends RelativeLayout implements View.OnTouchListener {

    /**
     * One dp in pixels; it appears only in the feedback bubble width sums.
     */
    private int mOneDp;
    /** 批注x或√背景间隔，对应xml padding */
    private int mPadding;                               //8dp
    /** 批注x或√背景偏移量 */
    private int mFiveDp;                                //5dp
    /**
     * Used in two units: TextView.setTextSize reads it as sp, while sp2px turns it into pixels for
     * measuring and for the row width sums.
     */
    private int mWrongTextSize=12;                          //12sp

    /**
     * Bitmap sizes from BitmapUtils.getBitmapSize, read as width at index 0 and height at index 1
     * throughout.
     */
    private int[] mSizeWrong, mSizeRight;

    /**
     * Never draws; it only measures text at the 12sp size so row and bubble widths can be worked
     * out before any view is laid out.
     */
    private Paint mPaintMeasure;

    /**
     * Sizes derived once in init: two character widths of text padding, row height, the padded
     * mark frame, and the fixed widths of image rows.
     */
    private int mWrongByTextPadding, mLlWrongHeight, mRightWidth, mRightHeight, mLlWrongByImgWidth,
            mLlRightByImgWidth;

    /**
     * Each bitmap is decoded once and handed to every ImageView that shows it, so many views share
     * one Bitmap instance.
     */
    private Bitmap mBmWrong, mBmWhiteWrong, mBmRight, mBmWhiteRight;

    /**
     * Fed each event in onTouch before the manual down, move and up handling runs.
     */
    private GestureDetector mGestureDetector;

    /**
     * May be null; every callback call is guarded, so with no listener the drag still moves views
     * but nothing is reported.
     */
    private MyOnGestureListener myOnGestureListener;

    /**
     * The annotation found under the last ACTION_DOWN; drags, long presses and confirmed taps all
     * act on it, and it is null when the touch hit nothing.
     */
    private View mTouchView;

    /**
     * The pointer position last accepted. It updates only when a move passes the slop, so small
     * steps add up until they cross it.
     */
    private int mLastX, mLastY;

    /**
     * Drag threshold of 4dp, compared per axis against the last accepted position.
     */
    private int mTouchSlop;

    /**
     * isFirstMove is set on a hit ACTION_DOWN and cleared by the first real margin change, so
     * onMoveStart fires once per drag. isMoved records that such a change took place, so onMoveEnd
     * fires only after one.
     */
    private boolean isMoved, isFirstMove;

    /**
     * Voice row sizes derived from the voice background bitmaps in init.
     */
    private int mVoiceWidth, mRightVoiceWidth, mVoiceHeight, mVoicePadding, mFuheVoiceWidth,
            mFuheVoiceHeight, mFuheVoicePadding;

    /**
     * 0 when no card is showing (the int default), 1 for a feedback bubble and 2 for a fuhe detail
     * card; set by replaceFuheDetailView and setFuheDetailStatus.
     */
    private int mFuheDetailStatus;
    /**
     * mFuheClickView is the icon that opened the current card and mFuheDetailView is that card.
     * Only one card is kept, because replaceFuheDetailView removes the old card before storing the
     * new one.
     */
    private View mFuheClickView, mFuheDetailView;
    /**
     * Icon bitmaps: mBmFeedback and mBmFeedback1 are swapped on feedback icons as their bubble
     * closes and opens, and the three mBmFh bitmaps show the fuhe result.
     */
    private Bitmap mBmFeedback, mBmFeedback1, mBmFhNotChange, mBmFhWrong, mBmFhRight;
    /**
     * Bitmap sizes for the fuhe result icon and the feedback icon, indexed like mSizeWrong.
     */
    private int[] mFuheResultSize, mFeedbackSize;
    /**
     * Icon frame sizes (bitmap plus 5dp padding on each side) and the sideways overlap between a
     * feedback bubble and its icon.
     */
    private int mFhResultIconWidth, mFhResultIconHeight, mFeedbackIconWidth, mFeedbackIconHeight,
            mFeedbackDetailOffset;

    /**
     * Intrinsic height of the fuhe background drawable; a feedback bubble is never placed as
     * shorter than this.
     */
    private int mFuheBgHeight;

    /**
     * Padding and width values shared by the feedback bubble and the three fuhe detail cards.
     */
    private int mFuhePaddingLeft, mFuheBgPadding, mFuheMaxTextWidth, mFuheLineColor,
            mFuheDetailLlWidth, mFuheDetailChildWidth;

    /**
     * Touch is ignored unless this reference is set, isReady() is true and getPostScale() is
     * exactly 1.0.
     */
    private ZoomRelativeLayout mZoomRelativeLayout;

    /**
     * Must be called before any drag can work, because onTouch returns false while this is null.
     */
    public void setZoomRelativeLayout(ZoomRelativeLayout zoomRelativeLayout) {
        this.mZoomRelativeLayout = zoomRelativeLayout;
    }

    /**
     * Delegates with null attributes, so both constructors go through init.
     */
    public AddPostilRelativeLayout(Context context) {
        this(context, null);
    }

    /**
     * Runs init straight after the super constructor, so every size and bitmap exists before any
     * add method is called.
     */
    public AddPostilRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Loads bitmaps and computes every pixel size once. Each add and hit-test method reads these
     * fields, so they rely on this having run.
     */
    private void init(Context context) {
        // 加载批注小图片宽高
        mSizeRight = BitmapUtils.getBitmapSize(R.drawable.kk_homework_red_right);
        mSizeWrong = BitmapUtils.getBitmapSize(R.drawable.kk_homework_red_wrong);

        mOneDp = CommonUtils.dp2px(1);
        mFiveDp = CommonUtils.dp2px(5);
        mPadding = CommonUtils.dp2px(8);

        // The mark frame is the bitmap plus mPadding on each side. For example, a 20 px bitmap at
        // a density of 2 (8dp = 16 px) gives a 52 px frame.
        mRightWidth = mSizeRight[0] + mPadding * 2;
        mRightHeight = mSizeRight[1] + mPadding * 2;

        mBmWrong = BitmapUtils.getBitmapByID(R.drawable.kk_homework_red_wrong);
        mBmWhiteWrong = BitmapUtils.getBitmapByID(R.drawable.kk_homework_white_wrong);
        mBmRight = BitmapUtils.getBitmapByID(R.drawable.kk_homework_red_right);
        mBmWhiteRight = BitmapUtils.getBitmapByID(R.drawable.kk_homework_white_right);

        // Fixed width for image rows: bitmap, a 5dp gap and room for four characters. At a density
        // of 2, 12sp is 24 px, so 20 + 10 + 96 = 126 px.
        mLlWrongByImgWidth = mSizeWrong[0] + mFiveDp + CommonUtils.sp2px(mWrongTextSize) * 4;
        mLlRightByImgWidth = mSizeRight[0] + mFiveDp + CommonUtils.sp2px(mWrongTextSize) * 4;
        // Text and image rows share this height, taken from the row background drawable rather
        // than from the text.
        mLlWrongHeight = CommonUtils.getDrawable(R.drawable.kk_homework_answer_w_bg)
                .getIntrinsicHeight();

        mPaintMeasure = new Paint();
        mPaintMeasure.setAntiAlias(true);
        mPaintMeasure.setTextSize(CommonUtils.sp2px(mWrongTextSize));

        // Two character widths of horizontal padding, added to the measured text width in
        // addPostilByText.
        mWrongByTextPadding = CommonUtils.sp2px(mWrongTextSize) * 2;

        // Taps and long presses are detected here and forwarded through MySimpleOnGestureListener.
        mGestureDetector = new GestureDetector(context, new MySimpleOnGestureListener());
        // The view listens to its own touches, so onTouch sees every event that reaches this
        // layout.
        setOnTouchListener(this);

        mTouchSlop = CommonUtils.dp2px(4);

        int[] voiceBgSize = BitmapUtils.getBitmapSize(R.drawable.kk_check_homework_voice_w);
        int[] fuheVoiceBgSize = BitmapUtils.getBitmapSize(R.drawable.kk_fuhe_voice1);
        // The voice text is padded by 25% of the voice background width, on the side away from the
        // mark.
        mVoicePadding = voiceBgSize[0] * 25 / 100;
        // The voice cell in fuhe cards is padded by 75% of its background width.
        mFuheVoicePadding = fuheVoiceBgSize[0] * 75 / 100;
        // Voice row width sums the background, mark bitmap, 5dp gap and padding, so it is fixed
        // and does not depend on the seconds shown.
        mVoiceWidth = voiceBgSize[0] + mSizeWrong[0] + mFiveDp + mVoicePadding;
        mVoiceHeight = voiceBgSize[1];
        mFuheVoiceHeight = fuheVoiceBgSize[1];
        mRightVoiceWidth = mVoicePadding + mSizeRight[0] + mFiveDp + voiceBgSize[0];
        // Two 75% parts make this 150% of the background width; a 40 px background gives 30 + 30 =
        // 60 px.
        mFuheVoiceWidth = mFuheVoicePadding + fuheVoiceBgSize[0] * 75 / 100;

        // A raw pixel count that does not go through dp2px, unlike the other paddings.
        mFuheBgPadding = 10;
        mFuhePaddingLeft = mFuheBgPadding + mFiveDp;
        // Width of an eight-character sample at 12sp; feedback text wider than this wraps inside a
        // bubble of maximum width.
        mFuheMaxTextWidth = (int) mPaintMeasure.measureText("我是中国人中国人");
        // Fixed width of the fuhe detail cards and the widest feedback bubble: gap, left padding,
        // one dp and the sample text width.
        mFuheDetailLlWidth = mFiveDp + mFuhePaddingLeft + mOneDp + mFuheMaxTextWidth;
        // Inner text views are narrower than the card by the background padding, so their text
        // wraps inside it.
        mFuheDetailChildWidth = mFuheDetailLlWidth - mFuheBgPadding;
        mFuheResultSize = BitmapUtils.getBitmapSize(R.drawable.kk_fuhe_result_right);
        mFeedbackSize = BitmapUtils.getBitmapSize(R.drawable.kk_fuhe_wait);
        mBmFeedback = BitmapUtils.getBitmapByID(R.drawable.kk_fuhe_wait);
        mBmFeedback1 = BitmapUtils.getBitmapByID(R.drawable.kk_fuhe_wait1);
        mBmFhNotChange = BitmapUtils.getBitmapByID(R.drawable.kk_fuhe_result_not_change);
        mBmFhWrong = BitmapUtils.getBitmapByID(R.drawable.kk_fuhe_result_wrong);
        mBmFhRight = BitmapUtils.getBitmapByID(R.drawable.kk_fuhe_result_right);
        mFuheBgHeight = CommonUtils.getDrawable(R.drawable.kk_fuhe_bg).getIntrinsicHeight();
        mFuheLineColor = CommonUtils.getColor(R.color.kk_fuhe_line);
        // Icon frames add mFiveDp on each side, matching the setPadding(mFiveDp) applied to those
        // ImageViews.
        mFhResultIconWidth = mFuheResultSize[0] + mFiveDp * 2;
        mFhResultIconHeight = mFuheResultSize[1] + mFiveDp * 2;
        mFeedbackIconWidth = mFeedbackSize[0] + mFiveDp * 2;
        mFeedbackIconHeight = mFeedbackSize[1] + mFiveDp * 2;
        // 22% of the feedback bitmap width, subtracted from rightMargin so the bubble overlaps its
        // icon.
        mFeedbackDetailOffset = (int) (mFeedbackSize[0] * 0.22);
    }

    public int getLlWrongHeight() {
        return mLlWrongHeight;
    }

    public int getPadding() {
        return mPadding;
    }

    /**
     * Returns the field itself, so a caller that writes into the array changes the size every
     * later layout uses.
     */
    public int[] getSizeWrong() {
        return mSizeWrong;
    }

    /**
     * Returns a new array each call, unlike getSizeWrong and getSizeRight.
     */
    public int[] getSizeRightByPadding() {
        return new int[] { mRightWidth, mRightHeight };
    }

    public int[] getSizeRight() {
        return mSizeRight;
    }

    /**
     * Turns pixel margins into fractions of the given size. leftMargin 150 on width 600 gives
     * 0.25; a zero width or height gives Infinity or NaN under float division.
     */
    public float[] getXy(int width, int height, int leftMargin, int topMargin) {
        float[] rect = new float[2];
        rect[0] = leftMargin * 1.0F / width;
        rect[1] = topMargin * 1.0F / height;
        return rect;
    }

    /**
     * 添加批注图片
     *
     * @param width 主View的宽度
     * @param height 主View的高度
     * @param leftMargin 在leftMargin中的位置
     * @param topMargin 在topMargin中的位置
     * @param isLeft true 表示触摸点在View左边， false表示触摸点在View的右边
     * @return 返回PostilItem对象
     */
    public PostilItem addPostilByImg(int id, int type, ImgAnswerItem item, int width, int height,
                                     int leftMargin, int topMargin, boolean isLeft, boolean isHideSearch) {
        // A null item adds nothing and returns null. Otherwise a row with a mark image and the
        // search-image label is built and centred on the touch point, kept inside width and
        // height, and added to this layout; it is returned as a tagged PostilItem.
        if (item != null) {
            int llWrongImgWidth, imgType, llWidth, postilBgId, postilBgRightId;
            Bitmap imgBm;
            // Type 1 selects the mBmWrong set with item type 2; any other value selects the
            // mBmRight set with item type 6.
            if (type != 1) {
                llWrongImgWidth = mSizeRight[0];
                imgBm = mBmRight;
                imgType = 6;
                llWidth = mLlRightByImgWidth;
                postilBgId = R.drawable.kk_homework_answer_r_bg;
                postilBgRightId = R.drawable.kk_homework_answer_r_bg_right;
            } else {
                llWrongImgWidth = mSizeWrong[0];
                imgBm = mBmWrong;
                imgType = 2;
                llWidth = mLlWrongByImgWidth;
                postilBgId = R.drawable.kk_homework_answer_w_bg;
                postilBgRightId = R.drawable.kk_homework_answer_w_bg_right;
            }

            Logger.d("addPostilByImg w:" + llWidth + ",h:" + mLlWrongHeight + ",leftMargin:"
                    + leftMargin + ",topMargin:" + topMargin);
            // The mark image, not the whole row, is centred on the touch. With leftMargin 100 and
            // a 20 px image, x is 90; y centres the row height on topMargin.
            int x = leftMargin - llWrongImgWidth / 2;
            int y = topMargin - mLlWrongHeight / 2;
            // Negative starts clamp to 0 before the overflow tests, so maxX and maxY are measured
            // from the clamped corner.
            if (y < 0) {
                y = 0;
            }
            if (x < 0) {
                x = 0;
            }
            int maxX = x + llWidth;
            int maxY = y + mLlWrongHeight;
            // On right overflow, the row shifts left by its width minus the image width. The image
            // then keeps its spot and the text sits to its left, with x clamped to 0 so a wide row
            // cannot start off-screen. isLeft becomes false, which adds the text before the image.
            if (maxX > width) {
                x = x - llWidth + llWrongImgWidth;
                isLeft = false;
                if (x < 0) {
                    x = 0;
                }
            }
            // A bottom overflow moves the row up to sit on the bottom edge. This is not
            // re-clamped, so a height smaller than the row height gives a negative y.
            if (maxY > height) {
                y = height - mLlWrongHeight;
            }

            ImageView searchImg = new ImageView(getContext());
            searchImg.setImageBitmap(imgBm);

            TextView descriptionTv = new TextView(getContext());
            descriptionTv.setTextSize(mWrongTextSize);
            descriptionTv.setGravity(Gravity.CENTER);
            descriptionTv.setTextColor(CommonUtils.getColor(R.color.kk_white));
            descriptionTv.setText(R.string.kk_homework_search_img);
            // A width of 0 with weight 1 makes the label take whatever the row width leaves after
            // the image.
            LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            textViewLayoutParams.weight = 1;
            descriptionTv.setLayoutParams(textViewLayoutParams);


            LinearLayout imgSearchLl = new LinearLayout(getContext());
            imgSearchLl.setGravity(Gravity.CENTER_VERTICAL);
            // The row keeps the fixed size worked out above, so its real bounds match what is
            // stored in the PostilItem.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(llWidth, mLlWrongHeight);
            params.leftMargin = x;
            params.topMargin = y;
            imgSearchLl.setLayoutParams(params);


            // When the row was shifted left or the caller passed isLeft false, the label goes
            // first with its gap on the right and the mirrored background; otherwise the image
            // leads.
            if (!isLeft) {
                textViewLayoutParams.rightMargin = mFiveDp;
                descriptionTv.setBackgroundResource(postilBgRightId);

                imgSearchLl.addView(descriptionTv);
                imgSearchLl.addView(searchImg);
            } else {
                textViewLayoutParams.leftMargin = mFiveDp;
                descriptionTv.setBackgroundResource(postilBgId);
                imgSearchLl.addView(searchImg);
                imgSearchLl.addView(descriptionTv);
            }

            // INVISIBLE keeps the label's space, so the row's size and stored bounds stay the same
            // when the label is hidden.
            if (isHideSearch) {
                descriptionTv.setVisibility(INVISIBLE);
            }

            addView(imgSearchLl);
            // The stored bounds use the clamped x and y, so they match the margins just set.
            PostilItem postilItem = addPostilItem(id, imgType, x, y,
                    x + llWidth, y + mLlWrongHeight, item, isLeft);
            // The tag is how getChildView, hasView, drags and removeAllPostil recognise this row
            // as an annotation.
            imgSearchLl.setTag(postilItem);
            return postilItem;
        }

        return null;
    }

    /**
     * 添加对号 v
     *
     * @param width 主View的宽度
     * @param height 主View的高度
     * @param leftMargin 在leftMargin中的位置
     * @param topMargin 在topMargin中的位置
     * @return 返回PostilItem对象
     */
    public PostilItem addRight(int id, int width, int height, int leftMargin, int topMargin) {
        // Centres the padded mark on the touch point by taking off mPadding and half the bitmap.
        // For example, touch 100 with padding 16 and bitmap 20 gives x 74.
        int x = leftMargin - mPadding - mSizeRight[0] / 2;
        int y = topMargin - mPadding - mSizeRight[1] / 2;
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        int maxX = x + mRightWidth;
        int maxY = y + mRightHeight;
        // Unlike the rows, a right overflow pins the frame to the right edge instead of flipping
        // it to the other side.
        if (maxX > width) {
            x = width - mRightWidth;
        }
        if (maxY > height) {
            y = height - mRightHeight;
        }

        ImageView imageView = new ImageView(getContext());

        // 设置位置信息
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mRightWidth,
                mRightHeight);
        params.leftMargin = x;
        params.topMargin = y;
        imageView.setLayoutParams(params);
        // Padding equal to mPadding puts the bitmap in the middle of its larger frame, which also
        // gives a bigger touch area.
        imageView.setPadding(mPadding, mPadding, mPadding, mPadding);
        // 设置背景
        imageView.setImageBitmap(mBmRight);

        addView(imageView);

        Logger.d("restoreRight leftMargin:" + x + ",topMargin:" + y);
        // Uses the overload whose order is (id, left, top, right, bottom, type), with type 0.
        PostilItem postilItem = addPostilItem(id, x, y, x + mRightWidth,
                y + mRightHeight, 0);
        imageView.setTag(postilItem);
        return postilItem;
    }

    /**
     * 添加批注 边框线
     *
     * @param left 矩形的左边界坐标
     * @param top 矩形的上边界坐标
     * @param right 矩形的右边界坐标
     * @param bottom 矩形的下边界坐标
     * @return 返回PostilItem对象
     */
    public PostilItem addEmphasisBorder(int id, int left, int top, int right, int bottom) {
        // Places a border view exactly on the given rectangle with no clamping, so callers must
        // pass right > left and bottom > top.
        View view = new View(getContext());
        // 设置位置信息
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(right - left, bottom
                - top);
        params.leftMargin = left;
        params.topMargin = top;
        view.setLayoutParams(params);
        // 设置边框背景
        view.setBackgroundResource(R.drawable.kk_shape_emphasis_border);

        addView(view);

        Logger.d("addEmphasisBorder left:" + left + ",top:" + top + ",right:" + right + ",bottom:"
                + bottom);
        // Type 3 is skipped by getChildView and hasView, so borders cannot be tapped or dragged.
        PostilItem postilItem = addPostilItem(id, left, top, right, bottom,
                3);
        view.setTag(postilItem);
        return postilItem;
    }

    /**
     * 清除批注 边框线
     *
     * @param id 边框id
     */

    public void removeEmphasisBorder(int id) {
        // Walks from the last-added child backwards and removes only the first type 3 match with
        // this id; with duplicate ids, one call removes only the newest.
        int count = getChildCount();
        for (int i = count - 1; i >= 0; i--) {
            View childView = getChildAt(i);
            Object obj = childView.getTag();
            if (obj != null && obj instanceof PostilItem) {
                PostilItem mPostilItem = (PostilItem) obj;
                if (mPostilItem.getType() == 3
                        && mPostilItem.getId() == id) {
                    removeView(childView);
                    break;
                }
            }
        }
    }

    /**
     * 添加批注语音
     *
     * @param width 主View的宽度
     * @param height 主View的高度
     * @param leftMargin 在leftMargin中的位置
     * @param topMargin 在topMargin中的位置
     * @param isLeft true 表示触摸点在View左边， false表示触摸点在View的右边
     * @return 返回PostilItem对象
     */
    public PostilItem addPostilByVoice(int id, int type, int seconds, String voicePath, int width,
                                       int height, int leftMargin, int topMargin, boolean isLeft, boolean isHideVoice) {

        // Builds a voice row in the same way as addPostilByImg, but with the voice height, a
        // seconds label and an animated background. The item stores voicePath as its text.
        int llWrongVoiceWidth, voiceType, llWidth, postilBgId, postilBgRightId;
        Bitmap voiceBm;
        // Type 1 selects the mBmWrong set with item type 4; any other value selects the mBmRight
        // set with item type 7.
        if (type != 1) {
            llWrongVoiceWidth = mSizeRight[0];
            voiceBm = mBmRight;
            voiceType = 7;
            llWidth = mRightVoiceWidth;
            postilBgId = R.drawable.kk_anim_play_voice_r;
            postilBgRightId = R.drawable.kk_anim_play_voice_right_r;
        } else {
            llWrongVoiceWidth = mSizeWrong[0];
            voiceBm = mBmWrong;
            voiceType = 4;
            llWidth = mVoiceWidth;
            postilBgId = R.drawable.kk_anim_play_voice_w;
            postilBgRightId = R.drawable.kk_anim_play_voice_right_w;
        }

        Logger.d("addPostilByVoice w:" + llWidth + ",h:" + mVoiceHeight + ",leftMargin:"
                + leftMargin + ",topMargin:" + topMargin);

        // Centring and clamping work as in the image rows, using mVoiceHeight in place of the text
        // row height.
        int x = leftMargin - llWrongVoiceWidth / 2;
        int y = topMargin - mVoiceHeight / 2;
        if (y < 0) {
            y = 0;
        }
        if (x < 0) {
            x = 0;
        }
        int maxX = x + llWidth;
        int maxY = y + mVoiceHeight;
        // On right overflow the row shifts left by its width minus the mark width and flips, as in
        // addPostilByImg.
        if (maxX > width) {
            x = x - llWidth + llWrongVoiceWidth;
            isLeft = false;
            if (x < 0) {
                x = 0;
            }
        }
        if (maxY > height) {
            y = height - mVoiceHeight;
        }

        ImageView voiceImg = new ImageView(getContext());
        voiceImg.setImageBitmap(voiceBm);

        TextView descriptionTv = new TextView(getContext());
        descriptionTv.setTextSize(mWrongTextSize);
        descriptionTv.setTextColor(CommonUtils.getColor(R.color.kk_white));
        LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textViewLayoutParams.weight = 1;
        descriptionTv.setLayoutParams(textViewLayoutParams);

        LinearLayout imgSearchLl = new LinearLayout(getContext());
        imgSearchLl.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(llWidth,
                mVoiceHeight);
        params.leftMargin = x;
        params.topMargin = y;
        imgSearchLl.setLayoutParams(params);

        // The label reads the seconds followed by a double quote, for example 5 becomes 5". Its
        // padding and gravity sit on the side away from the mark in each order.
        if (!isLeft) {
            descriptionTv.setText(seconds + "\"");
            descriptionTv.setGravity(Gravity.CENTER_VERTICAL);
            textViewLayoutParams.rightMargin = mFiveDp;
            descriptionTv.setBackgroundResource(postilBgRightId);
            descriptionTv.setPadding(mVoicePadding, 0, 0, 0);
            imgSearchLl.addView(descriptionTv);
            imgSearchLl.addView(voiceImg);
        } else {
            descriptionTv.setText(seconds + "\"");
            descriptionTv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            textViewLayoutParams.leftMargin = mFiveDp;
            descriptionTv.setBackgroundResource(postilBgId);
            descriptionTv.setPadding(0, 0, mVoicePadding, 0);
            imgSearchLl.addView(voiceImg);
            imgSearchLl.addView(descriptionTv);
        }

        // INVISIBLE keeps the label's space so the row width and stored bounds do not change.
        if (isHideVoice) {
            descriptionTv.setVisibility(INVISIBLE);
        }

        // 设置语音图标动画
        ToHighlightManager.getInstance().setDrawableAnim(descriptionTv, false);

        addView(imgSearchLl);
        // This overload takes (id, left, top, ...) and puts type after seconds, unlike the image
        // and text overloads that take type second.
        PostilItem postilItem = addPostilItem(id, x, y, x + llWidth, y + mVoiceHeight,
                voicePath, seconds, voiceType, isLeft);
        imgSearchLl.setTag(postilItem);
        return postilItem;
    }

    /**
     * 添加批注空语音
     * @param width 主View的宽度
     * @param height 主View的高度
     * @param leftMargin 在leftMargin中的位置
     * @param topMargin 在topMargin中的位置
     * @param isLeft true 表示触摸点在View左边， false表示触摸点在View的右边
     * @return 返回LinearLayout对象
     */
    public LinearLayout addPostilByEmptyVoice(int type, int width, int height,
                                              int leftMargin, int topMargin, boolean isLeft) {

        // Builds the same voice row layout with static backgrounds and no label text, and returns
        // the row itself. The row gets no tag, so hit tests, drags and removeAllPostil all ignore
        // it; the caller owns its removal.
        int llWrongVoiceWidth, llWidth, postilBgId, postilBgRightId;
        Bitmap voiceBm;
        if (type != 1) {
            llWrongVoiceWidth = mSizeRight[0];
            voiceBm = mBmRight;
            llWidth = mRightVoiceWidth;
            postilBgId = R.drawable.kk_check_homework_voice_r;
            postilBgRightId = R.drawable.kk_check_homework_voice_right_r;
        } else {
            llWrongVoiceWidth = mSizeWrong[0];
            voiceBm = mBmWrong;
            llWidth = mVoiceWidth;
            postilBgId = R.drawable.kk_check_homework_voice_w;
            postilBgRightId = R.drawable.kk_check_homework_voice_right_w;
        }

        Logger.d("addPostilByVoice w:" + llWidth + ",h:" + mVoiceHeight + ",leftMargin:"
                + leftMargin + ",topMargin:" + topMargin);

        int x = leftMargin - llWrongVoiceWidth / 2;
        int y = topMargin - mVoiceHeight / 2;
        if (y < 0) {
            y = 0;
        }
        if (x < 0) {
            x = 0;
        }
        int maxX = x + llWidth;
        int maxY = y + mVoiceHeight;
        // Right overflow flips the row to the left of the mark, as in the other rows.
        if (maxX > width) {
            x = x - llWidth + llWrongVoiceWidth;
            isLeft = false;
            if (x < 0) {
                x = 0;
            }
        }
        if (maxY > height) {
            y = height - mVoiceHeight;
        }

        ImageView voiceImg = new ImageView(getContext());
        voiceImg.setImageBitmap(voiceBm);

        TextView descriptionTv = new TextView(getContext());
        descriptionTv.setTextSize(mWrongTextSize);
        descriptionTv.setTextColor(CommonUtils.getColor(R.color.kk_white));
        LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textViewLayoutParams.weight = 1;
        descriptionTv.setLayoutParams(textViewLayoutParams);

        LinearLayout imgSearchLl = new LinearLayout(getContext());
        imgSearchLl.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(llWidth,
                mVoiceHeight);
        params.leftMargin = x;
        params.topMargin = y;
        imgSearchLl.setLayoutParams(params);

        if (!isLeft) {
            textViewLayoutParams.rightMargin = mFiveDp;
            descriptionTv.setBackgroundResource(postilBgRightId);
            imgSearchLl.addView(descriptionTv);
            imgSearchLl.addView(voiceImg);
        } else {
            textViewLayoutParams.leftMargin = mFiveDp;
            descriptionTv.setBackgroundResource(postilBgId);
            imgSearchLl.addView(voiceImg);
            imgSearchLl.addView(descriptionTv);
        }

        addView(imgSearchLl);
        return imgSearchLl;
    }

    /**
     * 添加批注文字
     *
     * @param width 主View的宽度
     * @param height 主View的高度
     * @param leftMargin 在leftMargin中的位置
     * @param topMargin 在topMargin中的位置
     * @param isLeft true 表示触摸点在View左边， false表示触摸点在View的右边
     * @return 返回PostilItem对象
     */
    public PostilItem addPostilByText(int id, int type, String text, int width, int height,
            int leftMargin, int topMargin, boolean isLeft, boolean isHideText) {
        // Builds a mark-and-text row whose width grows with the text, centred, clamped and added
        // like addPostilByImg; empty or null text returns null and adds nothing.
        Logger.i(width+"          xxxxxxxx         "+height);
        // TextUtils.isEmpty is true for both null and "", so neither adds a view.
        if (!TextUtils.isEmpty(text)) {
            int llWrongImgWidth, textType, llWidth, postilBgId, postilBgRightId;
            Bitmap imgBm;
            if (type != 1) {
                llWrongImgWidth = mSizeRight[0];
                imgBm = mBmRight;
                textType = 5;
                // Width is bitmap, 5dp gap, two character widths of padding and the measured text.
                // For example, 20 + 10 + 48 + 60 = 138 px.
                llWidth = mSizeRight[0] + mFiveDp + mWrongByTextPadding
                        + (int) mPaintMeasure.measureText(text);
                postilBgId = R.drawable.kk_homework_answer_r_bg;
                postilBgRightId = R.drawable.kk_homework_answer_r_bg_right;
            } else {
                llWrongImgWidth = mSizeWrong[0];
                imgBm = mBmWrong;
                // Type 1 stores item type 1 with the mBmWrong set; any other value stores type 5
                // with the mBmRight set.
                textType = 1;
                llWidth = mSizeWrong[0] + mFiveDp + mWrongByTextPadding
                        + (int) mPaintMeasure.measureText(text);
                postilBgId = R.drawable.kk_homework_answer_w_bg;
                postilBgRightId = R.drawable.kk_homework_answer_w_bg_right;
            }

            Logger.d("addPostilByText w:" + llWidth + ",h:" + mLlWrongHeight + ",leftMargin:"
                    + leftMargin + ",topMargin:" + topMargin);
            int x = leftMargin - llWrongImgWidth / 2;
            int y = topMargin - mLlWrongHeight / 2;
            if (y < 0) {
                y = 0;
            }
            if (x < 0) {
                x = 0;
            }
            int maxX = x + llWidth;
            int maxY = y + mLlWrongHeight;
            // A long text near the right edge flips to the left of the mark; if it is wider than
            // the space on that side, x clamps to 0 and the row can still run past width.
            if (maxX > width) {
                x = x - llWidth + llWrongImgWidth;
                isLeft = false;
                if (x < 0) {
                    x = 0;
                }
            }
            if (maxY > height) {
                y = height - mLlWrongHeight;
            }

            ImageView wrongImg = new ImageView(getContext());
            wrongImg.setImageBitmap(imgBm);

            TextView descriptionTv = new TextView(getContext());
            descriptionTv.setTextSize(mWrongTextSize);
            descriptionTv.setGravity(Gravity.CENTER);
            descriptionTv.setTextColor(CommonUtils.getColor(R.color.kk_white));
            descriptionTv.setText(text);
            LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            textViewLayoutParams.weight = 1;
            descriptionTv.setLayoutParams(textViewLayoutParams);

            LinearLayout imgSearchLl = new LinearLayout(getContext());
            imgSearchLl.setGravity(Gravity.CENTER_VERTICAL);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(llWidth,
                    mLlWrongHeight);
            params.leftMargin = x;
            params.topMargin = y;
            imgSearchLl.setLayoutParams(params);

            if (!isLeft) {
                textViewLayoutParams.rightMargin = mFiveDp;
                descriptionTv.setBackgroundResource(postilBgRightId);
                imgSearchLl.addView(descriptionTv);
                imgSearchLl.addView(wrongImg);
            } else {
                textViewLayoutParams.leftMargin = mFiveDp;
                descriptionTv.setBackgroundResource(postilBgId);
                imgSearchLl.addView(wrongImg);
                imgSearchLl.addView(descriptionTv);
            }

            if (isHideText) {
                descriptionTv.setVisibility(INVISIBLE);
            }

            addView(imgSearchLl);
            PostilItem postilItem = addPostilItem(id, textType, x, y,
                    x + llWidth, y + mLlWrongHeight, text, isLeft, null);
            imgSearchLl.setTag(postilItem);
            return postilItem;
        }

        return null;
    }

    /**
     * Adds a feedback icon centred on the touch point and pinned inside width and height. It is
     * stored as type 8 with click type 3, the feedback text and no child item; an empty feedback
     * returns null.
     */
    public PostilItem addFeedbackIcon(int id, String feedback, int width, int height, int leftMargin,
            int topMargin) {
        if (!TextUtils.isEmpty(feedback)) {
            Logger.d("addFeedbackIcon leftMargin:" + leftMargin + ",topMargin:" + topMargin);
            int x = leftMargin - mFiveDp - mFeedbackSize[0] / 2;
            int y = topMargin - mFiveDp - mFeedbackSize[1] / 2;
            if (x < 0) {
                x = 0;
            }
            if (y < 0) {
                y = 0;
            }
            int maxX = x + mFeedbackIconWidth;
            int maxY = y + mFeedbackIconHeight;
            // Like addRight, overflow pins the icon to the edge rather than flipping it.
            if (maxX > width) {
                x = width - mFeedbackIconWidth;
            }
            if (maxY > height) {
                y = height - mFeedbackIconHeight;
            }

            ImageView qIv = new ImageView(getContext());

            // 设置位置信息
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mFeedbackIconWidth,
                    mFeedbackIconHeight);
            params.leftMargin = x;
            params.topMargin = y;
            qIv.setLayoutParams(params);
            // mFiveDp padding matches the 5dp margins built into mFeedbackIconWidth and
            // mFeedbackIconHeight.
            qIv.setPadding(mFiveDp, mFiveDp, mFiveDp, mFiveDp);
            qIv.setImageBitmap(mBmFeedback);

            addView(qIv);
            PostilItem pi = addPostilItem(id, 8, x, y,
                    x + mFeedbackIconWidth, y + mFeedbackIconHeight, feedback, true, null);
            // Click type 3 lets getChildView test the whole icon and lets getChildViewByQuestion
            // accept it.
            pi.setClickType(3);
            qIv.setTag(pi);
            return pi;
        }
        return null;
    }

    /**
     * Opens or toggles the feedback bubble for the clicked icon view. A second call with the same
     * view only flips visibility; a call with a new view resets the old icon and builds a new
     * bubble that replaces the old one.
     */
    public void addFeedbackDetail(View view, String feedback, int width, int height,
            int leftMargin, int rightMargin, int topMargin) {
        // True means the same icon was clicked and its card was already toggled, so nothing is
        // built.
        if (setFuheDetailStatus(view, false)) {
            return;
        }
        if (!TextUtils.isEmpty(feedback)) {
            mFuheClickView = view;
            boolean isLeft = true;

            int llWidth;
            // Short text gets a bubble just wide enough for it plus paddings; text wider than the
            // sample uses the fixed maximum width and wraps.
            int measureWidth = (int) mPaintMeasure.measureText(feedback);
            if (measureWidth > mFuheMaxTextWidth) {
                llWidth = mFuheDetailLlWidth;
            } else {
                llWidth = mFiveDp + measureWidth + mFuhePaddingLeft + mOneDp;
            }

            final TextView feedbackTv = new TextView(getContext());
            RelativeLayout.LayoutParams feedbackTvParams = new RelativeLayout.LayoutParams(llWidth,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            feedbackTv.setLayoutParams(feedbackTvParams);
            feedbackTv.setTextSize(mWrongTextSize);
            feedbackTv.setTextColor(CommonUtils.getColor(R.color.kk_white));
            feedbackTv.setText(feedback);

            // Measured before the view is added, so the height is known for placement; it is
            // raised to the background height if smaller.
            int llHeight = CommonUtils.getViewMeasuredHeight(feedbackTv);

            if (llHeight < mFuheBgHeight) {
                llHeight = mFuheBgHeight;
            }

            // Debug only: logs the laid-out size after layout so it can be compared with the
            // measured height.
            if (Logger.isDebug()) {
                feedbackTv.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.d("addFeedbackDetail feedbackTv post w:" + feedbackTv.getWidth()
                                + ",h:" + feedbackTv.getHeight());
                    }
                });
            }

            Logger.d("addFeedbackDetail w:" + llWidth + ",h:" + llHeight + ",leftMargin:"
                    + leftMargin + ",topMargin:" + topMargin);
            // Centres the bubble on the icon height. For example, topMargin 100, icon 40 and
            // bubble 60 give y = 100 + 20 - 30 = 90.
            int y = topMargin + mFeedbackIconHeight / 2 - llHeight / 2;
            // Starts the bubble at rightMargin pulled back by the 22% offset, so it overlaps the
            // icon's right side.
            int x = rightMargin - mFeedbackDetailOffset;

            if (y < 0) {
                y = 0;
            }

            if (x < 0) {
                x = 0;
            }

            int maxX = x + llWidth;
            int maxY = y + llHeight;
            // If the bubble would pass the right edge, it ends at leftMargin instead (to the left
            // of the icon), clamped to 0, and uses the mirrored background.
            if (maxX > width) {
                x = leftMargin - llWidth;
                isLeft = false;
                if (x < 0) {
                    x = 0;
                }
            }
            if (maxY > height) {
                y = height - llHeight;
            }

            // The margins are written into params already attached to the view, so they take
            // effect when the view is added below.
            feedbackTvParams.leftMargin = x;
            feedbackTvParams.topMargin = y;
            // Padding and gravity mirror with the side, keeping the larger padding next to the
            // background's pointer side.
            if (!isLeft) {
                feedbackTv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                feedbackTv.setBackgroundResource(R.drawable.kk_fuhe_bg_right);
                feedbackTv.setPadding(mFiveDp, 0, mFuhePaddingLeft, 0);
            } else {
                feedbackTv.setGravity(Gravity.CENTER_VERTICAL);
                feedbackTv.setBackgroundResource(R.drawable.kk_fuhe_bg);
                feedbackTv.setPadding(mFuhePaddingLeft, 0, mFiveDp, 0);
            }

            addView(feedbackTv);

            // Replaces any previous card, records this bubble with status 1 and switches the icon
            // to mBmFeedback1.
            replaceFuheDetailView(feedbackTv, view, false);
        }
    }

    /**
     * 添加复合图标
     */
    public PostilItem addFuheIconByText(int id, String feedback, String explain, int type,
            int substantialChange, int width, int height, int leftMargin, int topMargin) {
        // Adds a fuhe result icon that stores feedback on a type 8 item and explain on a child
        // item. Both strings must be non-empty or null is returned.
        if (!TextUtils.isEmpty(feedback) && !TextUtils.isEmpty(explain)) {
            Bitmap fuheResultBm;
            // substantialChange 1 shows mBmFhWrong for type 1 and mBmFhRight otherwise; any other
            // value shows mBmFhNotChange.
            if (substantialChange == 1) {
                if (type != 1) {
                    fuheResultBm = mBmFhRight;
                } else {
                    fuheResultBm = mBmFhWrong;
                }
            } else {
                fuheResultBm = mBmFhNotChange;
            }

            int imgType;
            // The child type follows the text rows: 1 for type 1, otherwise 5.
            if (type != 1) {
                imgType = 5;
            } else {
                imgType = 1;
            }

            Logger.d("addFuheIconByText leftMargin:" + leftMargin + ",topMargin:" + topMargin);
            int x = leftMargin - mFiveDp - mFuheResultSize[0] / 2;
            int y = topMargin - mFiveDp - mFuheResultSize[1] / 2;
            if (x < 0) {
                x = 0;
            }
            if (y < 0) {
                y = 0;
            }
            int maxX = x + mFhResultIconWidth;
            int maxY = y + mFhResultIconHeight;
            // Overflow pins the icon inside the bounds, as for the feedback icon.
            if (maxX > width) {
                x = width - mFhResultIconWidth;
            }
            if (maxY > height) {
                y = height - mFhResultIconHeight;
            }

            ImageView qIv = new ImageView(getContext());

            // 设置位置信息
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    mFhResultIconWidth, mFhResultIconHeight);
            params.leftMargin = x;
            params.topMargin = y;
            qIv.setLayoutParams(params);
            qIv.setPadding(mFiveDp, mFiveDp, mFiveDp, mFiveDp);
            qIv.setImageBitmap(fuheResultBm);

            addView(qIv);
            // A non-null child marks this as a fuhe icon in setFuheDetailStatus, so switching away
            // from it never resets its bitmap.
            PostilItem childPi = new PostilItem();
            childPi.setType(imgType);
            childPi.setText(explain);
            PostilItem pi = addPostilItem(id, 8, x, y,
                    x + mFhResultIconWidth, y + mFhResultIconHeight, feedback, true, childPi);
            pi.setClickType(3);
            qIv.setTag(pi);
            return pi;
        }

        return null;

    }

    /**
     * 移除原复合详情
     */
    public void removeFuheDetailView() {
        // Removes only the view; mFuheDetailView, mFuheClickView and mFuheDetailStatus keep their
        // values.
        if (mFuheDetailView != null) {
            removeView(mFuheDetailView);
        }
    }

    /**
     * Opens or toggles the fuhe detail card for a text answer. The card stacks a title, a divider,
     * the feedback, a divider, a result row and the explanation, and sits beside the icon. It gets
     * no tag, so hit tests pass over it.
     */
    public void addFuheDetailByText(View view, String feedback, String explain, int type,
            int substantialChange, int width, int height, int leftMargin, int topMargin,
            int rightMargin) {
        // Same-view clicks only toggle the existing card and status, between 0 and 2.
        if (setFuheDetailStatus(view, true)) {
            return;
        }
        if (!TextUtils.isEmpty(feedback) && !TextUtils.isEmpty(explain)) {
            mFuheClickView = view;
            boolean isLeft = true;

            String feedbackText;
            // substantialChange 1 picks the first fixed title; any other value picks the second.
            if (substantialChange == 1) {
                feedbackText = "确认有误";
            } else {
                feedbackText = "并未改错";
            }

            Bitmap fuheResultBm;
            // The result row uses the white bitmaps: white wrong for type 1, white right
            // otherwise.
            if (type != 1) {
                fuheResultBm = mBmWhiteRight;
            } else {
                fuheResultBm = mBmWhiteWrong;
            }

            int llWidth = mFuheDetailLlWidth;
            LinearLayout detailLayout = new LinearLayout(getContext());
            detailLayout.setOrientation(LinearLayout.VERTICAL);
            RelativeLayout.LayoutParams detailParams = new RelativeLayout.LayoutParams(
                    mFuheDetailLlWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            detailLayout.setLayoutParams(detailParams);

            TextView feedbackResultTv = new TextView(getContext());
            feedbackResultTv.setTextSize(mWrongTextSize);
            feedbackResultTv.setTextColor(CommonUtils.getColor(R.color.kk_white));
            feedbackResultTv.setBackgroundResource(R.drawable.kk_shape_fuhe_title_bg);
            feedbackResultTv.setPadding(mFiveDp, mFiveDp, mFiveDp, mFiveDp);
            feedbackResultTv.setText(feedbackText);
            detailLayout.addView(feedbackResultTv);

            View lineView = new View(getContext());
            lineView.setBackgroundColor(mFuheLineColor);
            LinearLayout.LayoutParams lineViewParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    CommonUtils.dp2px(0.5f));
            lineView.setLayoutParams(lineViewParams);
            detailLayout.addView(lineView);

            TextView feedbackTv = new TextView(getContext());
            // A fixed child width makes the feedback text wrap inside the card.
            LinearLayout.LayoutParams feedbackTvParams = new LinearLayout.LayoutParams(
                    mFuheDetailChildWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            feedbackTv.setLayoutParams(feedbackTvParams);
            feedbackTv.setTextSize(mWrongTextSize);
            feedbackTv.setTextColor(CommonUtils.getColor(R.color.kk_white));
            feedbackTv.setText(feedback);
            feedbackTv.setPadding(mFiveDp, mFiveDp, mFiveDp, mFiveDp);

            detailLayout.addView(feedbackTv);

            View lineView1 = new View(getContext());
            lineView1.setBackgroundColor(mFuheLineColor);
            LinearLayout.LayoutParams lineViewParams1 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    CommonUtils.dp2px(0.5f));
            lineView1.setLayoutParams(lineViewParams1);
            detailLayout.addView(lineView1);

            LinearLayout resultLl = new LinearLayout(getContext());
            resultLl.setGravity(Gravity.CENTER_VERTICAL);
            resultLl.setPadding(mFiveDp, mFiveDp, mFiveDp, 0);
            TextView resultTv = new TextView(getContext());
            resultTv.setTextSize(mWrongTextSize);
            resultTv.setPadding(0, 0, mFiveDp, 0);
            resultTv.setTextColor(CommonUtils.getColor(R.color.kk_white));
            resultTv.setText("复核结果:");
            resultLl.addView(resultTv);

            ImageView resultIv = new ImageView(getContext());
            resultIv.setImageBitmap(fuheResultBm);
            resultLl.addView(resultIv);

            detailLayout.addView(resultLl);

            TextView explainTv = new TextView(getContext());
            explainTv.setTextSize(mWrongTextSize);
            explainTv.setTextColor(CommonUtils.getColor(R.color.kk_white));
            explainTv.setText(explain);
            explainTv.setPadding(mFiveDp, mFiveDp, mFiveDp, mFiveDp * 2);
            LinearLayout.LayoutParams explainTvParams = new LinearLayout.LayoutParams(
                    mFuheDetailChildWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            explainTv.setLayoutParams(explainTvParams);

            detailLayout.addView(explainTv);

            // The card is measured before it is added, so its wrapped height is known for vertical
            // centring.
            final int llHeight = CommonUtils.getViewMeasuredHeight(detailLayout);
            if (Logger.isDebug()) {
                detailLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.d("addFuheDetailByText detailLayout post w:" + detailLayout.getWidth()
                                + ",h:" + detailLayout.getHeight());
                    }
                });
            }

            Logger.d("addFuheDetailByText w:" + llWidth + ",h:" + llHeight + ",leftMargin:"
                    + leftMargin + ",topMargin:" + topMargin);
            // Centres the card on the result icon height, as the feedback bubble does on its icon.
            int y = topMargin + mFhResultIconHeight / 2 - llHeight / 2;
            // The card starts right at rightMargin with no overlap, unlike the feedback bubble.
            int x = rightMargin;
            if (y < 0) {
                y = 0;
            }

            if (x < 0) {
                x = 0;
            }

            int maxX = x + llWidth;
            int maxY = y + llHeight;
            // On right overflow the card ends at leftMargin, is clamped to 0 and takes the
            // mirrored background.
            if (maxX > width) {
                x = leftMargin - llWidth;
                isLeft = false;
                if (x < 0) {
                    x = 0;
                }
            }
            if (maxY > height) {
                y = height - llHeight;
            }

            detailParams.leftMargin = x;
            detailParams.topMargin = y;

            if (!isLeft) {
                detailLayout.setBackgroundResource(R.drawable.kk_fuhe_bg_right);
            } else {
                detailLayout.setBackgroundResource(R.drawable.kk_fuhe_bg);
            }

            addView(detailLayout);

            // Status becomes 2; refreshFuheIcon leaves fuhe icon bitmaps as they are.
            replaceFuheDetailView(detailLayout, view, true);
        }
    }

    /**
     * 添加复合图标
     */
    public PostilItem addFuheIconByVoice(int id, String feedback, String explain, int seconds,
            int type, int substantialChange, int width, int height, int leftMargin, int topMargin) {
        // Same as addFuheIconByText, but the child also carries the seconds and uses the voice
        // item types.
        if (!TextUtils.isEmpty(feedback) && !TextUtils.isEmpty(explain)) {
            Bitmap fuheResultBm;
            if (substantialChange == 1) {
                if (type != 1) {
                    fuheResultBm = mBmFhRight;
                } else {
                    fuheResultBm = mBmFhWrong;
                }
            } else {
                fuheResultBm = mBmFhNotChange;
            }

            int voiceType;
            // Child type 4 for type 1, otherwise 7, as in addPostilByVoice.
            if (type != 1) {
                voiceType = 7;
            } else {
                voiceType = 4;
            }

            Logger.d("addFuheIconByVoice leftMargin:" + leftMargin + ",topMargin:" + topMargin);
            int x = leftMargin - mFiveDp - mFuheResultSize[0] / 2;
            int y = topMargin - mFiveDp - mFuheResultSize[1] / 2;
            if (x < 0) {
                x = 0;
            }
            if (y < 0) {
                y = 0;
            }
            int maxX = x + mFhResultIconWidth;
            int maxY = y + mFhResultIconHeight;
            if (maxX > width) {
                x = width - mFhResultIconWidth;
            }
            if (maxY > height) {
                y = height - mFhResultIconHeight;
            }

            ImageView qIv = new ImageView(getContext());

            // 设置位置信息
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    mFhResultIconWidth, mFhResultIconHeight);
            params.leftMargin = x;
            params.topMargin = y;
            qIv.setLayoutParams(params);
            qIv.setPadding(mFiveDp, mFiveDp, mFiveDp, mFiveDp);
            qIv.setImageBitmap(fuheResultBm);

            addView(qIv);
            PostilItem childPi = new PostilItem();
            childPi.setType(voiceType);
            childPi.setText(explain);
            childPi.setSeconds(seconds);
            // The parent item keeps feedback as text and the child keeps explain and seconds.
            PostilItem pi = addPostilItem(id, 8, x, y,
                    x + mFhResultIconWidth, y + mFhResultIconHeight, feedback, true, childPi);
            pi.setClickType(3);
            qIv.setTag(pi);
            return pi;
        }

        return null;

    }

    /**
     * Builds the fuhe card for a voice answer: the same stack as the text card, with a fixed-size
     * animated voice cell in place of the explanation text. The card is tagged with a type 8
     * PostilItem, so getChildView can find the voice cell.
     */
    public void addFuheDetailByVoice(View view, int id, String feedback, String explain,
            int seconds, int type, int substantialChange, int width, int height, int leftMargin,
            int topMargin, int rightMargin) {
        // Same-view clicks only toggle the existing card.
        if (setFuheDetailStatus(view, true)) {
            return;
        }
        if (!TextUtils.isEmpty(feedback) && !TextUtils.isEmpty(explain)) {
            mFuheClickView = view;
            boolean isLeft = true;

            String feedbackText;
            if (substantialChange == 1) {
                feedbackText = "确认有误";
            } else {
                feedbackText = "并未改错";
            }

            Bitmap fuheResultBm;
            int voiceType;
            // The white result bitmap and the child item type both follow type: 1 gives
            // mBmWhiteWrong and 4, otherwise mBmWhiteRight and 7.
            if (type != 1) {
                fuheResultBm = mBmWhiteRight;
                voiceType = 7;
            } else {
                fuheResultBm = mBmWhiteWrong;
                voiceType = 4;
            }

            int llWidth = mFuheDetailLlWidth;
            LinearLayout detailLayout = new LinearLayout(getContext());
            detailLayout.setOrientation(LinearLayout.VERTICAL);
            RelativeLayout.LayoutParams detailParams = new RelativeLayout.LayoutParams(
                    mFuheDetailLlWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            detailLayout.setLayoutParams(detailParams);

            TextView feedbackResultTv = new TextView(getContext());
            feedbackResultTv.setTextSize(mWrongTextSize);
            feedbackResultTv.setTextColor(CommonUtils.getColor(R.color.kk_white));
            feedbackResultTv.setBackgroundResource(R.drawable.kk_shape_fuhe_title_bg);
            feedbackResultTv.setPadding(mFiveDp, mFiveDp, mFiveDp, mFiveDp);
            feedbackResultTv.setText(feedbackText);
            detailLayout.addView(feedbackResultTv);

            View lineView = new View(getContext());
            lineView.setBackgroundColor(mFuheLineColor);
            LinearLayout.LayoutParams lineViewParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    CommonUtils.dp2px(0.5f));
            lineView.setLayoutParams(lineViewParams);
            detailLayout.addView(lineView);


            TextView feedbackTv = new TextView(getContext());
            LinearLayout.LayoutParams feedbackTvParams = new LinearLayout.LayoutParams(
                    mFuheDetailChildWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            feedbackTv.setLayoutParams(feedbackTvParams);
            feedbackTv.setTextSize(mWrongTextSize);
            feedbackTv.setTextColor(CommonUtils.getColor(R.color.kk_white));
            feedbackTv.setText(feedback);
            feedbackTv.setPadding(mFiveDp, mFiveDp, mFiveDp, mFiveDp);

            detailLayout.addView(feedbackTv);

            View lineView1 = new View(getContext());
            lineView1.setBackgroundColor(mFuheLineColor);
            LinearLayout.LayoutParams lineViewParams1 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    CommonUtils.dp2px(0.5f));
            lineView1.setLayoutParams(lineViewParams1);
            detailLayout.addView(lineView1);

            LinearLayout resultLl = new LinearLayout(getContext());
            resultLl.setGravity(Gravity.CENTER_VERTICAL);
            // The result row here has bottom padding as well, unlike the text and image cards.
            resultLl.setPadding(mFiveDp, mFiveDp, mFiveDp, mFiveDp);
            TextView resultTv = new TextView(getContext());
            resultTv.setTextSize(mWrongTextSize);
            resultTv.setPadding(0, 0, mFiveDp, 0);
            resultTv.setTextColor(CommonUtils.getColor(R.color.kk_white));
            resultTv.setText("复核结果:");
            resultLl.addView(resultTv);

            ImageView resultIv = new ImageView(getContext());
            resultIv.setImageBitmap(fuheResultBm);
            resultLl.addView(resultIv);

            detailLayout.addView(resultLl);


            TextView explainTv = new TextView(getContext());
            explainTv.setTextSize(mWrongTextSize);
            explainTv.setTextColor(CommonUtils.getColor(R.color.kk_white));
            // The cell shows the seconds with a double quote, for example 12 becomes 12".
            explainTv.setText(seconds + "\"");
            explainTv.setGravity(Gravity.CENTER_VERTICAL);
            explainTv.setBackgroundResource(R.drawable.kk_anim_fuhe_play_voice);
            explainTv.setPadding(mFuheVoicePadding, 0, 0, 0);
            // Fixed cell size from init; the margins set it off from the card edge and the next
            // view.
            LinearLayout.LayoutParams explainTvParams = new LinearLayout.LayoutParams(
                    mFuheVoiceWidth, mFuheVoiceHeight);
            explainTvParams.leftMargin = mFiveDp;
            explainTvParams.bottomMargin = mFiveDp * 2;
            explainTv.setLayoutParams(explainTvParams);

            detailLayout.addView(explainTv);

            final int llHeight = CommonUtils.getViewMeasuredHeight(detailLayout);
            if (Logger.isDebug()) {
                detailLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.d("addFuheDetailByVoice detailLayout post w:"
                                + detailLayout.getWidth() + ",h:" + detailLayout.getHeight());
                    }
                });
            }

            Logger.d("addFuheDetailByVoice w:" + llWidth + ",h:" + llHeight + ",leftMargin:"
                    + leftMargin + ",topMargin:" + topMargin);
            // Vertical centring and the overflow flip work as in addFuheDetailByText.
            int y = topMargin + mFhResultIconHeight / 2 - llHeight / 2;
            int x = rightMargin;
            if (y < 0) {
                y = 0;
            }

            if (x < 0) {
                x = 0;
            }

            int maxX = x + llWidth;
            int maxY = y + llHeight;
            if (maxX > width) {
                x = leftMargin - llWidth;
                isLeft = false;
                if (x < 0) {
                    x = 0;
                }
            }
            if (maxY > height) {
                y = height - llHeight;
            }

            detailParams.leftMargin = x;
            detailParams.topMargin = y;

            if (!isLeft) {
                detailLayout.setBackgroundResource(R.drawable.kk_fuhe_bg_right);
            } else {
                detailLayout.setBackgroundResource(R.drawable.kk_fuhe_bg);
            }

            addView(detailLayout);

            // Starts the voice animation handling on the cell's background, as for voice rows.
            ToHighlightManager.getInstance().setDrawableAnim(explainTv, false);

            PostilItem childPi = new PostilItem();
            childPi.setType(voiceType);
            childPi.setText(explain);
            childPi.setSeconds(seconds);

            // The stored left and right come from leftMargin, not from the placed x, so they
            // follow the icon's horizontal position while top and bottom follow the card.
            PostilItem pi = addPostilItem(id, 8, leftMargin, y, leftMargin
                    + llWidth, y + llHeight, feedback, isLeft, childPi);
            // Click type is not set to 3 here, so getChildView takes the card branch that looks
            // inside it for the tagged voice cell.
            detailLayout.setTag(pi);
            // The tag is "voice" followed by the id, for example id 12 gives "voice12".
            // getChildView finds the cell with findViewWithTag using the same pattern.
            explainTv.setTag("voice" + id);

            // Status becomes 2 and the previous card is removed.
            replaceFuheDetailView(detailLayout, view, true);
        }
    }

    /**
     * 添加复合图标
     */
    public PostilItem addFuheIconByImg(int id, String feedback, ImgAnswerItem item, int type,
            int substantialChange, int width, int height, int leftMargin, int topMargin) {
        // Same as the other fuhe icon adders, but the child carries the ImgAnswerItem; it needs
        // non-empty feedback and a non-null item.
        if (!TextUtils.isEmpty(feedback) && item != null) {
            Bitmap fuheResultBm;
            if (substantialChange == 1) {
                if (type != 1) {
                    fuheResultBm = mBmFhRight;
                } else {
                    fuheResultBm = mBmFhWrong;
                }
            } else {
                fuheResultBm = mBmFhNotChange;
            }

            int imgType;
            // Child type 2 for type 1, otherwise 6, as in addPostilByImg.
            if (type != 1) {
                imgType = 6;
            } else {
                imgType = 2;
            }

            Logger.d("addFuheIconByImg leftMargin:" + leftMargin + ",topMargin:" + topMargin);
            int x = leftMargin - mFiveDp - mFuheResultSize[0] / 2;
            int y = topMargin - mFiveDp - mFuheResultSize[1] / 2;
            if (x < 0) {
                x = 0;
            }
            if (y < 0) {
                y = 0;
            }
            int maxX = x + mFhResultIconWidth;
            int maxY = y + mFhResultIconHeight;
            if (maxX > width) {
                x = width - mFhResultIconWidth;
            }
            if (maxY > height) {
                y = height - mFhResultIconHeight;
            }

            ImageView qIv = new ImageView(getContext());

            // 设置位置信息
            RelativeLayout.LayoutParams qIvParams = new RelativeLayout.LayoutParams(
                    mFhResultIconWidth, mFhResultIconHeight);
            qIvParams.leftMargin = x;
            qIvParams.topMargin = y;
            qIv.setLayoutParams(qIvParams);
            qIv.setPadding(mFiveDp, mFiveDp, mFiveDp, mFiveDp);
            qIv.setImageBitmap(fuheResultBm);

            addView(qIv);
            PostilItem childPi = new PostilItem();
            childPi.setType(imgType);
            childPi.setItem(item);
            PostilItem pi = addPostilItem(id, 8, x, y,
                    x + mFhResultIconWidth, y + mFhResultIconHeight, feedback, true, childPi);
            pi.setClickType(3);
            qIv.setTag(pi);
            return pi;
        }

        return null;

    }

    /**
     * Builds the fuhe card for an image answer and returns its PostilItem. It returns null both
     * when a same-view click only toggled the card and when feedback is empty or item is null.
     */
    public PostilItem addFuheDetailByImg(View view, int id, String feedback, ImgAnswerItem item,
            int type, int substantialChange, int width, int height, int leftMargin, int topMargin,
            int rightMargin) {
        if (setFuheDetailStatus(view, true)) {
            return null;
        }
        if (!TextUtils.isEmpty(feedback) && item != null) {
            mFuheClickView = view;
            boolean isLeft = true;

            String feedbackText;
            if (substantialChange == 1) {
                feedbackText = "确认有误";
            } else {
                feedbackText = "并未改错";
            }

            Bitmap fuheResultBm;
            int voiceType;
            // Despite its name, voiceType holds the image item types here: 2 for type 1, otherwise
            // 6.
            if (type != 1) {
                fuheResultBm = mBmWhiteRight;
                voiceType = 6;
            } else {
                fuheResultBm = mBmWhiteWrong;
                voiceType = 2;
            }

            int llWidth = mFuheDetailLlWidth;
            LinearLayout detailLayout = new LinearLayout(getContext());
            detailLayout.setOrientation(LinearLayout.VERTICAL);
            RelativeLayout.LayoutParams detailParams = new RelativeLayout.LayoutParams(
                    mFuheDetailLlWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            detailLayout.setLayoutParams(detailParams);

            TextView feedbackTv = new TextView(getContext());
            feedbackTv.setTextSize(mWrongTextSize);
            feedbackTv.setTextColor(CommonUtils.getColor(R.color.kk_white));
            feedbackTv.setBackgroundResource(R.drawable.kk_shape_fuhe_title_bg);
            feedbackTv.setPadding(mFiveDp, mFiveDp, mFiveDp, mFiveDp);
            feedbackTv.setText(feedbackText);

            detailLayout.addView(feedbackTv);

            View lineView = new View(getContext());
            lineView.setBackgroundColor(mFuheLineColor);
            LinearLayout.LayoutParams lineViewParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    CommonUtils.dp2px(0.5f));
            lineView.setLayoutParams(lineViewParams);
            detailLayout.addView(lineView);


            TextView feedbackTv1 = new TextView(getContext());
            LinearLayout.LayoutParams feedbackTvParams = new LinearLayout.LayoutParams(
                    mFuheDetailChildWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            feedbackTv1.setLayoutParams(feedbackTvParams);
            feedbackTv1.setTextSize(mWrongTextSize);
            feedbackTv1.setTextColor(CommonUtils.getColor(R.color.kk_white));
            feedbackTv1.setText(feedback);
            feedbackTv1.setPadding(mFiveDp, mFiveDp, mFiveDp, mFiveDp);

            detailLayout.addView(feedbackTv1);

            View lineView1 = new View(getContext());
            lineView1.setBackgroundColor(mFuheLineColor);
            LinearLayout.LayoutParams lineViewParams1 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    CommonUtils.dp2px(0.5f));
            lineView1.setLayoutParams(lineViewParams1);
            detailLayout.addView(lineView1);

            LinearLayout resultLl = new LinearLayout(getContext());
            resultLl.setGravity(Gravity.CENTER_VERTICAL);
            resultLl.setPadding(mFiveDp, mFiveDp, mFiveDp, 0);
            TextView resultTv = new TextView(getContext());
            resultTv.setTextSize(mWrongTextSize);
            resultTv.setPadding(0, 0, mFiveDp, 0);
            resultTv.setTextColor(CommonUtils.getColor(R.color.kk_white));
            resultTv.setText("复核结果:");
            resultLl.addView(resultTv);

            ImageView resultIv = new ImageView(getContext());
            resultIv.setImageBitmap(fuheResultBm);
            resultLl.addView(resultIv);
            detailLayout.addView(resultLl);

            TextView explainTv = new TextView(getContext());
            explainTv.setTextSize(mWrongTextSize);
            explainTv.setTextColor(CommonUtils.getColor(R.color.kk_white));
            // The last cell shows the search-image label; getChildView finds it through the "img"
            // tag set below.
            explainTv.setText(R.string.kk_homework_search_img);
            explainTv.setPadding(mFiveDp, mFiveDp, mFiveDp, mFiveDp * 2);
            LinearLayout.LayoutParams explainTvParams = new LinearLayout.LayoutParams(
                    mFuheDetailChildWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            explainTv.setLayoutParams(explainTvParams);

            detailLayout.addView(explainTv);

            final int llHeight = CommonUtils.getViewMeasuredHeight(detailLayout);
            if (Logger.isDebug()) {
                detailLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.d("addFuheDetailByImg detailLayout post w:" + detailLayout.getWidth()
                                + ",h:" + detailLayout.getHeight());
                    }
                });
            }

            Logger.d("addFuheDetailByImg w:" + llWidth + ",h:" + llHeight + ",leftMargin:"
                    + leftMargin + ",topMargin:" + topMargin);
            // Placement and flipping work as in the other fuhe cards.
            int y = topMargin + mFhResultIconHeight / 2 - llHeight / 2;
            int x = rightMargin;
            if (y < 0) {
                y = 0;
            }

            if (x < 0) {
                x = 0;
            }

            int maxX = x + llWidth;
            int maxY = y + llHeight;
            if (maxX > width) {
                x = leftMargin - llWidth;
                isLeft = false;
                if (x < 0) {
                    x = 0;
                }
            }
            if (maxY > height) {
                y = height - llHeight;
            }

            detailParams.leftMargin = x;
            detailParams.topMargin = y;

            if (!isLeft) {
                detailLayout.setBackgroundResource(R.drawable.kk_fuhe_bg_right);
            } else {
                detailLayout.setBackgroundResource(R.drawable.kk_fuhe_bg);
            }

            addView(detailLayout);

            PostilItem childPi = new PostilItem();
            childPi.setType(voiceType);
            childPi.setItem(item);

            // As in the voice card, the horizontal bounds come from leftMargin and the vertical
            // ones from the placed y.
            PostilItem pi = addPostilItem(id, 8, leftMargin, y, leftMargin
                    + llWidth, y + llHeight, feedback, isLeft, childPi);
            detailLayout.setTag(pi);

            // getChildView looks for "img" plus the item id to tell a tap on this cell from a tap
            // elsewhere on the card.
            explainTv.setTag("img" + id);
            replaceFuheDetailView(detailLayout, view, true);
            return pi;
        }
        return null;
    }

    /**
     * 获取点击View
     */
    public View getChildView(int touchX, int touchY) {
        // Returns the topmost visible annotation under the touch, scanning from the last-added
        // child. It skips untagged views, non-PostilItem tags and type 3 borders. Type 8 with
        // click type 3 (icons) is tested on its whole frame. Other type 8 views are cards: only
        // their voice or image cell counts, and a touch anywhere else on them returns null.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View childView = getChildAt(i);    // 获取子View
            // 从view的tag中取出数据模型
            Object obj = childView.getTag();
            if (childView.getVisibility() != View.VISIBLE) {
                continue;
            }
            if (obj != null && obj instanceof PostilItem) {
                PostilItem item = (PostilItem) obj;
                if (item.getType() == 3) {
                    continue;
                }

                // Left and top come from getX and getY, which include any translation; right and
                // bottom come from layout.
                int left = (int) childView.getX();
                int top = (int) childView.getY();
                if (item.getType() == 8
                        && item.getClickType() == 3) {
                    int right = childView.getRight();
                    int bottom = childView.getBottom();
                    Rect rect = new Rect(left, top, right, bottom);
                    boolean isInChild = rect.contains(touchX, touchY);
                    if (isInChild) {
                        return childView;
                    }
                    continue;
                } else if (item.getType() == 8) {
                    // 复核详情：只响应其中语音或图片区域的点击
                    View viewVoice = childView.findViewWithTag("voice" + item.getId());
                    if (viewVoice != null) {
                        int qLeft = (int) viewVoice.getX();
                        int qTop = (int) viewVoice.getY();
                        int qRight = viewVoice.getRight();
                        int qBottom = viewVoice.getBottom();
                        Rect rect = new Rect(qLeft, qTop, qRight, qBottom);
                        // The cell's coordinates are relative to the card, so the touch is shifted
                        // into card space first. For example, card at (200,100), cell at (5,80)
                        // and touch (210,190) give (10,90).
                        boolean isInChild = rect.contains(touchX - left, touchY - top);
                        if (isInChild) {
                            // Writes 1 for the voice cell and 2 for the image cell into the card's
                            // item, so the listener can tell which cell was hit.
                            item.setClickType(1);
                            return childView;
                        }
                    }

                    View viewImg = childView.findViewWithTag("img" + item.getId());
                    if (viewImg != null) {
                        int qLeft = (int) viewImg.getX();
                        int qTop = (int) viewImg.getY();
                        int qRight = viewImg.getRight();
                        int qBottom = viewImg.getBottom();
                        Rect rect = new Rect(qLeft, qTop, qRight, qBottom);
                        boolean isInChild = rect.contains(touchX - left, touchY - top);
                        if (isInChild) {
                            item.setClickType(2);
                            return childView;
                        }
                    }

                    int right = childView.getRight();
                    int bottom = childView.getBottom();
                    Rect rect = new Rect(left, top, right, bottom);
                    boolean isInChild = rect.contains(touchX, touchY);
                    if (isInChild) {
                        // A touch on the card outside its cells returns null at once, so views
                        // underneath the card are not reached.
                        return null;
                    }

                    continue;
                }

                int right = childView.getRight();
                int bottom = childView.getBottom();
                Rect rect = new Rect(left, top, right, bottom);
                boolean isInChild = rect.contains(touchX, touchY);
                if (isInChild) {
                    return childView;
                }
            }
        }

        return null;
    }

    /**
     * Like getChildView, but only type 8 items with click type 3 qualify, tested on their whole
     * frame; cards, rows and marks are passed over.
     */
    public View getChildViewByQuestion(int touchX, int touchY) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View childView = getChildAt(i);    // 获取子View
            // 从view的tag中取出数据模型
            Object obj = childView.getTag();
            if (childView.getVisibility() != View.VISIBLE) {
                continue;
            }
            if (obj != null && obj instanceof PostilItem) {
                PostilItem item = (PostilItem) obj;
                if (item.getType() != 8 || item.getClickType() != 3) {
                    continue;
                }

                int left = (int) childView.getX();
                int top = (int) childView.getY();
                int right = childView.getRight();
                int bottom = childView.getBottom();
                Rect rect = new Rect(left, top, right, bottom);
                boolean isInChild = rect.contains(touchX, touchY);
                if (isInChild) {
                    return childView;
                }
            }
        }

        return null;
    }

    /**
     * 判断触摸点是否有子view
     *
     * @param touchX touch点击X轴坐标
     * @param touchY touch点击Y轴坐标
     */
    public boolean hasView(int touchX, int touchY) {
        // Reports whether any visible tagged annotation other than a border covers the point.
        // Cards count over their whole area here, unlike in getChildView.
        int count = getChildCount();
        for (int i = count - 1; i >= 0; i--) {
            View view = getChildAt(i);    // 获取子View
            // 从view的tag中取出数据模型
            Object obj = view.getTag();
            if (view.getVisibility() != View.VISIBLE) {
                continue;
            }
            if (obj != null && obj instanceof PostilItem) {
                PostilItem item = (PostilItem) obj;
                if (item.getType() == 3) {
                    continue;
                }

                int left = (int) view.getX();
                int top = (int) view.getY();
                int right = view.getRight();
                int bottom = view.getBottom();
                Rect rect = new Rect(left, top, right, bottom);
                boolean isInChild = rect.contains(touchX, touchY);
                if (isInChild) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Removes every visible child with a non-null tag. Invisible children stay, and so do untagged
     * ones such as the empty voice row, the feedback bubble and the text fuhe card; the card
     * fields are not cleared.
     */
    public void removeAllPostil() {
        int count = getChildCount();
        for (int i = count - 1; i >= 0; i--) {
            View childView = getChildAt(i);
            if (childView.getVisibility() == View.VISIBLE && childView.getTag() != null) {
                removeView(childView);
            }
        }
    }

    /**
     * 0, 1 or 2 as set by replaceFuheDetailView and setFuheDetailStatus.
     */
    public int getFuheDetailStatus() {
        return mFuheDetailStatus;
    }

    /**
     * Ignores every event unless the zoom layout is set, ready and unscaled. The detector sees
     * each event first; if it reports it handled, the manual handling is skipped. Otherwise
     * ACTION_DOWN picks the target, ACTION_MOVE drags it and ACTION_UP ends the drag.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mZoomRelativeLayout == null || !mZoomRelativeLayout.isReady()
                || mZoomRelativeLayout.getPostScale() != 1.0F) {
            return false;
        }


        if (mGestureDetector.onTouchEvent(event)) {
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = (int) event.getX();
                mLastY = (int) event.getY();
                // Hit-tests the down point; a null result means the touch started on no
                // annotation.
                mTouchView = getChildView(mLastX, mLastY);
                isMoved = false;
                // Lets the parent intercept and returns false, so this listener does not claim the
                // gesture.
                if (mTouchView == null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return false;
                }
                isFirstMove = true;
                // Stops the parent from intercepting while a child is being dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                int deltaX = (int) (event.getX() - mLastX);
                int deltaY = (int) (event.getY() - mLastY);
                // The slop is checked per axis against the last accepted point. At a density of 2
                // the slop is 8 px, so three 3 px steps move nothing until the total reaches 9.
                if (Math.abs(deltaX) > mTouchSlop || Math.abs(deltaY) > mTouchSlop) {
                    updateViewCoordinate(deltaX, deltaY);
                    // The last point resets only after a move is applied, so the next delta is
                    // measured from the position the view just moved to.
                    mLastX = (int) event.getX();
                    mLastY = (int) event.getY();
                }

                return true;
            case MotionEvent.ACTION_UP:
                isFirstMove = false;
                // onMoveEnd is called only if updateViewCoordinate actually changed a margin
                // during this gesture.
                if (isMoved && myOnGestureListener != null) {
                    myOnGestureListener.onMoveEnd(mTouchView);
                }
                isMoved = false;
                return true;
            // Other actions, including ACTION_CANCEL, return false without clearing isMoved; the
            // next hit ACTION_DOWN resets it.
            default:
                break;
        }
        return false;
    }

    /**
     * Moves mTouchView by the delta, keeps it inside this layout and copies the new bounds into
     * its PostilItem. On the first real change it calls onMoveStart.
     */
    private void updateViewCoordinate(int deltaX, int deltaY) {

        if (mTouchView == null) {
            return;
        }

        Object tag = mTouchView.getTag();
        if (tag != null && tag instanceof PostilItem) {
            PostilItem item = (PostilItem) tag;
            int childWidth = mTouchView.getWidth();
            int childHeight = mTouchView.getHeight();
            int parentWidth = getWidth();
            int parentHeight = getHeight();
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTouchView
                    .getLayoutParams();
            int oldLeftMargin = params.leftMargin;
            int oldTopMargin = params.topMargin;
            int leftMargin = params.leftMargin + deltaX;
            int topMargin = params.topMargin + deltaY;
            // The right edge is clamped before the left, so a child wider than the layout ends at
            // 0. For example, parent 500, child 100 and margin 450 + 20 give 400.
            if (leftMargin + childWidth > parentWidth) {
                leftMargin = parentWidth - childWidth;
            }

            if (leftMargin < 0) {
                leftMargin = 0;
            }

            if (topMargin + childHeight > parentHeight) {
                topMargin = parentHeight - childHeight;
            }

            if (topMargin < 0) {
                topMargin = 0;
            }

            // A move blocked entirely at an edge changes nothing, so it neither marks isMoved nor
            // fires onMoveStart.
            if (oldLeftMargin == leftMargin && oldTopMargin == topMargin) {
                return;
            }

            params.leftMargin = leftMargin;
            params.topMargin = topMargin;

            mTouchView.requestLayout();
            mTouchView.invalidate();

            // The stored bounds use the child's current laid-out size, keeping the item in step
            // with the view.
            item.setLeft(leftMargin);
            item.setTop(topMargin);
            item.setRight(leftMargin + childWidth);
            item.setBottom(topMargin + childHeight);

            // onMoveStart receives the margins from before this first change.
            if (isFirstMove) {
                isFirstMove = false;
                if (myOnGestureListener != null) {
                    myOnGestureListener.onMoveStart(oldLeftMargin, oldTopMargin);
                }
                isMoved = true;
            }
        }
    }

    /**
     * 修改View的margin信息
     *
     * @param postilView View
     * @param leftMargin leftMargin
     * @param topMargin topMargin
     */
    public void changePostilInfo(View postilView, int leftMargin, int topMargin) {
        // Sets the margins exactly as given, with no clamping and no listener call, and updates
        // the tagged item's bounds; views without a PostilItem tag are left alone.
        if (postilView == null) {
            return;
        }

        Object tag = postilView.getTag();
        if (tag != null && tag instanceof PostilItem) {
            PostilItem item = (PostilItem) tag;
            // Width and height come from the last layout, so they are 0 for a view that has not
            // been laid out yet.
            int childWidth = postilView.getWidth();
            int childHeight = postilView.getHeight();

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) postilView
                    .getLayoutParams();
            params.leftMargin = leftMargin;
            params.topMargin = topMargin;

            postilView.requestLayout();
            postilView.invalidate();

            item.setLeft(leftMargin);
            item.setTop(topMargin);
            item.setRight(leftMargin + childWidth);
            item.setBottom(topMargin + childHeight);
        }
    }

    public void setMyOnGestureListener(MyOnGestureListener myOnGestureListener) {
        this.myOnGestureListener = myOnGestureListener;
    }

    /**
     * Tap and long-press callbacks get the touched annotation; onMoveStart gets its margins before
     * the drag and onMoveEnd gets the view after it.
     */
    public interface MyOnGestureListener {

        void onSingleTapConfirmed(View view);

        void onLongPress(View view);

        void onMoveStart(int leftMargin, int topMargin);

        void onMoveEnd(View view);
    }

    private class MySimpleOnGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Uses mTouchView from the latest ACTION_DOWN; the detector reports a long press only
         * after the down has been handled.
         */
        @Override
        public void onLongPress(MotionEvent e) {
            if (mTouchView != null && myOnGestureListener != null) {
                myOnGestureListener.onLongPress(mTouchView);
            }
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Returning true marks the tap as handled only when there was a target and a listener.
            if (mTouchView != null && myOnGestureListener != null) {
                myOnGestureListener.onSingleTapConfirmed(mTouchView);
                return true;
            }
            return false;
        }
    }

    /**
     * Watch the argument order: this overload and the voice one take (id, left, top, ...), while
     * the image and text ones take (id, type, left, ...).
     */
    private PostilItem addPostilItem(int id, int left, int top, int right, int bottom, int type) {
        PostilItem postilItem = new PostilItem();
        postilItem.setId(id);
        postilItem.setLeft(left);
        postilItem.setTop(top);
        postilItem.setRight(right);
        postilItem.setBottom(bottom);
        postilItem.setType(type);
        return postilItem;
    }

    private PostilItem addPostilItem(int id, int type, int left, int top, int right, int bottom,
            String text, boolean isLeft, PostilItem childPi) {
        PostilItem postilItem = new PostilItem();
        postilItem.setId(id);
        postilItem.setLeft(left);
        postilItem.setTop(top);
        postilItem.setRight(right);
        postilItem.setBottom(bottom);
        postilItem.setType(type);
        postilItem.setText(text);
        // setLeft is called twice with different argument types: once with an int bound and once
        // with the boolean side flag.
        postilItem.setLeft(isLeft);
        postilItem.setSubPi(childPi);
        return postilItem;
    }

    private PostilItem addPostilItem(int id, int left, int top, int right, int bottom, String text,
            int seconds, int type, boolean isLeft) {
        PostilItem postilItem = new PostilItem();
        postilItem.setId(id);
        postilItem.setLeft(left);
        postilItem.setTop(top);
        postilItem.setRight(right);
        postilItem.setBottom(bottom);
        postilItem.setType(type);
        postilItem.setText(text);
        postilItem.setLeft(isLeft);
        postilItem.setSeconds(seconds);
        return postilItem;
    }

    private PostilItem addPostilItem(int id, int type, int left, int top, int right, int bottom,
            ImgAnswerItem item, boolean isLeft) {
        PostilItem postilItem = new PostilItem();
        postilItem.setId(id);
        postilItem.setLeft(left);
        postilItem.setTop(top);
        postilItem.setRight(right);
        postilItem.setBottom(bottom);
        postilItem.setType(type);
        postilItem.setItem(item);
        postilItem.setLeft(isLeft);
        return postilItem;
    }

    /**
     * Removes the previous card before storing the new one, so only the newest card stays
     * attached. The status is 2 for fuhe cards and 1 for feedback bubbles, and the icon bitmap is
     * refreshed last so it sees the new status.
     */
    private void replaceFuheDetailView(View view, View clickView, boolean isFuhe) {
        removeFuheDetailView();
        mFuheDetailView = view;
        if (isFuhe) {
            mFuheDetailStatus = 2;
        } else {
            mFuheDetailStatus = 1;
        }

        refreshFuheIcon(clickView, isFuhe);
    }

    /**
     * 更新状态
     *
     * @param view 点击View
     * @return true表示点击同一View, false表示点击不同View
     */
    private boolean setFuheDetailStatus(View view, boolean isFuhe) {

        // Returns true when the same icon was clicked again: the existing card's visibility is
        // flipped, the status becomes 0 or 1/2, and the icon is refreshed. For a different icon it
        // returns false and the caller builds a new card. With no card yet it also returns false.
        if (mFuheClickView == null || mFuheDetailView == null) {
            return false;
        }

        // 同一View、相当于dismiss
        if (mFuheClickView.equals(view)) {
            if (mFuheDetailView.getVisibility() == View.VISIBLE) {
                mFuheDetailView.setVisibility(View.INVISIBLE);
                mFuheDetailStatus = 0;
            } else {
                mFuheDetailView.setVisibility(View.VISIBLE);
                if (isFuhe) {
                    mFuheDetailStatus = 2;
                } else {
                    mFuheDetailStatus = 1;
                }
            }

            refreshFuheIcon(view, isFuhe);
            return true;
        }

        // 不同View，相当于切换View
        Object obj = mFuheClickView.getTag();
        // If the old click view is an ImageView tagged with an item that has no child (a feedback
        // icon), it is set back to mBmFeedback. Fuhe icons always have a child, so they are not
        // touched.
        if (obj != null && obj instanceof PostilItem) {
            PostilItem childPi = ((PostilItem) obj).getSubPi();
            if (childPi == null &&  mFuheClickView instanceof ImageView) {
                ImageView iv = (ImageView) mFuheClickView;
                iv.setImageBitmap(mBmFeedback);                 //从打开状态，变更为没有打开状态回复时
            }
        }

        return false;
    }

    /**
     * 更新反馈图标状态
     *
     * @param view 点击View
     * @param isFuhe 为 false 时更新反馈图标状态，否则不处理
     */
    private void refreshFuheIcon(View view, boolean isFuhe) {
        // Only feedback icons (isFuhe false) that are ImageViews change: status 0 shows
        // mBmFeedback and any other status shows mBmFeedback1.
        if (!isFuhe && view instanceof ImageView) {
            ImageView iv = (ImageView) view;
            if (mFuheDetailStatus == 0) {
                iv.setImageBitmap(mBmFeedback);
            } else {
                iv.setImageBitmap(mBmFeedback1);
            }
        }
    }


}
