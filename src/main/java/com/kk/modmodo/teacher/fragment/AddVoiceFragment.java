/*
 * Shows one answer image from the homework being checked and lets the teacher pin voice remarks
 * onto it: long-pressing empty space opens a type picker, then a recording panel, and the finished
 * recording is uploaded as a mark at a point stored as a fraction of the displayed image size.
 * Long-pressing an existing mark offers deletion, and dragging one sends its new position with a
 * PUT request. Both calls roll back or stay unchanged on failure. The recording widget and other
 * screens talk to this fragment through the static mHandler, which exists only between a
 * successful onCreateView and onDestroyView. On leaving, the edited postil item is posted as
 * message 2 to the check and review fragments' handlers, unless the screen was opened in search
 * mode.
 */
package com.kk.modmodo.teacher.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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
import com.kk.modmodo.teacher.bean.ImgAnswerItem;
import com.kk.modmodo.teacher.bean.PageItem;
import com.kk.modmodo.teacher.bean.PostilItem;
import com.kk.modmodo.teacher.bean.VoiceItem;
import com.kk.modmodo.teacher.cache.SharedPreferencesHelper;
import com.kk.modmodo.teacher.dialog.BaseDialog;
import com.kk.modmodo.teacher.dialog.HomeworkHintDialog;
import com.kk.modmodo.teacher.dialog.PhotoChooseDialog;
import com.kk.modmodo.teacher.personal.CheckHomeworkManager;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.personal.http.RequestParams;
import com.kk.modmodo.teacher.personal.voice.PlayVoice;
import com.kk.modmodo.teacher.utils.ActivityControl;
import com.kk.modmodo.teacher.utils.BitmapUtils;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.HttpControl;
import com.kk.modmodo.teacher.utils.Logger;
import com.kk.modmodo.teacher.widget.AddVoiceRelativeLayout;
import com.kk.modmodo.teacher.widget.RecordLinearLayout;
import com.kk.modmodo.teacher.widget.VoiceTypeChooseLinearLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class AddVoiceFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set to mUIHandler only when the image data loaded, and cleared in onDestroyView, so senders
     * must null-check it. what=1 is a finished recording (obj = file path, arg1 = seconds), 2
     * replaces the image (obj = file path), 3 shows the placeholder voice at the picker anchor,
     * and 4 removes that placeholder.
     */
    public static Handler mHandler;
    private ImageButton mIbBack;
    private Button mBtDone;
    private LinearLayout mLlAnswer;
    private ImageView mIvAnswer;
    private AddVoiceRelativeLayout mAddVoiceRelativeLayout;
    private RecordLinearLayout mLlRecord;
    private VoiceTypeChooseLinearLayout mLlVoiceTypeChoosePop;
    private TextView mTvReplacePhoto, mTvPostilStatus, mTvOperatorHint;
    /**
     * Indexes into CheckHomeworkManager's page list and that page's postil list, read from the
     * "data1" and "data2" arguments.
     */
    private int mPageIndex, mPostilIndex;
    private PageItem mPageItem;
    private PostilItem mPostilItem;
    private ImgAnswerItem mImgAnswerItem;
    private String mImgUrl, mFilePath, mStrVoiceType;
    /*一整张作答图片的初始宽度*/
    private int mDstWidth;
    /*一整张作答图片的初始高度*/
    private int mDstHeight;
    public final static int IMAGE_REQUEST_CODE = 0;
    /**
     * isFirstHasFocus makes the image load run once, on the first focus gain, when layout sizes
     * are known. isPostilStatus tracks whether marks are visible. isSearch ("data") suppresses
     * reporting changes back. isFuhePostil ("data3") selects the postil's sub item instead of the
     * item itself.
     */
    private boolean mShowVoiceTypeChoose, isFirstHasFocus = true, isPostilStatus = true, isSearch, isFuhePostil;
    private PlayVoice mPlayVoice;
    private RelativeLayout.LayoutParams mVoiceTypeChoosePopParams;
    private View mViewEmptyVoice;
    /**
     * Becomes true once a mark is added, moved or deleted in the local list; it decides whether
     * the back action reports changes.
     */
    private boolean isModify;
    /**
     * Position captured when a drag starts, used to put the mark back if the move cannot be saved.
     */
    private int moveX, moveY;
    /**
     * mVoiceType is the numeric mark type sent as markTypeValue (3, 4 or 5). mImgId is the image
     * id the new marks attach to.
     */
    private int mVoiceType, mImgId;
    /**
     * True when the current touch-down only dismissed the type picker, so the same gesture is not
     * handled further.
     */
    private boolean isDownConsumed;
    /**
     * Number of retries after the first failed upload, so one mark can be attempted up to four
     * times.
     */
    private final int MAX_REQUEST_COUNT = 3;
    /**
     * Retry counter for uploadMark; reset to 0 for each new recording in handler case 1.
     */
    private int mRequestCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment resolves its postil from shared manager state: the review flag picks
        // getSubPi()'s item and image id, otherwise the postil's own. If no answer item is found,
        // it shows an error toast and finishes the activity without building the views or
        // publishing the handler.
        super.onCreateView(inflater, container, savedInstanceState);
        mViewFragment = inflater.inflate(R.layout.kk_fragment_add_voice, container, false);
        mPlayVoice = new PlayVoice();
        Bundle bundle = getArguments();
        if (bundle != null) {
            isSearch = bundle.getBoolean("data", false);
            mPageIndex = bundle.getInt("data1", 0);
            mPostilIndex = bundle.getInt("data2", 0);
            isFuhePostil = bundle.getBoolean("data3", false);
        }
        List<PageItem> listPages = CheckHomeworkManager.getInstance().getListPages();
        if (listPages != null) {
            // Indexes come straight from the arguments, so the manager's lists must already hold
            // the page and postil they point to.
            mPageItem = listPages.get(mPageIndex);
            List<PostilItem> listPostils = mPageItem.getListPostils();
            if (listPostils != null) {
                mPostilItem = listPostils.get(mPostilIndex);
            }
        }
        if (mPostilItem != null) {
            if (isFuhePostil) {
                mImgAnswerItem = mPostilItem.getSubPi().getItem();
                mImgId = mPostilItem.getSubPi().getSubImgId();
            } else {
                mImgAnswerItem = mPostilItem.getItem();
                mImgId = mPostilItem.getSubImgId();
            }
            mFilePath = mImgAnswerItem.getPath();
            mImgUrl = mImgAnswerItem.getUrl();
        }
        if (mImgAnswerItem == null) {
            CommonUtils.showToast(R.string.kk_data_error);
            getActivity().finish();
        } else {
            initView();
            mHandler = mUIHandler;
        }
        return mViewFragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the static reference stops other components posting into a fragment whose views
        // are gone; the voice player is released at the same time.
        mHandler = null;
        mPlayVoice.release();
    }

    private void initView() {
        mIbBack = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_back);
        mIbBack.setOnClickListener(this);
        TextView tvTitle = (TextView) mViewFragment.findViewById(R.id.kk_tv_title);
        tvTitle.setText(R.string.kk_add_answer_voice);
        mBtDone = (Button) mViewFragment.findViewById(R.id.kk_ib_right);
        mBtDone.setText(R.string.kk_save);
        CommonUtils.setRightBtTextColor(mBtDone);
        mBtDone.setTextSize(15);
        mBtDone.setVisibility(View.VISIBLE);
        mBtDone.setOnClickListener(this);

        mLlAnswer = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_anwser);
        mIvAnswer = (ImageView) mViewFragment.findViewById(R.id.kk_iv_anwser);
        mAddVoiceRelativeLayout = (AddVoiceRelativeLayout) mViewFragment.findViewById(R.id.kk_arl_anwser);
        mLlRecord = (RecordLinearLayout) mViewFragment.findViewById(R.id.kk_ll_record);
        // The type picker is created in code, not inflated. It is attached to and detached from
        // mAddVoiceRelativeLayout as needed, with mVoiceTypeChoosePopParams holding its margins.
        mLlVoiceTypeChoosePop = new VoiceTypeChooseLinearLayout(getActivity());
        setVoiceTypeChoosePopClickListener();
        mVoiceTypeChoosePopParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mLlVoiceTypeChoosePop.setLayoutParams(mVoiceTypeChoosePopParams);
        mTvReplacePhoto = (TextView) mViewFragment.findViewById(R.id.kk_tv_replace_photo);
        // Hidden and never made visible in this class, although a click listener is attached.
        mTvReplacePhoto.setVisibility(View.INVISIBLE);
        mTvReplacePhoto.setOnClickListener(this);
        mTvPostilStatus = (TextView) mViewFragment.findViewById(R.id.kk_tv_postil_state);
        mTvPostilStatus.setOnClickListener(this);
        mTvOperatorHint = (TextView) mViewFragment.findViewById(R.id.kk_tv_operator_hint);
        // The hint row's height is fixed to the hand icon's bitmap height, so swapping hint icons
        // does not change the layout height.
        mTvOperatorHint.getLayoutParams().height = BitmapUtils.getBitmapSize(R.drawable.kk_homework_hand)[1];
        setMyOnGestureListener();
        setRecordCloseListener();
    }

    private void setRecordCloseListener() {
        mLlRecord.setMyCloseListener(new RecordLinearLayout.MyCloseListener() {
            @Override
            public void onClose() {
                // Closing the recorder returns the hint line to its default "how to add a remark"
                // state.
                setOperatorHintStatus(0);
            }
        });
    }

    private void setMyOnGestureListener() {
        mAddVoiceRelativeLayout.setMyOnGestureListener(new AddVoiceRelativeLayout.MyOnGestureListener() {
            @Override
            public void onLongPress(int x, int y) {
                Logger.d("AddVoiceFragment onLongPress x:" + x + ",y:" + y);
                longPress(x, y);
            }

            @Override
            public void onDown() {
                // A tap while the picker is open only closes the picker; isDownConsumed records
                // that for the rest of the gesture.
                if (mShowVoiceTypeChoose) {
                    isDownConsumed = true;
                    hideVoiceTypeChoosePop();
                } else {
                    isDownConsumed = false;
                }
            }

            @Override
            public void onSingleTapConfirmed() {
                if (!isDownConsumed) {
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
                // Without a network the drag is not sent, and the view keeps its dragged position.
                if (CommonUtils.isNetworkAvailable()) {
                    changePostilPoint(view);
                } else {
                    CommonUtils.showToast(R.string.kk_net_error);
                }
            }
        });
    }

    /**
     * The mark's stored point is the centre of its red dot, not the view's corner. A left-facing
     * view's dot is at its left edge and a right-facing one's at its right edge, and both sit half
     * the voice height below the top. Example: left 100, top 200, dot width 20, voice height 40
     * gives (110, 220). With a 1080x540 image that is x≈0.102, y≈0.407. The marker stays on screen
     * until the server replies; any failure moves it back to (moveX, moveY).
     */
    private void changePostilPoint(final View view) {
        if (view != null && view.getTag() != null) {
            try {
                CommonUtils.showLoading(getActivity());
                RequestParams params = new RequestParams();
                final VoiceItem item = (VoiceItem) view.getTag();
                final int markId = item.getId();
                int[] point = new int[2];
                int redPointWidth = mAddVoiceRelativeLayout.getPointWidth();
                int voiceHeight = mAddVoiceRelativeLayout.getVoiceHeight();
                int itemLeft = item.getLeft();
                int itemTop = item.getTop();
                int itemRight = item.getRight();
                if (item.isLeft()) {
                    point[0] = itemLeft + redPointWidth / 2;
                    point[1] = itemTop + voiceHeight / 2;
                } else {
                    point[0] = itemRight - redPointWidth / 2;
                    point[1] = itemTop + voiceHeight / 2;
                }
                // Dividing by the displayed image size makes the coordinates independent of screen
                // size; restorePostil multiplies them back.
                final float x = point[0] * 1.0f / (float) mDstWidth;
                final float y = point[1] * 1.0f / (float) mDstHeight;
                params.put("x", x);
                params.put("y", y);
                String url = String.format("https://server.example/kkServer20/homework/teacher/%s/mark/%s", PersonalManager.getInstance().getUserInfo().getId(), markId);
                HttpControl.getInstance().requestJson(HttpControl.Method.PUT, url, params, new HttpControl.JsonResponseListener() {
                    @Override
                    public void onResult(int statusCode, JSONObject jsonObject) {
                        CommonUtils.closeLoading();
                        if (jsonObject == null) {
                            CommonUtils.showToast(R.string.kk_net_error);
                            mAddVoiceRelativeLayout.changeVoiceInfo(view, moveX, moveY);
                        } else {
                            int errorCode = jsonObject.optInt("errorCode", -1);
                            if (errorCode == 0) {
                                // Only after the server confirms are the view's tag item and the
                                // matching entry in mImgAnswerItem's list updated; changeVoiceItem
                                // also sets isModify.
                                item.setX(x);
                                item.setY(y);
                                changeVoiceItem(markId, x, y);
                            } else {
                                mAddVoiceRelativeLayout.changeVoiceInfo(view, moveX, moveY);
                                CommonUtils.showToast(R.string.kk_update_postil_failed);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                CommonUtils.closeLoading();
                CommonUtils.showToast(R.string.kk_update_postil_failed);
                mAddVoiceRelativeLayout.changeVoiceInfo(view, moveX, moveY);
                Logger.d("CheckHomeworkFragment changePostilPoint Exception:" + e.getMessage());
            }
        }
    }

    /**
     * Each type button hides the picker, sets the label and numeric type used by uploadMark, shows
     * that type's hint and opens the recorder. Thinking is type 3 with hint 3, course is type 4
     * with hint 2, and summary is type 5 with hint 4, so hint numbers do not equal type numbers.
     */
    private void setVoiceTypeChoosePopClickListener() {
        mLlVoiceTypeChoosePop.setThinkingOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideVoiceTypeChoosePop();
                mStrVoiceType = CommonUtils.getString(R.string.kk_voice_type_thinking);
                mVoiceType = 3;
                setOperatorHintStatus(3);
                showRecordPop();
            }
        });
        mLlVoiceTypeChoosePop.setCourseOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideVoiceTypeChoosePop();
                mStrVoiceType = CommonUtils.getString(R.string.kk_voice_type_course);
                mVoiceType = 4;
                setOperatorHintStatus(2);
                showRecordPop();
            }
        });
        mLlVoiceTypeChoosePop.setSummaryOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideVoiceTypeChoosePop();
                mStrVoiceType = CommonUtils.getString(R.string.kk_voice_type_summary);
                mVoiceType = 5;
                setOperatorHintStatus(4);
                showRecordPop();
            }
        });
    }

    private void showRecordPop() {
        // The panel opens only if both the audio and storage permission checks pass; otherwise
        // nothing is shown here.
        if (CommonUtils.checkRecordAudioPermission(getActivity()) && CommonUtils.checkExternalStoragePermission(getActivity())) {
            mLlRecord.setVisibility(View.VISIBLE);
            CommonUtils.startAnimation(getActivity(), mLlRecord, R.anim.kk_push_up_in);
        }
    }

    private void removePostilDialog(final View view) {
        CheckHomeworkManager.getInstance().removePostilDialog(getActivity(), new BaseDialog.OnClickListener() {
            @Override
            public void onClick(BaseDialog dialog) {
                // The dialog's confirm action deletes only views tagged with a VoiceItem; the
                // dialog is dismissed in every case, including when there is no network.
                Object obj = view.getTag();
                if (obj != null && obj instanceof VoiceItem) {
                    if (CommonUtils.isNetworkAvailable()) {
                        VoiceItem voiceItem = (VoiceItem) obj;
                        removeMark(voiceItem.getId(), view);
                    } else {
                        CommonUtils.showToast(R.string.kk_net_error);
                    }
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Sends a DELETE for the mark. Only errorCode 0 removes it, first from the answer item's list
     * and then from the layout; a null response or other code leaves both unchanged and shows a
     * toast.
     */
    private void removeMark(final int markId, final View view) {
        try {
            CommonUtils.showLoading(getActivity());
            String url = String.format("https://server.example/kkServer20/homework/teacher/%s/mark/%s", PersonalManager.getInstance().getUserInfo().getId(), markId);
            HttpControl.getInstance().requestJson(HttpControl.Method.DELETE, url, null, new HttpControl.JsonResponseListener() {
                @Override
                public void onResult(int statusCode, JSONObject jsonObject) {
                    CommonUtils.closeLoading();
                    if (jsonObject == null) {
                        CommonUtils.showToast(R.string.kk_net_error);
                    } else {
                        int errorCode = jsonObject.optInt("errorCode", -1);
                        if (errorCode == 0) {
                            removeVoiceItem(view);
                            mAddVoiceRelativeLayout.removeVoice(view);
                            CommonUtils.showToast(R.string.kk_remove_postil_succ);
                        } else {
                            CommonUtils.showToast(R.string.kk_remove_postil_failed);
                        }
                    }
                }
            });
        } catch (Exception e) {
            CommonUtils.closeLoading();
            CommonUtils.showToast(R.string.kk_remove_postil_failed);
            Logger.d("AddVoiceFragment removeMark Exception:" + e.getMessage());
        }
    }

    /**
     * A long press on an existing mark asks to delete it. Otherwise the picker is centred
     * horizontally above the touch point and clamped inside the image. Example: touch x=30 with a
     * 200-wide picker gives left -70, clamped to 0. With mDstWidth 1080 and x=1050, left 950 + 200
     * exceeds 1080, so left becomes 880. The top only needs a lower clamp because y minus the
     * picker height never exceeds y.
     */
    private void longPress(int x, int y) {
        View view = mAddVoiceRelativeLayout.getChildView(x, y);
        if (view != null) {
            removePostilDialog(view);
        } else {
            int popWidth = mLlVoiceTypeChoosePop.getViewWidth();
            int popHeight = mLlVoiceTypeChoosePop.getViewHeight();
            int leftMargin = x - popWidth / 2;
            int topMargin = y - popHeight;
            if (leftMargin < 0) {
                leftMargin = 0;
            }
            if (leftMargin + popWidth > mDstWidth) {
                leftMargin = mDstWidth - popWidth;
            }
            if (topMargin < 0) {
                topMargin = 0;
            }
            showVoiceTypeChoosePop(leftMargin, topMargin);
            Logger.d("longPress leftMargin:" + leftMargin + ",topMargin:" + topMargin);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The answer area has its real size only once the window has focus, so the image is first
        // sized here. A placeholder bitmap is shown while the real one loads. The usage hint
        // dialog appears once per install, tracked by the "hintAddVoice" preference.
        if (isFirstHasFocus && hasFocus) {
            isFirstHasFocus = false;
            mIvAnswer.setImageBitmap(CheckHomeworkManager.getInstance().getBmDefCheck());
            setImageToView(mFilePath, false);
            if (!SharedPreferencesHelper.getInstance().getBoolean("hintAddVoice")) {
                HomeworkHintDialog homeworkHintDialog = new HomeworkHintDialog(getContext());
                homeworkHintDialog.setStatus(1);
                homeworkHintDialog.show();
                SharedPreferencesHelper.getInstance().putBoolean("hintAddVoice", true);
            }
        }
        // Losing focus, for example to a dialog or another app, hands the recorder to its
        // recordException handling.
        if (!hasFocus) {
            if (mLlRecord != null) {
                mLlRecord.recordException();
            }
        }
    }

    /**
     * A local file that exists wins and is decoded down to the view size; otherwise the remote URL
     * is loaded asynchronously. The view size is captured before loading so the callback uses the
     * same bounds. The callback skips the result when the activity is finishing. With no file and
     * no URL nothing happens.
     */
    private void setImageToView(String filePath, final boolean isReplaceImg) {
        final int viewWidth = mLlAnswer.getWidth();
        final int viewHeight = mLlAnswer.getHeight();
        if (filePath != null && new File(filePath).exists()) {
            mFilePath = filePath;
            Bitmap bitmap = BitmapUtils.decodeSampledBitmap(filePath, viewWidth, viewHeight);
            setBitmapToView(isReplaceImg, viewWidth, viewHeight, bitmap);
        } else if (!TextUtils.isEmpty(mImgUrl)) {
            ImageLoader.getInstance().loadImage(mImgUrl, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (loadedImage != null) {
                        if (!isFinishing()) {
                            setBitmapToView(isReplaceImg, viewWidth, viewHeight, loadedImage);
                        }
                    }
                }
            });
        }
    }

    /**
     * Readiness is switched off while sizes change and on again before marks are re-added. When
     * replacing the image, existing marks are cleared from the layout first, but restorePostil
     * then re-adds them from the data list at the new size.
     */
    private void setBitmapToView(boolean isReplaceImg, int viewWidth, int viewHeight, Bitmap bitmap) {
        if (bitmap != null) {
            mAddVoiceRelativeLayout.setReady(false);
            if (isReplaceImg) {
                mAddVoiceRelativeLayout.removeAllVoice();
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // The first pass shrinks an oversized bitmap to fit. The second pass rescales whatever
            // results to fill the view along its tighter axis, which also enlarges small images.
            // Example: view 1080x1500 and bitmap 2000x1000 give s=0.54, so 1080x540, and the
            // second pass keeps s=1.0. A 500x400 bitmap stays 500x400 in the first pass, then
            // s=min(2.16, 3.75)=2.16 makes it 1080x864.
            if (width > viewWidth || height > viewHeight) {
                double s1 = viewWidth * 1.0 / width;
                double s2 = viewHeight * 1.0 / height;
                double s = s1 > s2 ? s2 : s1;
                mDstWidth = (int) (width * s);
                mDstHeight = (int) (height * s);
            } else {
                mDstWidth = width;
                mDstHeight = height;
            }
            double s1 = viewWidth * 1.0 / mDstWidth;
            double s2 = viewHeight * 1.0 / mDstHeight;
            double s = s1 > s2 ? s2 : s1;
            mDstWidth = (int) (mDstWidth * s);
            mDstHeight = (int) (mDstHeight * s);
            mIvAnswer.getLayoutParams().width = mDstWidth;
            mIvAnswer.getLayoutParams().height = mDstHeight;

            mIvAnswer.setImageBitmap(bitmap);
            mAddVoiceRelativeLayout.setReady(true);
            restorePostil();
        }
    }

    /**
     * Turns each stored fractional point back into pixels of the current image size, such as 0.5 ×
     * 1080 = 540, so marks keep their relative place after a resize or image replacement.
     */
    private void restorePostil() {
        ArrayList<VoiceItem> list = mImgAnswerItem.getList();
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                VoiceItem item = list.get(i);
                mAddVoiceRelativeLayout.addVoice(item.getId(), item.getType(), item.getSeconds(),
                        (int) (item.getX() * mDstWidth), (int) (item.getY() * mDstHeight), item.getPath(),
                        mDstWidth, mDstHeight
                );
            }
        }
    }

    private void showVoiceTypeChoosePop(int leftMargin, int topMargin) {
        // Hiding first means the picker view is never added to the layout twice, which Android
        // rejects for a view that already has a parent.
        hideVoiceTypeChoosePop();
        setOperatorHintStatus(1);
        mVoiceTypeChoosePopParams.leftMargin = leftMargin;
        mVoiceTypeChoosePopParams.topMargin = topMargin;
        mAddVoiceRelativeLayout.addView(mLlVoiceTypeChoosePop);
        mShowVoiceTypeChoose = true;
        Logger.d("showVoiceTypeChoosePop leftMargin:" + leftMargin + ",topMargin:" + topMargin);
    }

    private void hideVoiceTypeChoosePop() {
        if (mShowVoiceTypeChoose) {
            setOperatorHintStatus(0);
            mAddVoiceRelativeLayout.removeView(mLlVoiceTypeChoosePop);
            mShowVoiceTypeChoose = false;
        }
    }

    /**
     * 打开摄像头
     */
    public void openCamera() {
        // Needs both the page and the postil; the page id, the postil's stored x/y and the page
        // index are passed to the camera screen, with a final argument of 0.
        if (mPageItem != null && mPostilItem != null) {
            ActivityControl.getInstance().startCameraActivity(getActivity(), true, mPageItem.getId(), mPostilItem.getX(),
                    mPostilItem.getY(), mPageIndex, 0);
        }
    }

    /**
     * 打开相册
     */
    public void openGallery() {
        // The picked image comes back in onActivityResult under IMAGE_REQUEST_CODE.
        ActivityControl.getInstance().startGalleryActivity(this, IMAGE_REQUEST_CODE);
    }

    private void photoChooseDialog() {
        PhotoChooseDialog photoChooseDialog = new PhotoChooseDialog(getActivity());
        photoChooseDialog.setPositiveButtonOnClickListener(new BaseDialog.OnClickListener() {
            @Override
            public void onClick(BaseDialog dialog) {
                openCamera();
                dialog.dismiss();
            }
        });
        photoChooseDialog.setNegativeButtonOnClickListener(new BaseDialog.OnClickListener() {
            @Override
            public void onClick(BaseDialog dialog) {
                openGallery();
                dialog.dismiss();
            }
        });
        photoChooseDialog.show();
    }

    /**
     * Status 1 is the picker prompt, 2–4 are the course, thinking and summary recording steps, and
     * every other value, including 0, restores the default hand hint.
     */
    private void setOperatorHintStatus(int status) {
        if (status == 1) {
            mTvOperatorHint.setCompoundDrawables(CommonUtils.getDrawable(R.drawable.kk_homework_voice_type_choose), null, null, null);
            mTvOperatorHint.setText(R.string.kk_homework_voice_type_choose);
        } else if (status == 2) {
            mTvOperatorHint.setCompoundDrawables(CommonUtils.getDrawable(R.drawable.kk_homework_voice_step), null, null, null);
            mTvOperatorHint.setText(R.string.kk_hint_voice_type_course);
        } else if (status == 3) {
            mTvOperatorHint.setCompoundDrawables(CommonUtils.getDrawable(R.drawable.kk_homework_voice_step), null, null, null);
            mTvOperatorHint.setText(R.string.kk_hint_voice_type_thinking);
        } else if (status == 4) {
            mTvOperatorHint.setCompoundDrawables(CommonUtils.getDrawable(R.drawable.kk_homework_voice_step), null, null, null);
            mTvOperatorHint.setText(R.string.kk_hint_voice_type_summary);
        } else {
            mTvOperatorHint.setCompoundDrawables(CommonUtils.getDrawable(R.drawable.kk_homework_hand), null, null, null);
            mTvOperatorHint.setText(R.string.kk_hint_add_postil);
        }
    }


    private void savePostilDialog() {
        // Back first closes an open recording panel and stays on the page; only a second back
        // leaves.
        if (mLlRecord.getVisibility() == View.VISIBLE) {
            mLlRecord.setVisibility(View.INVISIBLE);
        } else {
            // With changes made, they are always reported before finishing. Without changes, the
            // report and toast still happen unless in search mode, and the activity finishes in
            // both cases.
            if (isModify) {
                CommonUtils.showToast("已保存当前操作");
                sendMessage();
                getActivity().finish();
            } else {
                if (!isSearch) {
                    CommonUtils.showToast("已保存当前操作");
                    sendMessage();
                }
                getActivity().finish();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back presses are routed through the same save-and-leave logic as the back button;
        // returning false leaves further handling to the caller.
        savePostilDialog();
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v == mIbBack) {
            savePostilDialog();
        } else if (v == mBtDone) {
            // Unlike the back path, the save button reports the postil even in search mode, though
            // sendMessage itself skips sending when isSearch is set.
            sendMessage();
            CommonUtils.showToast(R.string.kk_saved);
            getActivity().finish();
        } else if (mTvReplacePhoto == v) {
            photoChooseDialog();
        } else if (mTvPostilStatus == v) {
            // Toggles whether marks are drawn: the icon shows the state being switched to, and
            // isPostilStatus flips after the change.
            if (isPostilStatus) {
                mTvPostilStatus.setCompoundDrawables(CommonUtils.getDrawable(R.drawable.kk_homework_hide_postil), null, null, null);
                mAddVoiceRelativeLayout.setVoiceStatus(false);
            } else {
                mTvPostilStatus.setCompoundDrawables(CommonUtils.getDrawable(R.drawable.kk_homework_show_postil), null, null, null);
                mAddVoiceRelativeLayout.setVoiceStatus(true);
            }
            isPostilStatus = !isPostilStatus;
        }
    }

    /**
     * Forces marks visible, used before adding a placeholder so a new remark is never placed while
     * marks are hidden.
     */
    private void showPostil() {
        if (!isPostilStatus) {
            mTvPostilStatus.setCompoundDrawables(CommonUtils.getDrawable(R.drawable.kk_homework_show_postil), null, null, null);
            mAddVoiceRelativeLayout.setVoiceStatus(true);
            isPostilStatus = true;
        }
    }

    private void sendMessage() {
        // Each receiving handler gets its own Message because a Message cannot be queued twice.
        // Both get what=2 with the edited postil item as obj.
        if (CheckHomeworkFragment.mHandler != null && !isSearch) {
            Message msg = new Message();
            msg.what = 2;
            msg.obj = mPostilItem;
            CheckHomeworkFragment.mHandler.sendMessage(msg);
        }
        if (FuheHomeworkFragment.mHandler != null && !isSearch) {
            Message msg = new Message();
            msg.what = 2;
            msg.obj = mPostilItem;
            FuheHomeworkFragment.mHandler.sendMessage(msg);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A resultCode of 0 (cancelled) or missing data is ignored. For a gallery pick, the Uri is
        // handed to PersonalManager.getPathByUri, and its return value is not used here.
        if (resultCode != 0 && data != null) {
            switch (requestCode) {
                case IMAGE_REQUEST_CODE:
                    Uri selectedImage = data.getData();
                    PersonalManager.getInstance().getPathByUri(getActivity(), selectedImage);
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The new mark's anchor is the bottom centre of the type picker, raised by half the picker's
     * point height. Example: left 100, top 50, picker 200x120, point height 20 gives (200, 160).
     * This depends on the picker's last margins, so it must run after showVoiceTypeChoosePop.
     */
    private int[] getAddVoicePoint() {
        int[] point = new int[]{0, 0};
        int postilLeftMargin = mVoiceTypeChoosePopParams.leftMargin;
        int postilTopMargin = mVoiceTypeChoosePopParams.topMargin;
        int[] viewSize = mLlVoiceTypeChoosePop.getPointSize();
        int x = postilLeftMargin + mLlVoiceTypeChoosePop.getViewWidth() / 2;
        int y = postilTopMargin + mLlVoiceTypeChoosePop.getViewHeight() - viewSize[1] / 2;
        point[0] = x;
        point[1] = y;
        return point;
    }

    private Handler mUIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // The recorded file's path; this local variable shadows the field of the same
                    // name, which keeps the answer image path.
                    String mFilePath = (String) msg.obj;
                    int seconds = msg.arg1;
                    int[] tempPoint = getAddVoicePoint();
                    // Converts the picker anchor into the fractional image coordinates that
                    // uploadMark sends and later multiplies back into pixels.
                    float[] dstPoint = mAddVoiceRelativeLayout.getAddVoicePoint(mDstWidth, mDstHeight, tempPoint[0], tempPoint[1]);
                    if (CommonUtils.isNetworkAvailable()) {
                        // A zero-length recording is not uploaded; the placeholder is removed and
                        // an error is shown.
                        if (seconds > 0) {
                            mRequestCount = 0;
                            uploadMark(mImgId, dstPoint[0], dstPoint[1], mFilePath, seconds, true);
                        } else {
                            removeEmptyVoice();
                            CommonUtils.showToast(R.string.kk_record_error);
                        }
                    } else {
                        CommonUtils.showToast(R.string.kk_net_error);
                        removeEmptyVoice();
                    }
                    break;
                case 2:
                    setImageToView((String) msg.obj, true);
                    break;
                case 3:
                    showPostil();
                    int[] point = getAddVoicePoint();
                    // The placeholder view is remembered so it can be removed once the upload
                    // succeeds or fails.
                    mViewEmptyVoice = mAddVoiceRelativeLayout.addEmptyVoice(point[0], point[1], mDstWidth, mDstHeight);
                    break;
                case 4:
                    removeEmptyVoice();
                    break;
            }
        }
    };

    /**
     * Posts the recording as a new mark, with id 0 in the path. On errorCode 0 the returned
     * imgMark id is used to draw the real voice view, add it to the answer item's list and drop
     * the placeholder. Any other code retries without re-showing the loading dialog and sends
     * debug info, until mRequestCount reaches MAX_REQUEST_COUNT. After that it shows a failure
     * message and removes the placeholder. A null response closes the loading dialog but leaves
     * the placeholder.
     */
    private void uploadMark(final int imgId, final float x, final float y, final String file, final int seconds, final boolean showLoading) {
        try {
            if (showLoading) {
                CommonUtils.showLoading(getActivity());
            }
            RequestParams params = new RequestParams();
            params.put("imgId", imgId);
            params.put("markTypeValue", mVoiceType);
            params.put("x", x);
            params.put("y", y);
            params.put("file", new File(file));
            params.put("seconds", seconds);
            String url = String.format("https://server.example/kkServer20/homework/teacher/%s/mark/0", PersonalManager.getInstance().getUserInfo().getId());
            HttpControl.getInstance().requestJson(url, params, new HttpControl.JsonResponseListener() {
                @Override
                public void onResult(int statusCode, JSONObject jsonObject) {
                    if (jsonObject == null) {
                        CommonUtils.closeLoading();
                        CommonUtils.showToast(R.string.kk_net_error);
                    } else {
                        int errorCode = jsonObject.optInt("errorCode", -1);
                        if (errorCode == 0) {
                            CommonUtils.closeLoading();
                            JSONObject content = jsonObject.optJSONObject("content");
                            JSONObject objImgMark = content.optJSONObject("imgMark");
                            int markId = objImgMark.optInt("id");
                            // Pixels are recomputed from the fractional point so the view matches
                            // how restorePostil would place it; mStrVoiceType is read at response
                            // time.
                            VoiceItem addVoiceItem = mAddVoiceRelativeLayout.addVoice(markId, mStrVoiceType, seconds, (int) (x * mDstWidth), (int) (y * mDstHeight),
                                    file, mDstWidth, mDstHeight
                            );
                            addVoiceItem(addVoiceItem);
                            removeEmptyVoice();
                        } else {
                            if (mRequestCount < MAX_REQUEST_COUNT) {
                                mRequestCount++;
                                uploadMark(imgId, x, y, file, seconds, false);
                                String errorMsg = jsonObject.optString("errorMsg");
                                CheckHomeworkManager.getInstance().uploadDebugInfo(errorCode, seconds, errorMsg, imgId, -1);
                            } else {
                                CommonUtils.closeLoading();
                                CommonUtils.showToast(R.string.kk_add_postil_failed);
                                removeEmptyVoice();
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            CommonUtils.closeLoading();
            CommonUtils.showToast(R.string.kk_add_postil_failed);
            removeEmptyVoice();
            Logger.d("CheckHomeworkFragment uploadMark Exception:" + e.getMessage());
        }
    }

    /**
     * Removes the first list entry whose id matches the view's VoiceItem. The break right after
     * list.remove is needed, because continuing with the iterator after a direct list removal
     * would throw ConcurrentModificationException.
     */
    private void removeVoiceItem(View view) {
        Object obj = view.getTag();
        if (obj != null && obj instanceof VoiceItem) {
            ArrayList<VoiceItem> voiceItems = mImgAnswerItem.getList();
            int removeVoiceId = ((VoiceItem) obj).getId();
            if (voiceItems != null) {
                Iterator<VoiceItem> iterator = voiceItems.iterator();
                while (iterator.hasNext()) {
                    VoiceItem item = iterator.next();
                    if (removeVoiceId == item.getId()) {
                        isModify = true;
                        voiceItems.remove(item);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Updates the first entry with the given mark id; if none matches, the list and isModify are
     * left as they were.
     */
    private void changeVoiceItem(int markId, float x, float y) {
        ArrayList<VoiceItem> voiceItems = mImgAnswerItem.getList();
        if (voiceItems != null) {
            for (VoiceItem voiceItem : voiceItems) {
                if (markId == voiceItem.getId()) {
                    isModify = true;
                    voiceItem.setX(x);
                    voiceItem.setY(y);
                    break;
                }
            }
        }
    }

    /**
     * Creates and attaches the list the first time a mark is added to an answer with none, so
     * later calls append to the same list.
     */
    private void addVoiceItem(VoiceItem item) {
        isModify = true;
        ArrayList<VoiceItem> voiceItems = mImgAnswerItem.getList();
        if (voiceItems != null) {
            voiceItems.add(item);
        } else {
            voiceItems = new ArrayList<VoiceItem>();
            voiceItems.add(item);
            mImgAnswerItem.setList(voiceItems);
        }
    }

    /**
     * The reference is kept after removal, so a repeated call only asks the layout to remove a
     * view it no longer holds.
     */
    private void removeEmptyVoice() {
        if (mViewEmptyVoice != null) {
            mAddVoiceRelativeLayout.removeView(mViewEmptyVoice);
        }
    }

}
