/*
 * Keeps screen-wide state and helpers for viewing and editing "emphasis" items (EmphasisItem)
 * through one shared instance from getInstance(). JSON from the server is parsed into EmphasisItem
 * objects, with marks, recheck records, wrong-why reasons, video lessons and exercises attached.
 * Those items are drawn into layouts: postil markers placed on an AddPostilRelativeLayout1, plus
 * the knowledge, reason, video and exercise sections. Tapping a marker plays a voice note, opens a
 * detail dialog or starts another activity. All callers share the selected exercise and video
 * lists, the cached default bitmap and the measured exercise heights until the matching clear
 * methods run.
 */
package com.kk.modmodo.teacher.personal;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.activity.BaseActivity;
import com.kk.modmodo.teacher.bean.EmphasisItem;
import com.kk.modmodo.teacher.bean.ExercisesDetailItem;
import com.kk.modmodo.teacher.bean.ExercisesSubItem;
import com.kk.modmodo.teacher.bean.ImgAnswerItem;
import com.kk.modmodo.teacher.bean.Notes;
import com.kk.modmodo.teacher.bean.PostilItem;
import com.kk.modmodo.teacher.dialog.BaseDialog;
import com.kk.modmodo.teacher.dialog.FuheDetailDialog;
import com.kk.modmodo.teacher.dialog.MyAlertDialog;
import com.kk.modmodo.teacher.fragment.EmphasisListFragment;
import com.kk.modmodo.teacher.fragment.SingleEmphasisListFragment;
import com.kk.modmodo.teacher.personal.voice.PlayVoice;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton: the constructor is private, so every caller works on the same lists and playback
 * state held below.
 */
public class ToHighlightManager {
    /**
     * Created eagerly when the class loads, so getInstance() needs no locking and never returns
     * null.
     */
    private static final ToHighlightManager mToHighlightManager = new ToHighlightManager();
    private Bitmap mDefaultBm;
    /**
     * Postil items collected while adding an emphasis; handed out by reference through
     * getListAddEmphasis and emptied in place by clearListAddEmphasis.
     */
    private ArrayList<PostilItem> mListAddEmphasis = new ArrayList<PostilItem>();
    /**
     * Starts as null and stays null until setListEmphasis is called; readers of getListEmphasis
     * must allow for null.
     */
    private List<EmphasisItem> mListEmphasis;
    /**
     * Exercises picked by the user, kept free of duplicate ids by addExercisesToList.
     */
    private List<ExercisesDetailItem> mListSelectedExercises = new ArrayList<ExercisesDetailItem>();
    private List<ExercisesSubItem> mListSelectedVideoCourse = new ArrayList<ExercisesSubItem>();
    /**
     * Created lazily on the first voiceClick and set back to null by releasePlayVoice.
     */
    private PlayVoice mPlayVoice;
    /**
     * View whose background animation shows the clip now playing; playVoice and the completion
     * listener use it to stop the previous animation.
     */
    private View mPlayingView;
    /**
     * Pixel heights measured once by initExercisesViewHeight; they stay 0 until that call.
     */
    private int mESelectHeight;
    private int mEIconHeight;
    private int mETvHeight;
    private int mEDeleteHeight;

    private ToHighlightManager() {
    }

    /**
     * Placeholder tokens inside exercise titles that splitTitle cuts out as separate list entries.
     * Both have the same length, and splitTitle relies on that.
     */
    public static final String ATAG = "<<a>>";

    public static final String ITAG = "<<i>>";

    public static ToHighlightManager getInstance() {
        return mToHighlightManager;
    }

    public ArrayList<PostilItem> getListAddEmphasis() {
        return mListAddEmphasis;
    }

    public void clearListAddEmphasis() {
        mListAddEmphasis.clear();
    }

    public List<EmphasisItem> getListEmphasis() {
        return mListEmphasis;
    }

    public void setListEmphasis(List<EmphasisItem> listEmphasis) {
        mListEmphasis = listEmphasis;
    }

    /**
     * Empties the list object itself before dropping the reference, so any other holder of that
     * same list also sees it empty.
     */
    public void clearListEmphasis() {
        if (mListEmphasis != null) {
            mListEmphasis.clear();
        }
        mListEmphasis = null;
    }

