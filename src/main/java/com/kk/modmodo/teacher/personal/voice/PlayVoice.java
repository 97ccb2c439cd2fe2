/*
 * Plays one voice clip at a time from a path or URL through a single MediaPlayer created in the
 * constructor and reused for every call. The isPlaying flag is set by play and cleared by
 * completion, a successful stop, a failed play or release, so it blocks overlapping play calls. An
 * optional caller listener hears both the natural end of a clip and a failed play. getDuration
 * loads files into the same player. release frees it and nulls the field, so it must be the last
 * call.
 */
package com.kk.modmodo.teacher.personal.voice;

import android.media.MediaPlayer;
import android.text.TextUtils;

import com.kk.modmodo.teacher.utils.Logger;

import java.io.File;

public class PlayVoice {
    private MediaPlayer mediaPlayer;
    /**
     * Guards play against a second start while a clip runs, so it has to be cleared on every path
     * that ends playback.
     */
    private boolean isPlaying = false;
    private MediaPlayer.OnCompletionListener myOnCompletionListener;
    /**
     * Playback itself starts here, from the prepared callback that play registers, not from play
     * directly.
     */
    private MediaPlayer.OnPreparedListener myOnPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mp.start();
        }
    };

    public PlayVoice() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                isPlaying = false;
            }
        });
    }

    /**
     * The caller's listener is forwarded after the flag is cleared, and play also calls it with a
     * null player on failure, so it must handle a null argument.
     */
    public PlayVoice(final MediaPlayer.OnCompletionListener onCompletionListener) {
        super();
        mediaPlayer = new MediaPlayer();
        myOnCompletionListener = onCompletionListener;
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                isPlaying = false;
                if(myOnCompletionListener!=null){
                    myOnCompletionListener.onCompletion(mp);
                }
            }
        });
    }

	public void play(String url) {
        // A call during playback is ignored rather than restarting, so switching clips needs stop
        // first.
        if (isPlaying)return;
        if(url==null){
            return;
        }
        try {
            Logger.d("PlayVoice play path:" + url);
            // The flag is raised before the synchronous prepare, so the catch block must lower it
            // again if loading fails.
            isPlaying = true;
            mediaPlayer.reset();//把各项参数恢复到初始化状态
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepare(); //进行缓冲
            mediaPlayer.setOnPreparedListener(myOnPreparedListener);
        } catch (Exception e) {
            Logger.d("PlayVoice play :" + e.getMessage());
            isPlaying = false;
            if(myOnCompletionListener!=null){
                myOnCompletionListener.onCompletion(null);
            }
        }
    }

    public void stop(){
        if (isPlaying&&mediaPlayer!=null) {
            try {
                Logger.d("PlayVoice stop");
                mediaPlayer.stop();
                // The flag is cleared only when stop returns normally; an exception leaves it set,
                // and later play calls are then ignored.
                isPlaying = false;
            }catch (Exception e) {
                Logger.d("PlayVoice stop :" + e.getMessage());
            }
        }
    }

    public boolean isPlaying(){
        return isPlaying;
    }

    /**
     * Returns the length in whole seconds, truncated: 4500 ms gives 4. It returns 0 for an empty
     * path, a missing file or a load error. Because it resets the shared player, any clip loaded
     * by play is discarded, yet isPlaying is left unchanged.
     */
    public int getDuration(String fullPath) {
        if(!TextUtils.isEmpty(fullPath)){
            File file = new File(fullPath);
            if(file.exists()){
                try {
                    Logger.d("PlayVoice play path:" + fullPath);
                    mediaPlayer.reset();//把各项参数恢复到初始化状态
                    mediaPlayer.setDataSource(fullPath);
                    mediaPlayer.prepare(); //进行缓冲
                    return mediaPlayer.getDuration()/1000;
                } catch (Exception e) {
                    Logger.d("PlayVoice getDuration :" + e.getMessage());
                }
            }
        }
        return 0;
    }

    public void release() {
        if(mediaPlayer!=null){
            isPlaying = false;
            try {
                // stop throws IllegalStateException on a player that never started; catching it
                // lets release still run.
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                Logger.d("PlayVoice release :" + e.getMessage());
            }
            mediaPlayer.release();
            // With the field null, stop skips its body afterwards.
            mediaPlayer =null;
        }
    }
}
