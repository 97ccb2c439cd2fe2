/*
 * Builds a vertical list of exercise rows from ExercisesDetailItem data and keeps their numbering
 * and audio playback in step. addItem appends an optional divider, then a horizontal row holding
 * an icon, a weighted detail column filled by addTitle and addItemDetail, and an optional delete
 * button. Each view is tagged with a string built from the item id, so removeViewByTag and
 * updateRowIndex can find it later. Paddings from measureViewPadding, based on heights held by the
 * ToHighlightManager singleton, line up the icon, first text line and delete button. All audio
 * views share one PlayVoice and the mPlayingView field, so only one clip plays and animates at a
 * time.
 */
package com.kk.modmodo.teacher.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Message;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.bean.ExercisesDetailItem;
import com.kk.modmodo.teacher.fragment.EditEmphasisFragment;
import com.kk.modmodo.teacher.personal.ToHighlightManager;
import com.kk.modmodo.teacher.personal.voice.PlayVoice;
import com.kk.modmodo.teacher.utils.BitmapUtils;
import com.kk.modmodo.teacher.utils.CommonUtils;

import java.util.List;

public class AddSingleExercisesLinearLayout extends LinearLayout {
    /**
     * Decides whether addItem adds a delete button, and whether the delete height counts in
     * measureViewPadding; change it through setAddDeleteBt so the paddings are recomputed.
     */
    private boolean isAddDeleteBt = true;
    private int mTextColor;
    private int mRedColor;
    /**
     * Top paddings that centre the first text line, icon and delete button against the tallest of
     * the three; set by measureViewPadding and may be zero or negative.
     */
    private int mTvSingleLinePTop;
    private int mIvIconPTop;
    private int mIvDeletePTop;
    private int mVoiceWidth;
    private int mVoiceHeight;
    private Context mContext;
    private int mFifteenDp;
    private int mMarginAnswer;
    private int mTenDp;
    private int mLineHeight;
    private int mLineColor;
    private int mIvQuesWidth;
    private int mIvQuesHeight;
    private int mIvAnswerWidth;
    private int mIvAnswerHeight;
    /**
     * The audio view whose icon is currently animated; the completion listener and playVoice stop
     * this view, and voiceClick sets it only after playVoice so the previous view is stopped
     * first.
     */
    private View mPlayingView;
    /**
     * One player shared by every audio view in this layout, created in init with the completion
     * listener and released in onDetachedFromWindow.
     */
    private PlayVoice mPlayVoice;