    /**
     * Places one postil marker. Its x and y are fractions of the view size and are turned into
     * pixels here: x 0.25 on an 800 px wide view gives a left offset of 200. Types with no
     * matching branch add nothing.
     */
    public void addPostilTagByView(AddPostilRelativeLayout1 mRlAddPostil, PostilItem item, int viewWidth, int viewHeight, boolean isHideDetail, boolean isLeft) {
        int type = item.getType();
        int id = item.getId();
        float x = item.getX();
        float y = item.getY();
        // Each pair of type codes (1/5, 2/6, 4/7) goes to the same add method; only the 0/1 flag
        // passed along tells the two codes apart.
        if (type == 0) {
            mRlAddPostil.addRight(id, viewWidth, viewHeight, (int) (viewWidth * x), (int) (viewHeight * y));
        } else if (type == 1 || type == 5) {
            // text 批注
            mRlAddPostil.addPostilByText(id, type == 1 ? 1 : 0, item.getText(), viewWidth, viewHeight,
                    (int) (viewWidth * x), (int) (viewHeight * y), isLeft,isHideDetail);
        } else if (type == 2 || type == 6) {
            // Image postils pass their ImgAnswerItem instead of text.
            mRlAddPostil.addPostilByImg(id, type == 2 ? 1 : 0, item.getItem(), viewWidth, viewHeight,
                    (int) (viewWidth * x), (int) (viewHeight * y), isLeft,isHideDetail);
        } else if (type == 4 || type == 7) {
            // Voice postils pass their length in seconds, and their text field carries the voice
            // file path.
            mRlAddPostil.addPostilByVoice(id, type == 4 ? 1 : 0, item.getSeconds(), item.getText(), viewWidth,
                    viewHeight, (int) (viewWidth * x), (int) (viewHeight * y), isLeft,isHideDetail);
        } else if (type == 8) {
            // Type 8 is drawn from its child postil's type. The parent supplies the id, its own
            // text and the recheck result. If the child is null, nothing is drawn.
            PostilItem childPi = item.getSubPi();
            if (childPi != null) {
                int childType = childPi.getType();
                if (childType == 1 || childType == 5) {// text批注得复核
                    mRlAddPostil.addFuheByText(id, item.getText(), childPi.getText(),
                            childType == 1 ? 1 : 0, item.getRecheckResult(),
                            viewWidth, viewHeight, (int) (viewWidth * x),
                            (int) (viewHeight * y));
                } else if (childType == 2 || childType == 6) {// img批注得复核
                    mRlAddPostil.addFuheByImg(id, item.getText(), childPi.getItem(),
                            childType == 2 ? 1 : 0, item.getRecheckResult(), viewWidth,
                            viewHeight,(int) (viewWidth * x),(int) (viewHeight * y));
                } else if (childType == 4 || childType == 7) {// voice批注得复核
                    mRlAddPostil.addFuheByVoice(id, item.getText(), childPi.getText(),
                            childPi.getSeconds(),childType == 4 ? 1 : 0, item.getRecheckResult(),
                            viewWidth, viewHeight, (int) (viewWidth * x),
                            (int) (viewHeight * y));
                }
            }
        }
    }

    public void showFuheDetailDialog(FragmentActivity context, final PostilItem item) {
        FuheDetailDialog dialog = new FuheDetailDialog(context, item);
        dialog.show();
    }

    /**
     * Handles a tap on a marker view, whose tag must be a PostilItem; any other tag, or a null
     * view, is ignored.
     */
    public void postilClick(View view, FragmentActivity activity) {
        if (view != null) {
            Object obj = view.getTag();
            if (obj != null && obj instanceof PostilItem) {
                PostilItem postilItem = (PostilItem) obj;
                int type = postilItem.getType();
                ImgAnswerItem imgAnswerItem = postilItem.getItem();
                // 带题
                if (imgAnswerItem != null) {
                    // An attached ImgAnswerItem takes priority over the type: the search/voice
                    // activity opens and neither voice playback nor the dialog runs.
                    ActivityControl.getInstance().startSearchAddVoiceActivity(activity, postilItem);
                    return;
                }
                // Voice needs a non-empty path and a LinearLayout marker. The first TextView child
                // is the view whose background animates; if there is none, nothing plays.
                if (type == 4 || type == 7) {
                    String voicePath = postilItem.getText();
                    if (!TextUtils.isEmpty(voicePath) && view instanceof LinearLayout) {
                        LinearLayout ll = (LinearLayout) view;
                        for (int i = 0; i < ll.getChildCount(); i++) {
                            View childView = ll.getChildAt(i);
                            if (childView instanceof TextView) {
                                voiceClick(childView, voicePath);
                                return;
                            }
                        }
                    }
                } else if (type == 8) {
                    // 复合
                    showFuheDetailDialog(activity, postilItem);
                }
            }
        }
    }

    /**
     * Stops any playing clip and drops the player and playing view, so the next voiceClick builds
     * a fresh PlayVoice with the completion listener.
     */
    public void releasePlayVoice() {
        if (mPlayVoice != null && mPlayVoice.isPlaying()) {
            mPlayVoice.stop();
        }
        mPlayVoice = null;
        mPlayingView = null;
    }

