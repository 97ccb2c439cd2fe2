/*
 * Implements a hold-to-record voice panel: pressing the microphone image starts an MP3 recording
 * through CheckHomeworkManager, releasing it keeps or discards the file, and a vertical swipe
 * cancels it. A 60-second CountDownTimer shrinks a progress bar and ends the recording when time
 * runs out. Each outcome is reported as a Message to the static handler of the fragment picked by
 * mFromFlag. The flags isRecording and isAnim are shared by the touch, timer, error and hide
 * paths, so that each recording is stopped only once and only one hide animation runs at a time.
 */
package com.kk.modmodo.teacher.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.CountDownTimer;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.fragment.AddVoiceFragment;
import com.kk.modmodo.teacher.fragment.CheckHomeworkFragment;
import com.kk.modmodo.teacher.fragment.FuheHomeworkFragment;
import com.kk.modmodo.teacher.personal.CheckHomeworkManager;
import com.kk.modmodo.teacher.personal.voice.MP3Recorder;
import com.kk.modmodo.teacher.personal.voice.PlayVoice;
import com.kk.modmodo.teacher.utils.BitmapUtils;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.GlobalHandler;
import com.kk.modmodo.teacher.utils.Logger;

import java.io.File;

@SuppressLint("ClickableViewAccessibility")
public class RecordLinearLayout extends LinearLayout implements View.OnTouchListener {

    private PlayVoice mPlayVoice;
    private CheckHomeworkManager mCheckHomeworkManager;

    /**
     * Touch-down coordinates on the record image, measured against each later move event to detect
     * a cancel swipe.
     */
    private float mDownY;
    private float mDownX;
    /**
     * Swipe thresholds in pixels: a fifth of the screen width horizontally and a tenth of the
     * screen height vertically, both set in initView.
     */
    private int minMoveX;
    private int minMoveY;

    private LinearLayout mLlRecordParent;
    private TextView mTvRecordHint;
    private ImageView mIvRecord;

    private Context mContext;
    /**
     * True while the push-down-out animation runs, so that repeated hide requests do not restart
     * it.
     */
    private boolean isAnim;
    /**
     * True from down() until the recording is stopped, so that up(), move() and recordException()
     * act on one recording only once.
     */
    private boolean isRecording;

    private RelativeLayout mRlRecordStatus;
    private LinearLayout mLlRecordAnim;
    private LinearLayout mLlRecordError;
    private TextView mTvRecordError;
    private AnimationDrawable mAnimDrawable;

    private View mViewCountDown;
    private LinearLayout.LayoutParams mParamsCountDown;
    private int mScreenWidth;
    /**
     * Pixels of progress bar per 100 ms tick, so that width = mSmWidth * ticks left; with a
     * 1080-pixel screen this is 1.8 pixels per tick.
     */
    private float mSmWidth;
    private MyCountDownTimer myCountDownTimer;
    /**
     * Number of 100 ms ticks in the 60-second limit, matching the interval used in
     * startRecordTimer.
     */
    private final int mTime = 600;
    /**
     * Time of the press in milliseconds, used by up(0) to reject presses shorter than one second.
     */
    private long downTime;
    /**
     * File returned by startRecord; cleared after it is deleted on cancel, short recording or
     * error.
     */
    private File fileRecode;

    private int mFromFlag;//0 AddVoiceFragment 1CheckHomeworkFragment  2 FuheHomeworkFragment

    private MyCloseListener myCloseListener;

    public interface MyCloseListener {
        void onClose();
    }

    public RecordLinearLayout(Context context) {
        super(context);
        initView(context);
    }

