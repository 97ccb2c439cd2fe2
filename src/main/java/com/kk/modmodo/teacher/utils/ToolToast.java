/*
 * Shows short or long toast messages in a custom rounded, centered box, reusing one static Toast
 * for every message. Each build call replaces that toast's duration and content view with a new
 * TextView inside a LinearLayout, so a toast already on screen switches to the latest text rather
 * than stacking a second one. The overloads fill in defaults one step at a time down to the
 * six-argument builder. showMyToast can keep a built toast visible for a chosen number of
 * milliseconds.
 */
package com.kk.modmodo.teacher.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kk.modmodo.teacher.activity.MyApplication;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 显示Toast的工具类。
 *
 */
public class ToolToast {
    private static Handler mHandler = new Handler();
    /** 全局Toast。 */
    private static Toast mToast;

    // 显示一个长时间的Toast
    public static void showLong(final Context context, final String msg) {
        buildToast(context, msg, Toast.LENGTH_LONG).show();
    }

    public static void showLong(final String msg) {
        // Uses the application context, so it can be called without an Activity at hand.
        buildToast(MyApplication.getInstance(), msg, Toast.LENGTH_LONG).show();
    }

    // 显示一个短时间的Toast
    public static void showShort(final Context context, final String msg) {
        buildToast(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showShort(final String msg) {
        buildToast(MyApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 构建Toast。
     *
     * @param context  Context
     * @param msg      显示消息
     * @param duration 显示时间
     * @return Toast对象
     */
    private static Toast buildToast(final Context context, final String msg, int duration) {
        // Defaults for showShort and showLong: the background string "#bb000000", 15 sp text and,
        // through the chained overloads, a 10 px corner radius.
        return buildToast(context, msg, duration, "#bb000000", 15);
    }

    public static Toast buildToast(final Context context, final String msg, int duration, String bgColor) {
        // This overload uses 16 sp text, one size larger than the 15 sp used by showShort and
        // showLong.
        return buildToast(context, msg, duration, bgColor, 16);
    }

    public static Toast buildToast(final Context context, final String msg, int duration, String bgColor, final int textSp) {
        return buildToast(context, msg, duration, bgColor, textSp, 10);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static Toast buildToast(final Context context, final String msg, int duration, String bgColor, final int textSp, final int cornerRadius) {
        if (mToast == null) {
            // The Toast is created only once, with the first context; each call sets its own
            // duration.
            mToast = Toast.makeText(context, "", duration);
            mToast.setGravity(Gravity.CENTER, 0, 0);// 放在屏幕中央
        }
        // Duration is set on every call because the toast object is reused.
        mToast.setDuration(duration);

        TextView tv = new TextView(context);
        // Converts 10 dp to pixels for equal padding on all four sides of the text.
        int dpPadding = CommonUtils.dp2px(10);
        tv.setPadding(dpPadding, dpPadding, dpPadding, dpPadding);
        tv.setGravity(Gravity.CENTER);
        tv.setText(msg);// 修改Toast文本内容
        tv.setTextColor(Color.WHITE); // 文本颜色
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSp);// 文本大小

        LinearLayout mLayout = new LinearLayout(context);

        GradientDrawable OvalShape = new GradientDrawable();
        OvalShape.setColor(Color.parseColor(bgColor));// 填充色值
        // The corner radius is in pixels, not dp, unlike the padding above.
        OvalShape.setCornerRadius(cornerRadius);// 四个角的半径
        OvalShape.setStroke(1, Color.parseColor(bgColor));// 设置背景边框
        // An alpha of 180 out of 255 fades the whole shape further, on top of any alpha in the
        // color string.
        OvalShape.setAlpha(180);
        // setBackground exists only from API 16, so on older devices the text shows without the
        // rounded background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mLayout.setBackground(OvalShape);
        }
        mLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        mLayout.setLayoutParams(params);
        mLayout.setGravity(Gravity.CENTER);
        mLayout.addView(tv);

        // Swapping the view here is what lets a toast already on screen change its text.
        mToast.setView(mLayout);

        return mToast;

    }

    /**
     * Holds a toast on screen past LENGTH_LONG. The first timer calls show at once and then every
     * 1 ms; the second timer fires once after cnt ms and cancels the toast and both timers. For
     * example, cnt = 5000 keeps the toast showing for about 5 seconds. A negative cnt makes
     * Timer.schedule throw IllegalArgumentException after the repeating timer has already started.
     */
    public static void showMyToast(final Toast toast, final int cnt) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                // Gravity is set again on each tick, so toasts built elsewhere are also centered.
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }, 0, 1);
        final Timer cancelTimer = new Timer();
        cancelTimer.schedule(new TimerTask() {
            public void run() {
                toast.cancel();
                timer.cancel();
                cancelTimer.cancel();
            }
        }, cnt);
    }
}