    /**
     * 播放音频播放完成或播放错误监听器
     */
    private MediaPlayer.OnCompletionListener myOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // A null player is taken as a failed playback and a toast is shown; in both cases the
            // current view's icon goes back to static.
            if (mp == null) {
                CommonUtils.showToast(R.string.kk_paly_voice_failed);
            }
            stopVoice(mPlayingView);
        }
    };

    public AddSingleExercisesLinearLayout(Context context) {
        this(context, null);
    }

    public AddSingleExercisesLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        mTextColor = CommonUtils.getColor(R.color.kk_exercises_group);
        mRedColor = CommonUtils.getColor(R.color.kk_red);
        mVoiceWidth = CommonUtils.dp2px(100);
        // Audio views are as tall as the voice drawable's bitmap, read from index 1 of the
        // returned size.
        mVoiceHeight = BitmapUtils.getBitmapSize(R.drawable.kk_main_homework_voice3)[1];
        mFifteenDp = CommonUtils.dp2px(15);
        mTenDp = CommonUtils.dp2px(10);
        mMarginAnswer = CommonUtils.dp2px(20);
        mLineHeight = CommonUtils.dp2px(0.5f);
        mLineColor = CommonUtils.getColor(R.color.kk_avatar_border1);
        mPlayVoice = new PlayVoice(myOnCompletionListener);
        mIvQuesWidth = CommonUtils.dp2px(200);
        mIvQuesHeight = CommonUtils.dp2px(135);
        // Answer images share the question image width but are shorter, 100dp against 135dp.
        mIvAnswerWidth = mIvQuesWidth;
        mIvAnswerHeight = CommonUtils.dp2px(100);
        // Paddings are computed here with the delete button on by default; addItem reads them, so
        // they must exist before the first row is built.
        measureViewPadding();
    }

    /**
     * 根据设置，测量可变化的View的外边距
     * <p>
     * 初始化每个View高度,
     * 求最大值
     */
    private void measureViewPadding() {
        int ivIconHeight = ToHighlightManager.getInstance().getEIconHeight();
        int tvSingleLineHeight = ToHighlightManager.getInstance().getETvHeight();
        int ivDeleteHeight = ToHighlightManager.getInstance().getEDeleteHeight();
        // Example: icon 40, text 30, delete 50 with delete enabled gives a maximum of 50 and
        // paddings icon 5, text 10, delete 0 (integer division).
        int viewMaxHeight = ivIconHeight;
        if (tvSingleLineHeight > viewMaxHeight) {
            viewMaxHeight = tvSingleLineHeight;
        }
        if (isAddDeleteBt && ivDeleteHeight > viewMaxHeight) {
            viewMaxHeight = ivDeleteHeight;
        }
        // With the delete button disabled a taller delete height is ignored, so its padding can
        // come out negative, e.g. (40 - 50) / 2 = -5; addItem only applies paddings above zero.
        mIvIconPTop = (viewMaxHeight - ivIconHeight) / 2;
        mTvSingleLinePTop = (viewMaxHeight - tvSingleLineHeight) / 2;
        mIvDeletePTop = (viewMaxHeight - ivDeleteHeight) / 2;
    }

    /**
     * 设置显不显示删除按钮
     *
     * @param addDeleteBt true:添加删除按钮 false：不添加删除按钮
     */
    public void setAddDeleteBt(boolean addDeleteBt) {
        // 只有两个值不等时才能改变
        if (isAddDeleteBt != addDeleteBt) {
            // Only rows added after this call use the new setting and paddings; rows already built
            // keep their buttons and padding.
            isAddDeleteBt = addDeleteBt;
            // 改变删除按钮设置后，重新测量边距
            measureViewPadding();
        }
    }

    /**
     * 删除按钮的点击事件
     *
     * @param ivDelete 删除按钮,获取tag当成操作题目id
     */
    private void setIvDeleteOnClick(ImageView ivDelete) {
        ivDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the item id string set on the button in addItem.
                Object tag = v.getTag();
                if (tag != null) {
                    // The id is parsed to an int for the manager but sent as the original string;
                    // this listener removes no views itself, removeViewByTag does that with the
                    // same id.
                    String id = tag.toString();
                    // 单例管理器中删除这道题
                    ToHighlightManager.getInstance().removeExercisesById(CommonUtils.parseInt(id));
                    // 发送删除消息
                    sendMessage(id);
                }
            }
        });
    }

    /**
     * 移除控件
     * @param id 题目id
     */
    public void removeViewByTag(String id){
        // Removes the divider tagged "line"+id and the row tagged "item"+id; renumbering runs only
        // when a row was actually found and removed. Example: removing id 9 from rows 7, 9, 12
        // drops line9 and item9.
        View line = findViewWithTag("line" + id);
        if(line != null){
            this.removeView(line);
        }
        View item = findViewWithTag("item" + id);
        if(item != null){
            this.removeView(item);
            // 删除之后，需要更新序号数字
            updateRowIndex();
        }
    }

    /**
     * 跟新主页序号数字
     */
    public void updateRowIndex() {
        // 先获取单例中的选中list
        List<ExercisesDetailItem> listSelectedExercises = ToHighlightManager.getInstance().getListSelectedExercises();
        // Labels are renumbered by position in the manager's selected list, so that list must
        // already lack the removed item. Example: with ids 7 and 12 left, the label "3、…" tagged
        // rowIndex12 becomes "2、…". An empty list leaves labels unchanged.
        if(listSelectedExercises.size() > 0){
            for (int i = 0; i < listSelectedExercises.size(); i++) {
                ExercisesDetailItem exercisesDetailItem = listSelectedExercises.get(i);
                String tag = "rowIndex" + exercisesDetailItem.getId();
                View tvRowIndex = findViewWithTag(tag);
                if(tvRowIndex != null && tvRowIndex instanceof TextView){
                    TextView textView = (TextView) tvRowIndex;
                    CharSequence text = textView.getText();
                    if(!TextUtils.isEmpty(text)){
                        String textStr = text.toString();
                        int indexOf = textStr.indexOf("、");
                        // indexOf > 0 needs at least one character before the separator, so only a
                        // label with a number in front is rewritten; everything from the separator
                        // on is kept.
                        if(indexOf > 0){
                            String newText = (i + 1) + textStr.substring(indexOf);
                            textView.setText(newText);
                        }
                    }
                }
            }
        }
    }

    /**
     * 发送点击消息
     * @param id 删除问题id
     */
    private void sendMessage(Object id) {
        // mHandler is a static field of the fragment; when it is null the delete notice is
        // dropped. The message carries what 4 and the id string as obj.
        if(EditEmphasisFragment.mHandler != null){
            Message message = new Message();
            message.what = 4;
            message.obj = id;
            EditEmphasisFragment.mHandler.sendMessage(message);
        }
    }
    /**
     * 添加整个item
     * @param rowIndex 行序号
     */
    public void addItem(ExercisesDetailItem detailItem, int rowIndex) {
        // Row 1 gets no divider; every later row is preceded by a thin line tagged "line"+id with
        // a 15dp bottom margin, so removeViewByTag can remove it with its row.
        String id = String.valueOf(detailItem.getId());
        /// 第一行不加太细线，其他行要加(线的Tag值设为line + id值，为了识别)
        if (rowIndex != 1) {
            // 添加线
            View viewLine = new View(mContext);
            LinearLayout.LayoutParams viewLineParams = new LayoutParams(LayoutParams.MATCH_PARENT, mLineHeight);
            viewLineParams.bottomMargin = mFifteenDp;
            viewLine.setLayoutParams(viewLineParams);
            viewLine.setBackgroundColor(mLineColor);
            viewLine.setTag("line" + id);
            addView(viewLine);
        }
        // 添加一行item里的控件
        LinearLayout llContainer = new LinearLayout(mContext);
        LinearLayout.LayoutParams llContainerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        llContainer.setLayoutParams(llContainerParams);
        // 添加左边图片
        ImageView ivIcon = new ImageView(mContext);
        ivIcon.setImageResource(R.drawable.kk_exercises_icon);
        // Only a positive padding is applied, so the tallest view keeps its top at zero; the 15dp
        // right padding separates the icon from the detail column.
        if (mIvIconPTop > 0) {
            ivIcon.setPadding(0, mIvIconPTop, mFifteenDp, 0);
        } else {
            ivIcon.setPadding(0, 0, mFifteenDp, 0);
        }
        llContainer.addView(ivIcon);
        // 添加包含题目的LinearLayout
        LinearLayout llDetail = new LinearLayout(mContext);
        // Width 1 with weight 1 makes the detail column take all width left after the icon and the
        // delete button.
        LinearLayout.LayoutParams llDetailParams = new LayoutParams(1, LayoutParams.WRAP_CONTENT);
        llDetailParams.weight = 1;
        if (mTvSingleLinePTop > 0) {
            llDetail.setPadding(0, mTvSingleLinePTop, 0, 0);
        }
        llDetail.setOrientation(LinearLayout.VERTICAL);
        llDetail.setLayoutParams(llDetailParams);
        llContainer.addView(llDetail);
        // 添加多层题目图文批注
        addItemDetail(detailItem, llDetail, rowIndex);
        // 添加删除按钮
        if (isAddDeleteBt) {
            // The delete button gets the plain id as tag, which its click listener reads; its
            // bottom padding adds 15dp below the button.
            ImageView ivDelete = new ImageView(mContext);
            ivDelete.setImageResource(R.drawable.kk_exercises_delete);
            if (mIvDeletePTop > 0) {
                ivDelete.setPadding(mFifteenDp, mIvDeletePTop, mFifteenDp, mFifteenDp);
            } else {
                ivDelete.setPadding(mFifteenDp, 0, mFifteenDp, mFifteenDp);
            }
            // 删除按钮设置标签，方便进行更新
            ivDelete.setTag(id);
            llContainer.addView(ivDelete);
            // 为删除按钮设置点击事件
            setIvDeleteOnClick(ivDelete);
        }
        // 最后这整一项都设置item标识
        llContainer.setTag("item" + id);
        // The container is added after its children are built; its "item"+id tag lets
        // removeViewByTag remove the whole row at once.
        addView(llContainer);
    }

    /**
     * 添加题目的图文批注
     *
     * @param detailItem 根据问题实体类绘制图片
     * @param llDetail   图文包裹LinearLayout
     * @param rowIndex   行序号，临时变量
     */
    private void addItemDetail(ExercisesDetailItem detailItem, LinearLayout llDetail, int rowIndex) {
        // 添加题目标题
        String title = detailItem.getTitle();
        // The title goes in first, then one horizontal row per answer; a null answer list leaves
        // only the title.
        addTitle(detailItem, llDetail, title, rowIndex);
        List<ExercisesDetailItem.AnswersItem> listAnswers = detailItem.getListAnswer();
        // 判断是不是嵌套题(题目答案为空说明只有一层，不展示)
        if (listAnswers != null) {
            for (int i = 0; i < listAnswers.size(); i++) {
                ExercisesDetailItem.AnswersItem answersItem = listAnswers.get(i);
                /// 里层LinearLayout
                LinearLayout llItem = new LinearLayout(mContext);
                LinearLayout.LayoutParams llItemParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                llItemParams.bottomMargin = mMarginAnswer;
                // Only the first answer gets a 10dp top margin, separating the answers from the
                // title; each answer has a 20dp bottom margin.
                if (i == 0) {
                    llItemParams.topMargin = mTenDp;
                }
                llItem.setLayoutParams(llItemParams);
                llDetail.addView(llItem);
                // 获取要绘制的文本
                String textFront = answersItem.getTextFront();
                String content = answersItem.getText();
                if (!TextUtils.isEmpty(textFront)) {
                    if (!TextUtils.isEmpty(content)) {
                        // When a front label exists and the content has no image or audio marker,
                        // label and content go into one TextView such as "A、text" and the loop
                        // continues, skipping the separate views below.
                        int index = content.indexOf("<<i>>");
                        int aIndex = content.indexOf("<<a>>");
                        // 音频图片标签都没有说明是纯文本
                        if (index == -1 && aIndex == -1) {
                            TextView tvFront = new TextView(mContext);
                            tvFront.setText(textFront + "、" + content);
                            tvFront.setTextSize(15.0F);
                            // A correct answer is drawn in red with fake bold text; the same
                            // styling is applied wherever answer text is shown below.
                            if (answersItem.isTrue()) {
                                TextPaint paint = tvFront.getPaint();
                                paint.setFakeBoldText(true);
                                tvFront.setTextColor(mRedColor);
                            } else {
                                tvFront.setTextColor(mTextColor);
                            }
                            llItem.addView(tvFront);
                            continue;
                        }
                    }
                    // Reached when the content is empty or holds a marker: the label stands alone
                    // as "A、" and the content views follow it in the same horizontal row.
                    TextView tvFront = new TextView(mContext);
                    tvFront.setText(textFront + "、");
                    tvFront.setTextSize(15.0F);
                    // 是正确答案加粗变红
                    if (answersItem.isTrue()) {
                        TextPaint paint = tvFront.getPaint();
                        paint.setFakeBoldText(true);
                        tvFront.setTextColor(mRedColor);
                    } else {
                        tvFront.setTextColor(mTextColor);
                    }
                    llItem.addView(tvFront);
                }
                // With an empty front label the content is shown alone; with empty content only
                // the label, if any, remains.
                if (!TextUtils.isEmpty(content)) {
                    int index = content.indexOf("<<i>>");
                    int aIndex = content.indexOf("<<a>>");
                    // 音频图片标签都没有说明是纯文本
                    if (index == -1 && aIndex == -1) {
                        TextView tvContent = new TextView(mContext);
                        tvContent.setText(content);
                        tvContent.setTextSize(15.0F);
                        // 是正确答案加粗变红
                        if (answersItem.isTrue()) {
                            TextPaint paint = tvContent.getPaint();
                            paint.setFakeBoldText(true);
                            tvContent.setTextColor(mRedColor);
                        } else {
                            tvContent.setTextColor(mTextColor);
                        }
                        llItem.addView(tvContent);
                    }else {
                        // 进行"<<i>>"、"<<a>>"处理
                        LinearLayout llContent = new LinearLayout(mContext);
                        LinearLayout.LayoutParams llContentParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        llContent.setLayoutParams(llContentParams);
                        llContent.setOrientation(LinearLayout.VERTICAL);
                        llItem.addView(llContent);
                        // 获取分割标题
                        List<String> listContent = ToHighlightManager.getInstance().splitTitle(content);
                        // Each segment equal to "<<i>>" or "<<a>>" takes the next entry of the
                        // answer's resource list, so the nth marker pairs with the nth resource;
                        // plain text segments do not advance the counter.
                        int contentResIndex = 0;
                        for (int j = 0; j < listContent.size(); j++) {
                            List<String> listContentRes = answersItem.getListRes();
                            if ("<<i>>".equals(listContent.get(j))) {
                                // Answer images use a fixed 200dp by 100dp size over a background
                                // shape, and Glide loads the resource string into them.
                                ImageView ivContent = new ImageView(mContext);
                                // 设置LayoutParams
                                LinearLayout.LayoutParams ivContentParams = new LayoutParams(mIvAnswerWidth, mIvAnswerHeight);
                                ivContent.setLayoutParams(ivContentParams);
                                // 设置图片背景
                                ivContent.setBackgroundResource(R.drawable.kk_shape_exercises_img_bg);
                                // 根据链接加载图片
                                Glide.with(mContext).load(getValueByIndex(listContentRes, contentResIndex++)).into(ivContent);
                                llContent.addView(ivContent);
                            } else if("<<a>>".equals(listContent.get(j))){
                                TextView tvContent = new TextView(mContext);
                                // 设置LayoutParams
                                LinearLayout.LayoutParams tvContentParams = new LayoutParams(mVoiceWidth, mVoiceHeight);
                                tvContent.setLayoutParams(tvContentParams);
                                // 设置音频播放资源
                                tvContent.setBackgroundResource(R.drawable.kk_anim_main_play_voice);
                                // The audio view's tag holds the resource path that
                                // setVoiceOnClick passes to voiceClick; a missing resource yields
                                // "", which is non-null, so a click still starts playback with an
                                // empty path.
                                tvContent.setTag(getValueByIndex(listContentRes, contentResIndex++));
                                llContent.addView(tvContent);
                                // 设置音频播放点击事件
                                setVoiceOnClick(tvContent);
                            }else{
                                // Plain text segments between markers become separate TextViews
                                // stacked vertically, styled like the answer.
                                TextView tvContent = new TextView(mContext);
                                tvContent.setText(listContent.get(j));
                                tvContent.setTextSize(15.0F);
                                if (answersItem.isTrue()) {
                                    TextPaint paint = tvContent.getPaint();
                                    paint.setFakeBoldText(true);
                                    tvContent.setTextColor(mRedColor);
                                } else {
                                    tvContent.setTextColor(mTextColor);
                                }
                                llContent.addView(tvContent);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 添加标题
     *
     * @param detailItem 根据问题实体类绘制图片
     * @param llDetail   图文包裹LinearLayout
     * @param title      绘制的标题文字
     * @param rowIndex   行序号
     */
    private void addTitle(ExercisesDetailItem detailItem, LinearLayout llDetail, String title, int rowIndex) {
        // A null title adds nothing, so this row has no "rowIndex" label for updateRowIndex to
        // renumber.
        if (title != null) {
            int index = title.indexOf("<<i>>");
            int aIndex = title.indexOf("<<a>>");
            // 音频图片标签都没有说明是纯文本
            if (index == -1 && aIndex == -1) {
                TextView tvTitle = new TextView(mContext);
                // The row number is written into the title and the view is tagged "rowIndex"+id so
                // updateRowIndex can rewrite the number later.
                tvTitle.setText(rowIndex + "、" + title);
                tvTitle.setTag("rowIndex" + detailItem.getId());
                tvTitle.setTextColor(mTextColor);
                tvTitle.setTextSize(15.0F);
                llDetail.addView(tvTitle);
            } else {
                // 进行"<<i>>"、"<<a>>"处理
                // 获取分割标题
                List<String> listTitle = ToHighlightManager.getInstance().splitTitle(title);
                // Counts markers as they appear so the nth image or audio marker in the title gets
                // the nth entry of the item's resource list.
                int titleResIndex = 0;
                for (int i = 0; i < listTitle.size(); i++) {
                    List<String> listTitleRes = detailItem.getListRes();
                    if ("<<i>>".equals(listTitle.get(i))) {
                        ImageView ivTitle = new ImageView(mContext);
                        // 设置LayoutParams
                        LinearLayout.LayoutParams ivTitleParams = new LayoutParams(mIvQuesWidth, mIvQuesHeight);
                        ivTitle.setLayoutParams(ivTitleParams);
                        // 设置图片背景
                        ivTitle.setBackgroundResource(R.drawable.kk_shape_exercises_img_bg);
                        // 根据链接加载图片
                        Glide.with(mContext).load(getValueByIndex(listTitleRes, titleResIndex++)).into(ivTitle);
                        // 判断是否是要填充序号的位置
                        if (i == 0) {
                            // When the title starts with an image, a separate label "n、" is placed
                            // beside it in a horizontal row and carries the rowIndex tag instead.
                            LinearLayout llRow = new LinearLayout(mContext);
                            TextView tvRowIndex = new TextView(mContext);
                            tvRowIndex.setText(rowIndex + "、");
                            tvRowIndex.setTag("rowIndex" + detailItem.getId());
                            tvRowIndex.setTextColor(mTextColor);
                            tvRowIndex.setTextSize(15.0F);
                            llRow.addView(tvRowIndex);
                            llRow.addView(ivTitle);
                            llDetail.addView(llRow);
                        } else {
                            llDetail.addView(ivTitle);
                        }
                    } else if("<<a>>".equals(listTitle.get(i))){
                        TextView tvTitle = new TextView(mContext);
                        // 设置LayoutParams
                        LinearLayout.LayoutParams tvTitleaParams = new LayoutParams(mVoiceWidth, mVoiceHeight);
                        tvTitle.setLayoutParams(tvTitleaParams);
                        // 设置音频播放资源
                        tvTitle.setBackgroundResource(R.drawable.kk_anim_main_play_voice);
                        tvTitle.setTag(getValueByIndex(listTitleRes, titleResIndex++));
                        // 判断是否是要填充序号的位置
                        if (i == 0) {
                            // Same as for a leading image: the number label sits beside the
                            // leading audio view and carries the rowIndex tag.
                            LinearLayout llRow = new LinearLayout(mContext);
                            TextView tvRowIndex = new TextView(mContext);
                            tvRowIndex.setText(rowIndex + "、");
                            tvRowIndex.setTag("rowIndex" + detailItem.getId());
                            tvRowIndex.setTextColor(mTextColor);
                            tvRowIndex.setTextSize(15.0F);
                            llRow.addView(tvRowIndex);
                            llRow.addView(tvTitle);
                            llDetail.addView(llRow);
                        } else {
                            llDetail.addView(tvTitle);
                        }
                        // 设置音频播放点击事件
                        setVoiceOnClick(tvTitle);
                    } else{
                        TextView tvTitle = new TextView(mContext);
                        // 判断是否是要填充序号的位置
                        if (i == 0) {
                            // A leading text segment takes the number prefix and the rowIndex tag;
                            // later text segments are added as plain lines.
                            tvTitle.setText(rowIndex + "、" + listTitle.get(i));
                            tvTitle.setTag("rowIndex" + detailItem.getId());
                        } else {
                            tvTitle.setText(listTitle.get(i));
                        }
                        tvTitle.setTextColor(mTextColor);
                        tvTitle.setTextSize(15.0F);
                        llDetail.addView(tvTitle);
                    }
                }
            }
        }
    }

    private String getValueByIndex(List<String> list,int index){
        // Returns "" when the list is null or has fewer resources than markers, so a missing
        // resource gives an empty load path or tag rather than an exception.
        return (list != null && index < list.size())? list.get(index) :"";
    }

    /**
     * 为播放音频按钮设置点击事件
     * @param view 播放音频按钮
     */
    private void setVoiceOnClick(View view) {
        view.setOnClickListener(new OnClickListener()  {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                // Views without a tag do nothing on click; every audio view built here has a
                // non-null tag.
                if(tag != null){
                    voiceClick(v, tag.toString());
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The shared player is released when the layout leaves the window.
        mPlayVoice.release();
    }

    /**
     * 处理音频点击事件
     *
     * @param view  被点击的view
     * @param voicePath 音频播放地址
     */
    private void voiceClick(View view, String voicePath) {
        // Clicking the view that is playing stops it; clicking another view, or any view while
        // idle, starts that view's clip and makes it the current one.
        if(mPlayVoice.isPlaying()){
            if(view == mPlayingView){
                stopVoice(mPlayingView);
            }else{
                playVoice(voicePath, view);
                mPlayingView = view;
            }
        }else{
            playVoice(voicePath, view);
            mPlayingView = view;
        }
    }

    /**
     * 开始播放音频并切换音频播放图标为动画形式
     *
     * @param voicePath 音频播放地址
     */
    private void playVoice(String voicePath, View view) {
        // 如果有正在播放的，就停止
        stopVoice(mPlayingView);
        // The old view is stopped and reset before the new icon starts animating, then the new
        // path is played.
        playAnim(view);

        mPlayVoice.play(voicePath);
    }

    /**
     * 将播放音频图标设置为播放动画形式
     */
    private void playAnim(View view) {
        // The manager switches the view's drawable to its animated form; stopAnim passes false to
        // restore the static image.
        ToHighlightManager.getInstance().setDrawableAnim(view, true);
    }

    /**
     * 停止播放音频并切换音频播放动画图标为图片形式
     */
    private void stopVoice(View view) {
        mPlayVoice.stop();
        stopAnim(view);
    }

    /**
     * 将播放音频图片切换为静态的图片
     */
    private void stopAnim(View view) {
        ToHighlightManager.getInstance().setDrawableAnim(view, false);
    }
}