    public RecordLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Casts the context to Activity to read the screen size, so the view must be created with an
     * Activity context.
     */
    private void initView(Context context) {

        View.inflate(context, R.layout.kk_dialog_add_voice_answer, this);

        mPlayVoice = new PlayVoice();
        mCheckHomeworkManager = CheckHomeworkManager.getInstance();
        mRlRecordStatus = findViewById(R.id.kk_ll_record_status);
        mLlRecordAnim = findViewById(R.id.kk_ll_record_anim);
        ImageView ivAnim = findViewById(R.id.kk_iv_anim);
        mAnimDrawable = (AnimationDrawable) ivAnim.getDrawable();
        mLlRecordError = findViewById(R.id.kk_ll_record_error);
        mTvRecordError = findViewById(R.id.kk_tv_record_error);

        mTvRecordHint = findViewById(R.id.kk_tv_record_hint);
        mIvRecord = findViewById(R.id.kk_iv_record);
        mViewCountDown = findViewById(R.id.kk_view_countdown);
        mLlRecordParent = findViewById(R.id.kk_ll_record_parent);
        // The parent panel gets the listener too, so that touches on it are consumed without
        // closing the dialog.
        mLlRecordParent.setOnTouchListener(this);
        mParamsCountDown = (LayoutParams) mViewCountDown.getLayoutParams();

        mIvRecord.setOnTouchListener(this);
        // Touches on this outer layout, outside the panel, reach onTouch with v == this and close
        // the dialog.
        setOnTouchListener(this);

        mContext = context;
        minMoveX = CommonUtils.getScreenWidth((Activity) context) / 5;
        minMoveY = CommonUtils.getScreenHeight((Activity) context) / 10;

        int[] reS = BitmapUtils.getBitmapSize(R.drawable.kk_homework_voice_tube);
        // The status box is sized from the tube drawable: width is 5.6 times the image width and
        // height is 25/28 of that, so a 50-pixel image gives 280 by 250.
        int recordStatusW = (int) (reS[0] * 5.6);
        int recordStatusH = recordStatusW * 25 / 28;
        mRlRecordStatus.getLayoutParams().width = recordStatusW;
        mRlRecordStatus.getLayoutParams().height = recordStatusH;
        mScreenWidth = CommonUtils.getScreenWidth((Activity) context);
        mSmWidth = (mScreenWidth * 1.0f) / mTime;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Every touch is consumed by returning true; only the record image drives recording, and
        // any other view except the panel hides the dialog.
        if (v != mIvRecord && v != mLlRecordParent) {
            hideRecordDialog();
        } else if (v == mIvRecord) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    mDownX = event.getX();
                    mDownY = event.getY();

                    down();
                    break;
                case MotionEvent.ACTION_MOVE:

                    move(event);
                    break;

                case MotionEvent.ACTION_UP:
                    // Release always counts as a normal stop; up() ignores it when the recording
                    // already ended through a swipe, timeout or error.
                    up(0);
                    break;
                default:
                    break;
            }
        }

        return true;
    }

    public void setMyCloseListener(MyCloseListener myCloseListener) {
        this.myCloseListener = myCloseListener;
    }

    /**
     * The hint text depends on the flag, so it is refreshed at once when the views already exist.
     */
    public void setFromFlag(int fromFlag) {
        mFromFlag = fromFlag;
        if (mTvRecordHint != null) {
            setDefaultHint();
        }
    }

    private void setDefaultHint() {
        if (mFromFlag == 1 || mFromFlag == 2) {
            mTvRecordHint.setText(R.string.kk_hint_add_answer_voice1);
        } else {
            mTvRecordHint.setText(R.string.kk_hint_add_answer_voice);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // recordShort() and the time-limit path hide the inner panel, so showing the whole view
        // shows the panel again.
        if (visibility == VISIBLE) {
            mLlRecordParent.setVisibility(visibility);
        }
        super.setVisibility(visibility);
    }

    private void hideRecordDialog() {

        // Does nothing while a hide animation runs or when the view is already hidden; the
        // listener's onClose fires only after the animation ends.
        if (!isAnim && getVisibility() == VISIBLE) {
            closeRecordStatus();
            isAnim = true;
            CommonUtils.startAnimation(mContext, this, R.anim.kk_push_down_out, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    isAnim = false;
                    setVisibility(INVISIBLE);
                    if (myCloseListener != null) {
                        myCloseListener.onClose();
                    }
                }
            });
        }
    }

    private void down() {

        if (!isRecording) {
            Logger.d("start record");
            // Removes any pending auto-close from an earlier error message so that it cannot hide
            // the dialog during the new recording.
            stopClosePopTimer();
            cancelRecordTimer();
            isRecording = true;

            mIvRecord.setImageResource(R.drawable.kk_homework_in_the_recording);
            mTvRecordHint.setText(R.string.kk_hint_stop_record);
            setRecordStatus(0);

            fileRecode = mCheckHomeworkManager.startRecord(exceptionListener);
            startRecordTimer();
            setViewCountDownWidth(mTime);
            downTime = System.currentTimeMillis();

            // Reports the start: message 3 for flag 0 and message 5 for flags 1 and 2.
            if (mFromFlag == 0) {
                sendMessage(0, 3);
            } else if (mFromFlag == 1 || mFromFlag == 2) {
                sendMessage(0, 5);
            }
        }
    }

    private void move(MotionEvent event) {
        // Cancels only on a mostly vertical swipe: with a 1920-pixel screen height the finger must
        // move more than 192 pixels vertically while staying less than a fifth of the screen width
        // sideways.
        if (isRecording && Math.abs(event.getY() - mDownY) > minMoveY && Math.abs(event.getX() - mDownX) < minMoveX) {
            Logger.d("cancel record");
            up(1);
        }
    }

    // action: 0 released, 1 cancelled by swipe, 2 time limit reached
    private void up(int action) {
        if (isRecording) {
            Logger.d("stop record");

            // Shared stop steps for every action: reset the image and hint, stop the animation and
            // timer, hide the progress bar and stop the recorder before the outcome is handled.
            mIvRecord.setImageResource(R.drawable.kk_homework_record);
            setDefaultHint();
            mAnimDrawable.stop();
            cancelRecordTimer();
            setViewCountDownWidth(0);
            mCheckHomeworkManager.stopRecord();

            if (action == 0) {
                // A press under 1000 ms, or a file whose measured duration is not positive, is
                // treated as too short and the file is deleted.
                if ((System.currentTimeMillis() - downTime) < 1000) {
                    recordShort();
                } else {
                    int voiceLen = 0;
                    if (fileRecode != null) {
                        String path = fileRecode.getPath();
                        voiceLen = mPlayVoice.getDuration(path);
                    }
                    if (voiceLen > 0) {
                        hideRecordDialog();
                        if (mFromFlag == 0) {
                            sendMessage(voiceLen, 1);
                        } else if (mFromFlag == 1 || mFromFlag == 2) {
                            sendMessage(voiceLen, 4);
                        }
                    } else {
                        recordShort();
                    }
                }
            } else if (action == 2) {
                // At the time limit the recording is kept and sent with its duration, and the
                // panel is replaced by the "too long" status, which closes itself after 1500 ms.
                mLlRecordParent.setVisibility(INVISIBLE);
                setRecordStatus(2);
                int voiceLen = 0;
                if (fileRecode != null) {
                    String path = fileRecode.getPath();
                    voiceLen = mPlayVoice.getDuration(path);
                }
                if (mFromFlag == 0) {
                    sendMessage(voiceLen, 1);
                } else if (mFromFlag == 1 || mFromFlag == 2) {
                    sendMessage(voiceLen, 4);
                }
            } else if (action == 1) {
                // Swipe cancel: hides the dialog, deletes the file and sends the same discard
                // message as a short recording (4 or 6).
                hideRecordDialog();
                mCheckHomeworkManager.deleteRecord(fileRecode);
                fileRecode = null;
                if (mFromFlag == 0) {
                    sendMessage(0, 4);
                } else if (mFromFlag == 1 || mFromFlag == 2) {
                    sendMessage(0, 6);
                }
            }
            // Cleared last, after the outcome messages are sent.
            isRecording = false;
        }
    }

    /**
     * Shows the "too short" status in place of the panel, deletes the file and sends the discard
     * message; the status closes the dialog after 1500 ms.
     */
    private void recordShort() {
        mLlRecordParent.setVisibility(INVISIBLE);
        setRecordStatus(1);
        mCheckHomeworkManager.deleteRecord(fileRecode);
        fileRecode = null;

        if (mFromFlag == 0) {
            sendMessage(0, 4);
        } else if (mFromFlag == 1 || mFromFlag == 2) {
            sendMessage(0, 6);
        }
    }

    /**
     * Recorder failures are not handled in the callback itself; the cleanup and toast are posted
     * to the GlobalHandler handler.
     */
    private MP3Recorder.MyExceptionListener exceptionListener = new MP3Recorder.MyExceptionListener() {
        @Override
        public void onException() {
            GlobalHandler.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    recordException();
                    CommonUtils.showToast(R.string.kk_record_error);
                }
            });
        }
    };

    /**
     * Performs the same stop steps as up() but always deletes the file, sends the discard message
     * and closes the status box without the short or long message.
     */
    public void recordException() {
        if (isRecording) {
            Logger.d("recordException");
            mIvRecord.setImageResource(R.drawable.kk_homework_record);
            setDefaultHint();
            mAnimDrawable.stop();
            cancelRecordTimer();
            setViewCountDownWidth(0);
            mCheckHomeworkManager.stopRecord();
            mCheckHomeworkManager.deleteRecord(fileRecode);
            fileRecode = null;

            if (mFromFlag == 0) {
                sendMessage(0, 4);
            } else if (mFromFlag == 1 || mFromFlag == 2) {
                sendMessage(0, 6);
            }
            closeRecordStatus();
            // Resets isAnim so that a later hide request is not blocked.
            isAnim = false;
            isRecording = false;
        }
    }

    /**
     * Status 0 shows the running animation, while 1 (too short) and 2 (too long) show an error
     * text and start the 1500 ms auto-close; other values only make the box visible.
     */
    private void setRecordStatus(int status) {
        mRlRecordStatus.setVisibility(VISIBLE);
        if (status == 0) {//正在录音
            mLlRecordAnim.setVisibility(VISIBLE);
            mLlRecordError.setVisibility(INVISIBLE);
            mAnimDrawable.start();
        } else if (status == 1) {//录音太短
            mAnimDrawable.stop();
            mLlRecordAnim.setVisibility(INVISIBLE);
            mLlRecordError.setVisibility(VISIBLE);
            mTvRecordError.setText(R.string.kk_hint_voice_len_short);
            startClosePopTimer();
        } else if (status == 2) {//录音太长
            mAnimDrawable.stop();
            mLlRecordAnim.setVisibility(INVISIBLE);
            mLlRecordError.setVisibility(VISIBLE);
            mTvRecordError.setText(R.string.kk_hint_voice_len_long);
            startClosePopTimer();
        }
    }

    private void closeRecordStatus() {
        mRlRecordStatus.setVisibility(INVISIBLE);
        if (mAnimDrawable.isRunning()) {
            mAnimDrawable.stop();
        }
        stopClosePopTimer();
    }

    /**
     * Maps ticks left to bar width: mTime or more shows a full-width bar, zero or less hides it,
     * and 300 ticks on a 1080-pixel screen gives 540 pixels.
     */
    private void setViewCountDownWidth(int sm) {
        if (sm >= mTime) {
            mParamsCountDown.width = mScreenWidth;
            mViewCountDown.setVisibility(VISIBLE);
        } else if (sm <= 0) {
            mViewCountDown.setVisibility(INVISIBLE);
        } else {
            mParamsCountDown.width = (int) (mSmWidth * sm);
            mViewCountDown.requestLayout();
        }
    }

    //开启计时器
    public void startRecordTimer() {
        // Cancels any earlier timer first so that only one countdown drives the bar and the time
        // limit.
        cancelRecordTimer();
        // Runs for 60,000 ms with a tick every 100 ms, giving the 600 ticks that mTime and
        // mSmWidth assume.
        myCountDownTimer = new MyCountDownTimer(60 * 1000, 100);
        myCountDownTimer.start();
    }

    //取消计时器
    public void cancelRecordTimer() {
        if (myCountDownTimer != null) {
            myCountDownTimer.cancel();
            myCountDownTimer = null;
        }
    }

    //60秒钟倒计时
    class MyCountDownTimer extends CountDownTimer {
        /**
         * @param millisInFuture    表示以毫秒为单位 倒计时的总数
         *                          <p>
         *                          例如 millisInFuture=1000 表示1秒
         * @param countDownInterval 表示 间隔 多少毫秒 调用一次 onTick
         *                          <p>
         *                          例如: countDownInterval =1000 ; 表示每秒 调用一次 onTick()
         */
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            setViewCountDownWidth(0);
            // up(2) stops the recording as "too long" only if it is still running; otherwise only
            // the bar is cleared.
            up(2);
            cancelRecordTimer();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Converts the remaining milliseconds to 100 ms ticks, for example 45,000 ms becomes
            // 450.
            setViewCountDownWidth((int) (millisUntilFinished / 100));
        }
    }

    private void startClosePopTimer() {
        // The same Runnable instance is used here and in stopClosePopTimer, so removeCallbacks can
        // find and drop the pending close.
        GlobalHandler.getInstance().getHandler().postDelayed(closePopRunnable, 1500);
    }

    private Runnable closePopRunnable = new Runnable() {
        @Override
        public void run() {
            hideRecordDialog();
        }
    };

    private void stopClosePopTimer() {
        GlobalHandler.getInstance().getHandler().removeCallbacks(closePopRunnable);
    }

    /**
     * Each message goes only to the handler that matches mFromFlag and is not null; only the
     * finished code (1 for flag 0, 4 for flags 1 and 2) carries the duration in arg1 and the file
     * path in obj.
     */
    private void sendMessage(int voiceLen, int what) {
        if (AddVoiceFragment.mHandler != null && mFromFlag == 0) {
            Message msg = new Message();
            msg.what = what;

            if (what == 1) {//录音结束
                msg.arg1 = voiceLen;
                msg.obj = fileRecode.getPath();
            }

            AddVoiceFragment.mHandler.sendMessage(msg);
        }

        if (CheckHomeworkFragment.mHandler != null && mFromFlag == 1) {
            Message msg = new Message();
            msg.what = what;

            if (what == 4) {//录音结束
                msg.arg1 = voiceLen;
                msg.obj = fileRecode.getPath();
            }

            CheckHomeworkFragment.mHandler.sendMessage(msg);
        }

        if (FuheHomeworkFragment.mHandler != null && mFromFlag == 2) {
            Message msg = new Message();
            msg.what = what;

            if (what == 4) {//录音结束
                msg.arg1 = voiceLen;
                msg.obj = fileRecode.getPath();
            }

            FuheHomeworkFragment.mHandler.sendMessage(msg);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Leaving the window stops both timers and releases the recorder without sending any
        // outcome message.
        cancelRecordTimer();
        stopClosePopTimer();
        isRecording = false;
        mCheckHomeworkManager.releaseRecord();
    }
}