    /**
     * Toggles playback. A second tap on the view that is playing stops it. A tap on any other view
     * stops the old clip and its animation, then plays the new one.
     */
    public void voiceClick(View view, String voicePath) {
        if (mPlayVoice == null) {
            mPlayVoice = new PlayVoice(myOnCompletionListener);
        }
        // The same-view check uses the reference stored when playback started, so it only matches
        // the exact view object that was tapped before.
        if (mPlayVoice.isPlaying() && view == mPlayingView) {
            stopVoice(mPlayingView);
        } else {
            playVoice(voicePath, view);
            // Set after playVoice returns, because playVoice first uses the old mPlayingView to
            // stop the previous clip's animation.
            mPlayingView = view;
        }
    }

    /**
     * Order matters: the previous view is reset before this view's animation starts, so two
     * markers never animate at once. Before play() runs, mPlayVoice must be non-null, which
     * voiceClick ensures.
     */
    private void playVoice(String path, View v) {
        stopVoice(mPlayingView);
        playAnim(v);
        mPlayVoice.play(path);
    }

    /**
     * Runs when a clip finishes. A null player is treated as a playback failure and shown as a
     * toast. In both cases the playing view's animation is reset.
     */
    private MediaPlayer.OnCompletionListener myOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp == null) {
                CommonUtils.showToast(R.string.kk_paly_voice_failed);
            }
            stopVoice(mPlayingView);
        }
    };

    private void playAnim(View v) {
        setDrawableAnim(v, true);
    }

    private void stopVoice(View view) {
        mPlayVoice.stop();
        stopAnim(view);
    }

    private void stopAnim(View view) {
        setDrawableAnim(view, false);
    }

    /**
     * The view's background must be an AnimationDrawable, since the cast would throw for any other
     * drawable. A null view or null background is skipped.
     */
    public void setDrawableAnim(View view, boolean flag) {
        if (view != null) {
            AnimationDrawable animDrawable = (AnimationDrawable) view.getBackground();
            if (animDrawable != null) {
                if (flag) {
                    animDrawable.start();
                } else {
                    animDrawable.stop();
                    // Going back to frame 0 leaves the icon in its resting state instead of frozen
                    // on whatever frame was showing when stopped.
                    animDrawable.selectDrawable(0);
                }
            }
        }
    }


    /**
     * Decoded on first use and then reused until clearDefaultBm drops the reference.
     */
    public Bitmap getDefaultBm() {
        if (mDefaultBm == null) {
            mDefaultBm = BitmapUtils.getBitmapByID(R.drawable.kk_homework_default_max);
        }
        return mDefaultBm;
    }

    public void clearDefaultBm() {
        mDefaultBm = null;
    }

    /**
     * Returns a bitmap at once only when the image is already in ImageLoader's disk cache.
     * Otherwise it starts an async load and returns null, and the listener receives the bitmap
     * later. An empty or null url returns null and loads nothing.
     */
    public Bitmap getBitmapByUrl(String url, SimpleImageLoadingListener listener) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Bitmap cacheBm = null;
        File file = ImageLoader.getInstance().getDiskCache().get(url);
        if (file != null && file.exists()) {
            // loadImageSync blocks the calling thread, which is acceptable here because the file
            // is already on disk.
            cacheBm = ImageLoader.getInstance().loadImageSync(url);
        }
        if (cacheBm == null) {
            // Also runs when the disk file exists but decoding gave null, so a broken cache entry
            // is fetched again.
            ImageLoader.getInstance().loadImage(url, listener);
        }
        return cacheBm;
    }

    /**
     * Redraws saved postils onto the layout at the given display size, always with details shown
     * and each item's own left/right side.
     */
    public void restorePostils(List<PostilItem> listPostil, AddPostilRelativeLayout1 rlAddPostil, int dstWidth, int dstHeight) {
        if (listPostil != null && listPostil.size() > 0) {
            for (int i = 0; i < listPostil.size(); i++) {
                PostilItem item = listPostil.get(i);
                addPostilTagByView(rlAddPostil, item, dstWidth, dstHeight,false,item.isLeft());
                Logger.d(dstHeight + "           " + dstWidth + "EmphasisListAdapter restorePostils x:" + item.getX() + ",y:" + item.getY());
            }
            // The tap listener is attached only when at least one postil was drawn; an empty or
            // null list leaves the layout untouched.
            setAddPostilGestureListener(rlAddPostil);
        }
    }

    /**
     * Taps are sent to postilClick with the current top activity, not the activity the layout was
     * created in.
     */
    public void setAddPostilGestureListener(AddPostilRelativeLayout1 rlAddPostil) {
        rlAddPostil.setMyOnGestureListener(new AddPostilRelativeLayout1.MyOnGestureListener() {
            @Override
            public void onSingleTapConfirmed(View view) {
                postilClick(view, CommonUtils.getTopActivity());
            }
        });
    }

    /**
     * Asks for confirmation, then deletes. The listener set through
     * setNegativeButtonOnClickListener runs the deletion: it dismisses the dialog, then checks the
     * network and shows the network-error toast if there is no connection.
     */
    public void showDeleteEmphasisDialog(final Context context, final EmphasisItem item, final int fromFlag) {
        MyAlertDialog dialog = new MyAlertDialog(context);
        dialog.setMessage("您确定删除该题吗？");
        dialog.setRightButtonText(CommonUtils.getString(R.string.kk_delete));
        dialog.setNegativeButtonOnClickListener(new BaseDialog.OnClickListener() {
            @Override
            public void onClick(BaseDialog dialog) {
                dialog.dismiss();
                if (CommonUtils.isNetworkAvailable()) {
                    deleteEmphasis(context, item, fromFlag);
                } else {
                    CommonUtils.showToast(R.string.kk_net_error);
                }
            }
        });
        dialog.show();
    }

    /**
     * The context must be a BaseActivity, because it is cast to Activity for the loading view and
     * to BaseActivity in the callback.
     */
    private void deleteEmphasis(final Context context, final EmphasisItem item, final int fromFlag) {
        CommonUtils.showLoading((Activity) context);
        int tid = PersonalManager.getInstance().getUserInfo().getId();
        // The DELETE path is built from the current teacher's id and the emphasis item's id.
        String url = String.format("https://server.example/kkServer20/homework/teacher/%s/key/image/part/%s", tid, item.getId());
        HttpControl.getInstance().requestJson(HttpControl.Method.DELETE, url, null, new HttpControl.JsonResponseListener() {
            @Override
            public void onResult(int statusCode, JSONObject jsonObject) {
                // If the activity is finishing, the whole result is ignored, including closing the
                // loading view.
                if (!((BaseActivity) context).isFinishing()) {
                    CommonUtils.closeLoading();
                    if (jsonObject == null) {
                        CommonUtils.showToast(R.string.kk_delete_failed);
                    } else if (jsonObject.optInt("errorCode", -1) == 0) {
                        sendMessage(item, fromFlag);
                    } else {
                        CommonUtils.showToast(R.string.kk_delete_failed);
                    }
                }
            }
        });
    }

    /**
     * Tells the list that started the delete to remove the item: fromFlag 1 goes to
     * EmphasisListFragment, 2 to SingleEmphasisListFragment, and any other value sends nothing.
     * Each message has what 1 and carries the deleted item.
     */
    private void sendMessage(EmphasisItem item, int fromFlag) {
        if (fromFlag == 1) {
            if(EmphasisListFragment.mHandler!=null){
                Message msg = new Message();
                msg.what = 1;
                msg.obj = item;
                EmphasisListFragment.mHandler.sendMessage(msg);
            }
        } else if (fromFlag == 2) {
            if(SingleEmphasisListFragment.mHandler!=null){
                Message msg = new Message();
                msg.what = 1;
                msg.obj = item;
                SingleEmphasisListFragment.mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * bmSize holds {width, height}. The result is always scaled so its width equals itemWidth,
     * keeping the aspect ratio. For {1000, 500} and itemWidth 500, the first step gives 500x250
     * and the second keeps it, returning {500, 250}. For {200, 100}, the second step scales by 2.5
     * to {500, 250}.
     */
    public double[] getViewSize(int[] bmSize, int itemWidth) {
        double proportion;
        int dstWidth, dstHeight;
        // 固定宽度（图片宽度，等比例缩放），高度自适应
        if (bmSize[0] > itemWidth) {
            proportion = itemWidth * 1.0 / bmSize[0];
            dstWidth = (int) (bmSize[0] * proportion);
            dstHeight = (int) (bmSize[1] * proportion);
        } else {
            dstWidth = bmSize[0];
            dstHeight = bmSize[1];
        }
        // This step enlarges images narrower than itemWidth; for wider ones the proportion here is
        // 1.0 apart from rounding.
        proportion = itemWidth * 1.0 / dstWidth;
        dstWidth = (int) (dstWidth * proportion);
        dstHeight = (int) (dstHeight * proportion);
        return new double[]{dstWidth, dstHeight};
    }

    /**
     * Splits a title into plain text pieces and standalone tag tokens, in order. For
     * "a<<i>>b<<a>>", the result is ["a", "<<i>>", "b", "<<a>>"]. A null title throws, and an
     * empty one gives an empty list.
     */
    public List<String> splitTitle(String title) {
        // One length is used for both tags, which only works while ITAG and ATAG are the same
        // length.
        int tagLen = ITAG.length();
        List<String> list = new ArrayList<String>();
        while (true) {
            int index = title.indexOf(ITAG);
            int aIndex = title.indexOf(ATAG);
            // the tag that comes first is split off next
            if (index != -1 && (index < aIndex || aIndex == -1)) {
                if (index > 0) {
                    list.add(title.substring(0, index));
                }
                list.add(ITAG);
                title = title.substring(index + tagLen);
            } else if (aIndex != -1 && (index > aIndex || index == -1)) {
                if (aIndex > 0) {
                    list.add(title.substring(0, aIndex));
                }
                list.add(ATAG);
                title = title.substring(aIndex + tagLen);
            }
            // No tag remains in the rest of the text, so the loop ends and the text is added once
            // below.
            if (index == -1 && aIndex == -1) {
                break;
            }
            // A title that ends in a tag leaves nothing more to scan.
            if (TextUtils.isEmpty(title)) {
                break;
            }
        }
        // Adds any trailing text after the last tag, or the whole title when it had no tags.
        if (!TextUtils.isEmpty(title)) {
            list.add(title);
        }
        return list;
    }

    //解析知识点和问题原因
    public void setEmphasisDetailInfo(EmphasisItem item, LinearLayout llContainer, LinearLayout llKnowledge, LinearLayout llReason
            , TextView tvKnowledge, TextView tvReason) {
        // 添加知识点和错误原因
        ArrayList<String> listKnowledges = item.getListKnowledges();
        // When a custom reason exists it is appended to a copy of the reason list, so the item's
        // own list is not changed and repeated calls do not keep adding it.
        ArrayList<String> listReasons;
        String customReason = item.getCustomReason();
        if (TextUtils.isEmpty(customReason)) {
            listReasons = item.getListReasons();
        } else {
            ArrayList<String> list = item.getListReasons();
            if (list == null) {
                listReasons = new ArrayList<String>();
            } else {
                listReasons = new ArrayList<String>(list);
            }
            listReasons.add(customReason);
        }

        // Four cases: both lists non-empty shows both rows, only knowledge hides the reason row,
        // only reasons hides the knowledge row, and neither hides the whole container.
        if ((listKnowledges != null && listKnowledges.size() != 0)
                || (listReasons != null && listReasons.size() != 0)) {
            if (listKnowledges != null && listKnowledges.size() != 0) {
                if (listReasons != null && listReasons.size() != 0) {
                    llContainer.setVisibility(View.VISIBLE);
                    llKnowledge.setVisibility(View.VISIBLE);
                    llReason.setVisibility(View.VISIBLE);
                    StringBuffer sb = new StringBuffer();
                    for (String str : listKnowledges) {
                        sb.append("#" + str + "\u3000");
                    }
                    tvKnowledge.setText(sb.toString());
                    StringBuffer sb1 = new StringBuffer();
                    for (String str : listReasons) {
                        sb1.append(str + "\u3000");
                    }
                    tvReason.setText(sb1.toString());
                } else {
                    llContainer.setVisibility(View.VISIBLE);
                    llKnowledge.setVisibility(View.VISIBLE);
                    llReason.setVisibility(View.GONE);
                    StringBuffer sb = new StringBuffer();
                    for (String str : listKnowledges) {
                        sb.append("#" + str + "\u3000");
                    }
                    tvKnowledge.setText(sb.toString());
                }
            } else {
                llContainer.setVisibility(View.VISIBLE);
                llKnowledge.setVisibility(View.GONE);
                llReason.setVisibility(View.VISIBLE);
                StringBuffer sb = new StringBuffer();
                for (String str : listReasons) {
                    sb.append(str + "\u3000");
                }
                tvReason.setText(sb.toString());
            }
        } else {
            llContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the video and exercise sections of an emphasis item. This method only ever makes
     * llContainer visible and never hides it, so the caller must set its starting visibility. Each
     * call adds items to llVideo and llExercises without clearing earlier ones.
     */
    public void setEmphasisExercisesInfo(EmphasisItem item, int itemWidth, LinearLayout llContainer
            , LinearLayout llVideoParent, AddVideoCourseLinearLayout llVideo, LinearLayout llExercisesParent
            , AddSingleExercisesLinearLayout llExercises) {

        List<ExercisesSubItem> listVideos = item.getListVideos();
        if (listVideos == null || listVideos.size() == 0) {
            llVideoParent.setVisibility(View.GONE);
        } else {
            llContainer.setVisibility(View.VISIBLE);
            llVideoParent.setVisibility(View.VISIBLE);
            llVideo.setAddDeleteBt(false);//查看时，不需添加和删除按钮
            for (int i = 0; i < listVideos.size(); i++) {
                ExercisesSubItem subItem = listVideos.get(i);
                llVideo.addItem(subItem, itemWidth);
            }

        }
        List<ExercisesDetailItem> listExercises = item.getListExercises();
        if (listExercises == null || listExercises.size() == 0) {
            llExercisesParent.setVisibility(View.GONE);
        } else {
            llContainer.setVisibility(View.VISIBLE);
            llExercisesParent.setVisibility(View.VISIBLE);
            llExercises.setAddDeleteBt(false);//查看时，不需添加和删除按钮
            for (int i = 0; i < listExercises.size(); i++) {
                ExercisesDetailItem subItem = listExercises.get(i);
                llExercises.addItem(subItem, i + 1);//同一课的问题N道题
            }
        }
    }

    public List<ExercisesDetailItem> getListSelectedExercises() {
        return mListSelectedExercises;
    }

    public void clearSelectedExercises() {
        mListSelectedExercises.clear();
    }

    /**
     * Adds the item only if no selected exercise has its id. The return value tells whether the
     * list changed, and a null item returns false.
     */
    public boolean addExercisesToList(ExercisesDetailItem item) {
        if (item != null) {
            boolean isFind = findExercisesById(item.getId());
            if (!isFind) {
                mListSelectedExercises.add(item);
                return true;
            }
        }
        return false;
    }

    /**
     * Removes only the first entry with a matching id and reports whether one was found.
     */
    public boolean removeExercisesById(int id) {
        for (int i = 0; i < mListSelectedExercises.size(); i++) {
            ExercisesDetailItem item = mListSelectedExercises.get(i);
            if (id == item.getId()) {
                mListSelectedExercises.remove(item);
                return true;
            }
        }
        return false;
    }

    public boolean findExercisesById(int id) {
        for (int i = 0; i < mListSelectedExercises.size(); i++) {
            if (id == mListSelectedExercises.get(i).getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts selected exercises with the given lessonId, for example to show how many were picked
     * per lesson.
     */
    public int getExercisesNumById(int lessonId) {
        int num = 0;
        for (int i = 0; i < mListSelectedExercises.size(); i++) {
            ExercisesDetailItem item = mListSelectedExercises.get(i);
            if (lessonId == item.getLessonId()) {
                num++;
            }
        }
        return num;
    }


    public List<ExercisesSubItem> getListSelectedVideoCourse() {
        return mListSelectedVideoCourse;
    }

    public void clearSelectedVideoCourse() {
        mListSelectedVideoCourse.clear();
    }

    /**
     * Unlike addExercisesToList, this does not check ids, so the same video can be added twice
     * unless the caller checks findVideoCourseById first.
     */
    public boolean addVideoCourseToList(ExercisesSubItem item) {
        if (item != null) {
            mListSelectedVideoCourse.add(item);
            return true;
        }
        return false;
    }

    /**
     * Removes only the first video with a matching id.
     */
    public boolean removeVideoCourseById(int id) {
        for (int i = 0; i < mListSelectedVideoCourse.size(); i++) {
            ExercisesSubItem item = mListSelectedVideoCourse.get(i);
            if (id == item.getId()) {
                mListSelectedVideoCourse.remove(item);
                return true;
            }
        }
        return false;
    }

    public boolean findVideoCourseById(int id) {
        for (int i = 0; i < mListSelectedVideoCourse.size(); i++) {
            ExercisesSubItem item = mListSelectedVideoCourse.get(i);
            if (id == item.getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies edits from newItem into oldItem. Knowledge points and reasons, together with their id
     * strings, are replaced only when the new list is non-empty, so an empty edit keeps the old
     * ones.
     */
    public void updateEmphasisItem(EmphasisItem newItem, EmphasisItem oldItem) {
        ArrayList<String> listKnowledges = newItem.getListKnowledges();
        if (listKnowledges != null && listKnowledges.size() > 0) {
            oldItem.setListKnowledges(listKnowledges);
            oldItem.setKnowledgeIds(newItem.getKnowledgeIds());
        }

        ArrayList<String> listReasons = newItem.getListReasons();
        if (listReasons != null && listReasons.size() > 0) {
            oldItem.setListReasons(listReasons);
            oldItem.setReasonIds(newItem.getReasonIds());
        }

        // The custom reason, videos and exercises are always overwritten, even when the new values
        // are null or empty.
        oldItem.setCustomReason(newItem.getCustomReason());
        oldItem.setListVideos(newItem.getListVideos());
        oldItem.setListExercises(newItem.getListExercises());
    }

    /**
     * Fills an emphasis item from one server object. Missing string fields read as empty and are
     * skipped. A present field that is not a JSON array text throws JSONException from the
     * helpers.
     */
    public void analyticEmphasisItem(JSONObject jsonItem, EmphasisItem item) throws JSONException {
        item.setId(jsonItem.optInt("id"));
        item.setImgUrl(jsonItem.optString("url"));
        item.setCustomReason(jsonItem.optString("comment"));
        // 记录当前主题的x，y轴
        item.setX((float) jsonItem.optDouble("x0"));
        item.setY((float) jsonItem.optDouble("y0"));
        item.setEndx((float) jsonItem.optDouble("x1"));
        item.setEndy((float) jsonItem.optDouble("y1"));

        List<PostilItem> listPostils = new ArrayList<PostilItem>();
        //加上标记和复合数据
        String marks = jsonItem.optString("marks");
        if (!TextUtils.isEmpty(marks)) {
            // Marks are parsed first and recheck records are appended to the same list, so postil
            // order is marks, then rechecks.
            AnalyticJsonManager.getInstance().analyticAllMarks(marks, listPostils);
        }
        String fuheRecords = jsonItem.optString("fuheRecords");
        if (!TextUtils.isEmpty(fuheRecords)) {
            AnalyticJsonManager.getInstance().analyticAllFuhes(fuheRecords, listPostils);
        }
        item.setPostilInfo(listPostils);
        //加问题原因
        String wrongWhys = jsonItem.optString("wrongWhys");
        analyticWrongWhys(wrongWhys, item);
        //讲义课
        String lessons = jsonItem.optString("lessons");
        analyticAllVideos(lessons, item);
        //相关练习
        String questions = jsonItem.optString("questions");
        analyticAllExercises(questions, item);
    }

    /**
     * Reads an array of {id, name} objects: the names become the knowledge list and the ids a
     * comma-joined string. For ids 3 and 7, that gives "3,7".
     */
    public void analyticKeyNotes(String keyNotes, EmphasisItem item) throws JSONException {
        if (!TextUtils.isEmpty(keyNotes)) {
            StringBuffer sb = new StringBuffer();
            JSONArray jaKeyNotes = new JSONArray(keyNotes);
            ArrayList<String> listKeyNotes = new ArrayList<String>();
            for (int j = 0; j < jaKeyNotes.length(); j++) {
                JSONObject joKeyNote = jaKeyNotes.optJSONObject(j);
                listKeyNotes.add(joKeyNote.optString("name"));
                sb.append(joKeyNote.optInt("id") + ",");
            }
            // Drops the trailing comma. With no entries the buffer is empty, so the id string is
            // left as it was while the list is still set, to an empty list.
            if (sb.length() > 1) {
                sb.deleteCharAt(sb.length() - 1);
                item.setKnowledgeIds(sb.toString());
            }
            item.setListKnowledges(listKeyNotes);
        }
    }

    /**
     * Same pattern as analyticKeyNotes, using "why" for the text; the reason ids end up as a
     * comma-joined string such as "4,9".
     */
    public void analyticWrongWhys(String wrongWhys, EmphasisItem item) throws JSONException {
        if (!TextUtils.isEmpty(wrongWhys)) {
            StringBuffer sb = new StringBuffer();
            JSONArray jaWrongWhys = new JSONArray(wrongWhys);
            ArrayList<String> listWrongWhys = new ArrayList<String>();
            for (int j = 0; j < jaWrongWhys.length(); j++) {
                JSONObject joWrongWhy = jaWrongWhys.optJSONObject(j);
                listWrongWhys.add(joWrongWhy.optString("why"));
                sb.append(joWrongWhy.optInt("id") + ",");
            }
            if (sb.length() > 1) {
                sb.deleteCharAt(sb.length() - 1);
                item.setReasonIds(sb.toString());
            }
            item.setListReasons(listWrongWhys);
        }
    }

    /**
     * Each array element becomes one video entry; the item's video list is replaced only when the
     * string is non-empty.
     */
    public void analyticAllVideos(String jsonStr, EmphasisItem item) throws JSONException {
        if (!TextUtils.isEmpty(jsonStr)) {
            JSONArray jaLessons = new JSONArray(jsonStr);
            List<ExercisesSubItem> listLessons = new ArrayList<ExercisesSubItem>();
            for (int j = 0; j < jaLessons.length(); j++) {
                listLessons.add(analyticVideoItem(jaLessons.optJSONObject(j)));
            }
            item.setListVideos(listLessons);
        }
    }

    /**
     * Maps one lesson object to an ExercisesSubItem. The lesson id is stored both as the int id
     * and, as text, as the lesson id.
     */
    public ExercisesSubItem analyticVideoItem(JSONObject jsonObject) {
        ExercisesSubItem item = new ExercisesSubItem();
        item.setId(jsonObject.optInt("id"));
        item.setImgUrl(jsonObject.optString("first_page"));
        item.setvId(jsonObject.optString("url"));
        item.setText(jsonObject.optString("lesson_name"));
        item.setLessonId(jsonObject.optInt("id") + "");

        JSONArray jaNotes = jsonObject.optJSONArray("notes");
        if (jaNotes != null && jaNotes.length() > 0) {
            ArrayList<Notes> listNotes = new ArrayList<Notes>();

            for (int n = 0; n < jaNotes.length(); n++) {
                Notes notes = new Notes();
                JSONObject noteItem = jaNotes.optJSONObject(n);
                notes.setId(noteItem.optInt("id"));
                notes.setAddTime(noteItem.optString("addTime"));

                // Every element of "notes" is expected to have a nested "note" object, since
                // optJSONObject returns null when it is missing.
                int noteId = noteItem.optJSONObject("note").optInt("id");
                // skip notes whose knowledge point is already listed
                boolean isNoteFlag = true;
                // Only the first entry for each nested note id is kept. A skipped entry's Notes
                // object is built and then thrown away.
                for (int k = 0; k < listNotes.size(); k++) {
                    if (listNotes.get(k).getNoteId() == noteId) {
                        isNoteFlag = false;
                        break;
                    }
                }
                if (isNoteFlag) {
                    notes.setNoteId(noteId);
                    notes.setNoteName(noteItem.optJSONObject("note").optString("name"));
                    listNotes.add(notes);
                }
            }
            item.setListNotes(listNotes);
        }
        return item;
    }

    /**
     * Replaces the item's exercise list only when the string is non-empty, with one
     * ExercisesDetailItem per array element.
     */
    public void analyticAllExercises(String jsonStr, EmphasisItem item) throws JSONException {
        if (!TextUtils.isEmpty(jsonStr)) {
            JSONArray jaQuestions = new JSONArray(jsonStr);
            List<ExercisesDetailItem> listQuestions = new ArrayList<ExercisesDetailItem>();
            for (int j = 0; j < jaQuestions.length(); j++) {
                listQuestions.add(analyticExercisesItem(jaQuestions.optJSONObject(j)));
            }
            item.setListExercises(listQuestions);
        }
    }

    /**
     * Maps one question object. The resource list and the answer list are set only when the array
     * is present and non-empty, so either may stay at the item's default.
     */
    public ExercisesDetailItem analyticExercisesItem(JSONObject jsonObject) {
        ExercisesDetailItem item = new ExercisesDetailItem();
        item.setLessonId(jsonObject.optInt("lessonId"));
        item.setId(jsonObject.optInt("id"));
        item.setTitle(jsonObject.optString("title"));
        JSONArray jaRes = jsonObject.optJSONArray("resources");
        if (jaRes != null && jaRes.length() > 0) {
            List<String> titleRes = new ArrayList<String>();
            for (int k = 0; k < jaRes.length(); k++) {
                titleRes.add(jaRes.optString(k));
            }
            item.setListRes(titleRes);
        }
        JSONArray jaAnswers = jsonObject.optJSONArray("answers");
        if (jaAnswers != null && jaAnswers.length() > 0) {
            List<ExercisesDetailItem.AnswersItem> listAnswers = new ArrayList<ExercisesDetailItem.AnswersItem>();
            for (int j = 0; j < jaAnswers.length(); j++) {
                JSONObject joAnswers = jaAnswers.optJSONObject(j);
                // AnswersItem is an inner class, so each answer is created bound to its question
                // item.
                ExercisesDetailItem.AnswersItem answersItem = item.new AnswersItem();
                answersItem.setId(joAnswers.optInt("id"));
                answersItem.setTrue(joAnswers.optBoolean("is_true"));
                answersItem.setTextFront(joAnswers.optString("text_front"));
                answersItem.setText(joAnswers.optString("text"));
                JSONArray jaAnswersRes = joAnswers.optJSONArray("resources");
                if (jaAnswersRes != null && jaAnswersRes.length() > 0) {
                    List<String> answerRes = new ArrayList<String>();
                    for (int w = 0; w < jaAnswersRes.length(); w++) {
                        answerRes.add(jaAnswersRes.optString(w));
                    }
                    answersItem.setListRes(answerRes);
                }
                listAnswers.add(answersItem);
            }
            item.setListAnswer(listAnswers);
        }
        return item;
    }

    //图选题的高度
    public void initExercisesViewHeight(Activity activity) {
        // Measures only once: a positive text height means the values are already set. Until this
        // runs, the four getters return 0.
        if (mETvHeight <= 0) {
            TextView singleLineTv = new TextView(activity);
            singleLineTv.setTextSize(15);
            mETvHeight = CommonUtils.getViewMeasuredHeight(singleLineTv);
            // Only the height, element [1] of each size pair, is kept for each drawable.
            mEDeleteHeight = BitmapUtils.getBitmapSize(R.drawable.kk_exercises_delete)[1];
            mEIconHeight = BitmapUtils.getBitmapSize(R.drawable.kk_exercises_icon)[1];
            mESelectHeight = BitmapUtils.getBitmapSize(R.drawable.kk_exercises_check_default)[1];
        }
    }

    public int getETvHeight() {
        return mETvHeight;
    }

    public int getEIconHeight() {
        return mEIconHeight;
    }

    public int getEDeleteHeight() {
        return mEDeleteHeight;
    }

    public int getESelectHeight() {
        return mESelectHeight;
    }
}
