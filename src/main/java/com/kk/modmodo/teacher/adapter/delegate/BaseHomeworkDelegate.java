/*
 * Shared voice playback for homework list rows. setVoiceInfo tags each voice icon with its
 * position as a string, so getViewByTag can find that icon in the ListView later. A click on the
 * playing row stops it. A click on any other row marks that item as playing and calls playVoice,
 * which first stops the previous voice and its animation, then records mPlayingPos and starts the
 * new one. When a voice ends, the completion listener clears every item's playing flag and resets
 * the animation. Subclasses supply the layout and convert.
 */
package com.kk.modmodo.teacher.adapter.delegate;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.adapter.base.ItemViewDelegate;
import com.kk.modmodo.teacher.adapter.base.ViewHolder;
import com.kk.modmodo.teacher.bean.HomeworkItem;
import com.kk.modmodo.teacher.personal.ToHighlightManager;
import com.kk.modmodo.teacher.personal.voice.PlayVoice;
import com.kk.modmodo.teacher.utils.CommonUtils;

import java.util.List;

/**
 * 作业列表基类
 */
public class BaseHomeworkDelegate implements ItemViewDelegate<HomeworkItem>{

    private List<HomeworkItem> mObjs;
    /**
     * -1 means nothing is playing; otherwise it holds the list position whose voice is playing.
     */
    public int mPlayingPos = -1;
    public PlayVoice mPlayVoice;

    /** 作业所带录音的播放完成监听，重置播放状态 */
    private MediaPlayer.OnCompletionListener myOnCompletionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            // A null player only adds a failure toast; the playing state is still reset below.
            if (mp == null) {
                CommonUtils.showToast(R.string.kk_paly_voice_failed);
            }

            setPlayingByPos(false, mPlayingPos);

            stopVoice(getViewByTag(mPlayingPos));

        }
    };

    public BaseHomeworkDelegate(List<HomeworkItem> objects, ListView listView) {
        mPlayVoice = new PlayVoice(myOnCompletionListener);
        this.mListView = listView;
        this.mObjs = objects;
    }

    @Override
    public int getItemViewLayoutId() {
        return 0;
    }

    @Override
    public boolean isForViewType(HomeworkItem item, int position) {
        // Accepts every item whose type isn't 1; type 1 marks group-title rows.
        return item.getType() != 1;
    }

    @Override
    public void convert(ViewHolder holder, HomeworkItem homeworkItem, int position) {
    }

    public void setVoiceInfo(ImageView ivVoice, TextView tvVoiceLen, final HomeworkItem homework, final int pos) {

        // The tag string must match what getViewByTag builds from the position, or playback state
        // can't find this icon.
        ivVoice.setTag(String.valueOf(pos));
        ivVoice.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tap on the row already playing acts as a stop toggle.
                if (pos == mPlayingPos) {
                    setPlayingByPos(false, pos);
                    stopVoice(v);
                } else {
                    setPlayingByPos(true, pos);
                    playVoice(homework.getVoiceUrl(), v, pos);
                }
            }
        });

        // Rows are recycled, so the animation is reset first and restarted only when both the item
        // flag and the player agree that it is playing.
        ToHighlightManager.getInstance().setDrawableAnim(ivVoice, false);

        if (homework.isPlaying() && mPlayVoice.isPlaying()) {
            playAnim(ivVoice);
        }

        int voiceLen = homework.getVoiceLen();
        // For example, a voiceLen of 12 is shown as 12".
        tvVoiceLen.setText(voiceLen + "\"");
    }


    private ListView mListView;

    public int getCount() {
        return mObjs.size();
    }

    public HomeworkItem getItem(int position) {
        return mObjs.get(position);
    }


    public void setPlayingByPos(boolean isPlaying, int pos) {
        // An out-of-range pos such as -1 changes no flag; otherwise only pos keeps isPlaying and
        // every other item is cleared.
        if (pos >= 0 && pos < getCount()) {
            for (int i = 0; i < getCount(); i++) {
                HomeworkItem item = getItem(i);
                if (item != null) {
                    if (pos == i) {
                        item.setPlaying(isPlaying);
                    } else {
                        item.setPlaying(false);
                    }
                }
            }
        }
    }

    public void playVoice(String path, View v, int pos) {

        // 切换上一条语音的播放状态
        View playingView = getViewByTag(mPlayingPos);
        // If the previous row has scrolled out of the ListView, no view is found, so only the
        // player is stopped.
        if (playingView != null) {
            stopVoice(playingView);
        } else {
            mPlayVoice.stop();
        }
        mPlayingPos = pos;


        playAnim(v);
        mPlayVoice.play(path);
    }

    // 根据Tag查找控件
    private View getViewByTag(int pos) {

        return mListView.findViewWithTag(String.valueOf(pos));
    }

    public void stopVoice(View view) {
        mPlayVoice.stop();
        stopAnim(view);
        // Resetting to -1 makes the next tap on any row start playback rather than stop it.
        mPlayingPos = -1;
    }

    public void playAnim(View v) {
        ToHighlightManager.getInstance().setDrawableAnim(v, true);
    }

    private void stopAnim(View view) {
        ToHighlightManager.getInstance().setDrawableAnim(view, false);
    }

    public void release() {
        if (mPlayVoice != null) {
            mPlayVoice.stop();
            mPlayVoice.release();
            mPlayVoice = null;
        }
    }

    public void stop() {
        // Does nothing unless a voice is playing.
        if (mPlayVoice != null && mPlayingPos != -1) {
            View view = getViewByTag(mPlayingPos);
            if (view != null) {
                stopVoice(view);
            } else {
                mPlayVoice.stop();
                mPlayingPos = -1;
            }
            // Passing 0 clears every item's flag, because position 0 is in range for any non-empty
            // list and the loop sets false on all other items; with an empty list nothing changes.
            setPlayingByPos(false, 0);
        }

    }
}
