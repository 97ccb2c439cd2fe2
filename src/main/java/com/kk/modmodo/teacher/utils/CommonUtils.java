/*
 * Static helpers shared across screens: prompts and a loading dialog, resource lookups, size
 * conversion, text spans, date and number formatting, network and storage checks, permissions,
 * keyboard handling and album listing. Helpers without a Context parameter read resources and
 * services from the application instance through getContext, so they work outside any Activity.
 * The only shared state is the loading dialog field. showLoading closes the previous dialog before
 * creating a new one, and closeLoading clears the field, so at most one dialog is tracked.
 * Permission checks return true when access is already granted; otherwise they start a request and
 * return false, so the caller retries after the user answers.
 */
package com.kk.modmodo.teacher.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.activity.BaseActivity;
import com.kk.modmodo.teacher.activity.MyApplication;
import com.kk.modmodo.teacher.dialog.MyLoadingDialog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import linj.FileOperateUtil;

/**
 * 公共的静态方法。资源都从Application取。
 */
public class CommonUtils {

    /** 没有教材信息时显示的教材 */
    private static final String DEFAULT_TEXTBOOK = "人教版";

    /**
     * Request codes handed to requestPermissions; an Activity's onRequestPermissionsResult can use
     * them to tell which permission was asked for.
     */
    private static final int REQUEST_CODE_CAMERA = 201;
    private static final int REQUEST_CODE_STORAGE = 202;
    private static final int REQUEST_CODE_RECORD_AUDIO = 203;
    private static final int REQUEST_CODE_CALL_PHONE = 204;

    /** 全局唯一的加载框 */
    private static MyLoadingDialog mLoadingDialog;

    /**
     * The application context lives as long as the process and cannot host a window, which is why
     * the dialog and keyboard helpers take an Activity instead.
     */
    private static Context getContext() {
        return MyApplication.getInstance();
    }

    // ===================================================================================
    // 提示、加载框、动画
    // ===================================================================================

    public static void showToast(int resId) {
        // A resource that resolves to an empty string shows nothing, because the String overload
        // skips empty text.
        showToast(getString(resId));
    }

    public static void showToast(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            ToolToast.showShort(msg);
        }
    }

    public static void showLoading(Activity activity) {
        showLoading(activity, 0);
    }

    /**
     * 显示加载框, 已有的先关闭。theme为0时用默认样式。
     */
    public static void showLoading(Activity activity, int theme) {
        // Closing first keeps the static field on the only dialog that can still be open;
        // otherwise an older dialog would stay on screen with nothing left to dismiss it.
        closeLoading();
        // A finishing Activity can no longer show a window, so no dialog is made and the field
        // stays null after the close above.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        try {
            mLoadingDialog = theme == 0 ? new MyLoadingDialog(activity) : new MyLoadingDialog(activity, theme);
            mLoadingDialog.show();
        } catch (Exception e) {
            Logger.e("CommonUtils showLoading:" + e.getMessage());
            mLoadingDialog = null;
        }
    }

    /**
     * 关闭加载框, 没有显示时什么都不做。
     */
    public static void closeLoading() {
        if (mLoadingDialog != null) {
            try {
                if (mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }
            } catch (Exception e) {
                Logger.e("CommonUtils closeLoading:" + e.getMessage());
            }
            // Cleared even when dismiss threw, so the next showLoading or closeLoading starts from
            // an empty field.
            mLoadingDialog = null;
        }
    }

    /**
     * 标题栏右侧按钮的文字颜色: 按下时变浅, 不可用时为灰色。
     */
    public static void setRightBtTextColor(TextView tv) {
        // ColorStateList uses the first row whose states match, so the order matters. A disabled
        // button stays grey even while pressed, and the empty row at the end catches every other
        // state.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_pressed},
                new int[]{}
        };
        int[] colors = new int[]{
                getColor(R.color.kk_main_tab_default),
                getColor(R.color.kk_main_tab_checked_opacity),
                getColor(R.color.kk_main_tab_checked)
        };
        tv.setTextColor(new ColorStateList(states, colors));
    }

    public static void startAnimation(Context context, View view, int animRes) {
        startAnimation(context, view, animRes, null);
    }

    public static void startAnimation(Context context, View view, int animRes, Animation.AnimationListener listener) {
        Animation animation = AnimationUtils.loadAnimation(context, animRes);
        if (listener != null) {
            animation.setAnimationListener(listener);
        }
        view.startAnimation(animation);
    }

    // ===================================================================================
    // 资源
    // ===================================================================================

    public static String getString(int resId) {
        return getContext().getString(resId);
    }

    public static String[] getStringArray(int resId) {
        return getContext().getResources().getStringArray(resId);
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(getContext(), resId);
    }

    public static Drawable getDrawable(int resId) {
        return ContextCompat.getDrawable(getContext(), resId);
    }

    public static String getVersionName() {
        try {
            Context context = getContext();
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionName may be missing from the manifest; "" is returned then rather than null.
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    // ===================================================================================
    // 尺寸
    // ===================================================================================

    public static int dp2px(float dp) {
        float density = getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel. At density 1.5, 10 dp is 15.0
        // + 0.5, giving 15, and 3 dp is 4.5 + 0.5, giving 5.
        return (int) (dp * density + 0.5f);
    }

    public static int sp2px(float sp) {
        float scaledDensity = getContext().getResources().getDisplayMetrics().scaledDensity;
        // scaledDensity includes the user's font size setting, so the same sp value grows when the
        // system font is enlarged.
        return (int) (sp * scaledDensity + 0.5f);
    }

    public static int getScreenWidth(Activity activity) {
        return getDisplayMetrics(activity).widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        return getDisplayMetrics(activity).heightPixels;
    }

    private static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        // With an Activity, the default display's metrics are read; without one, the application
        // resources' metrics are returned instead.
        if (activity != null) {
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        } else {
            dm = getContext().getResources().getDisplayMetrics();
        }
        return dm;
    }

    /**
     * 测量还没有显示的View的高度。LayoutParams里给了固定宽(高)时按该宽(高)测量, 否则不限制。
     */
    public static int getViewMeasuredHeight(View view) {
        // UNSPECIFIED lets the view report its natural size. MATCH_PARENT and WRAP_CONTENT are
        // negative constants, so only a positive fixed size switches a dimension to EXACTLY.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null) {
            if (lp.width > 0) {
                widthSpec = View.MeasureSpec.makeMeasureSpec(lp.width, View.MeasureSpec.EXACTLY);
            }
            if (lp.height > 0) {
                heightSpec = View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY);
            }
        }
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredHeight();
    }

    // ===================================================================================
    // 文字
    // ===================================================================================

    /**
     * [start, end)的文字设为color。
     */
    public static SpannableString getSpannableString(String s, int start, int end, int color) {
        SpannableString ss = new SpannableString(s);
        // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the span. start and end
        // must lie within s, or setSpan throws.
        ss.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * [start, end)的文字设为color, 大小为原来的relativeSize倍。
     */
    public static SpannableString getSpannableString(String s, int start, int end, float relativeSize, int color) {
        return getSpannableString(s, start, end, relativeSize, color, false);
    }

    /**
     * [start, end)的文字设为color, 大小为原来的relativeSize倍, bold时加粗。
     */
    public static SpannableString getSpannableString(String s, int start, int end, float relativeSize, int color,
                                                     boolean bold) {
        // Builds on the colour overload, then stacks the size span, and the bold span when asked
        // for, over the same range.
        SpannableString ss = getSpannableString(s, start, end, color);
        ss.setSpan(new RelativeSizeSpan(relativeSize), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (bold) {
            ss.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ss;
    }

    // ===================================================================================
    // 日期、数字
    // ===================================================================================

    /**
     * 时间戳 -> "yyyy-MM-dd HH:mm"(列表的刷新时间)。
     */
    public static String formatDate(long millis) {
        // SimpleDateFormat holds mutable state, so a new formatter per call avoids sharing one
        // across threads; the device's default time zone applies.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(millis));
    }

    /**
     * "yyyy-MM-dd"(后面可以带时间) -> "M月d日"。无法解析时原样返回。
     */
    public static String formatDate(String date) {
        if (TextUtils.isEmpty(date)) {
            return "";
        }
        try {
            // parse reads only the leading yyyy-MM-dd and ignores what follows, so a trailing time
            // does not cause a failure. The output has no leading zeros on month or day.
            Date d = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(date.trim());
            return new SimpleDateFormat("M月d日", Locale.getDefault()).format(d);
        } catch (ParseException e) {
            return date;
        }
    }

    /**
     * 保留digits位小数(四舍五入), 如formatNumber(123.4, 2) = "123.40"。
     */
    public static String formatNumber(double number, int digits) {
        // Going through Double.toString avoids binary noise. new BigDecimal(2.675) is slightly
        // below 2.675 and would round to 2.67, while the string "2.675" rounds HALF_UP to 2.68.
        return new BigDecimal(Double.toString(number)).setScale(digits, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * 转为int, 无法转换时返回-1, 不抛异常。
     */
    public static int parseInt(Object value) {
        if (value == null) {
            return -1;
        }
        if (value instanceof Number) {
            // Numbers are truncated toward zero: 3.9 becomes 3 and -2.5 becomes -2.
            return ((Number) value).intValue();
        }
        try {
            // The text is trimmed first, so " 42 " gives 42, while "4.5", "" or letters give -1.
            return Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * 学生的教材名称: txBooks(JSON数组, 元素为{"textbook":{"name":...}})中第一个的名称,
     * 没有时用textbook, 都没有时为人教版。
     */
    public static String getTextbook(String txBooks, String textbook) {
        if (!TextUtils.isEmpty(txBooks)) {
            try {
                // Elements that are not objects, have no textbook object, or have an empty name
                // are skipped, so the first usable name wins. Malformed JSON is logged and falls
                // through to the textbook argument.
                JSONArray ja = new JSONArray(txBooks);
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject jo = ja.optJSONObject(i);
                    JSONObject joTextbook = jo == null ? null : jo.optJSONObject("textbook");
                    String name = joTextbook == null ? "" : joTextbook.optString("name");
                    if (!TextUtils.isEmpty(name)) {
                        return name;
                    }
                }
            } catch (Exception e) {
                Logger.e("CommonUtils getTextbook:" + e.getMessage());
            }
        }
        if (!TextUtils.isEmpty(textbook)) {
            return textbook;
        }
        return DEFAULT_TEXTBOOK;
    }

    /**
     * 密码只能由英文字母、数字和下划线组成。
     */
    public static boolean checkPwd(String pwd) {
        // matches tests the whole string, and + needs at least one character, so an empty password
        // fails just like null.
        return pwd != null && pwd.matches("^[A-Za-z0-9_]+$");
    }

    // ===================================================================================
    // 系统
    // ===================================================================================

    public static boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        // Only a network that is connected counts, not one that is still connecting.
        return info != null && info.isConnected();
    }

    /**
     * 1: wifi, 2: 2G, 3: 3G, 4: 4G, 0: 无网络或未知。
     */
    public static int getNetWorkStatus() {
        NetworkInfo info = getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            // Mobile subtypes are grouped by generation. Any subtype not listed here also gives 0,
            // the same value as no network.
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return 2;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return 3;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return 4;
                default:
                    return 0;
            }
        }
        return 0;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * SD卡是否可用。
     */
    public static boolean isSDCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * SD卡的剩余空间(MB)。
     */
    public static long getSDFreeSize() {
        try {
            StatFs sf = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // Dividing by 1024 twice with integers floors to whole megabytes, so 1.9 MB free
            // reports 1. Any failure reports 0.
            return sf.getAvailableBytes() / 1024 / 1024;
        } catch (Exception e) {
            Logger.e("CommonUtils getSDFreeSize:" + e.getMessage());
            return 0;
        }
    }

    public static boolean checkCameraPermission(Activity activity) {
        return checkPermission(activity, android.Manifest.permission.CAMERA, REQUEST_CODE_CAMERA);
    }

    /**
     * Android 13起读写SD卡的权限不再授予, 此时不再申请。
     */
    public static boolean checkExternalStoragePermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= 33) {
            return true;
        }
        return checkPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_CODE_STORAGE);
    }

    public static boolean checkRecordAudioPermission(Activity activity) {
        return checkPermission(activity, android.Manifest.permission.RECORD_AUDIO, REQUEST_CODE_RECORD_AUDIO);
    }

    public static boolean checkCallPhonePermission(Activity activity) {
        return checkPermission(activity, android.Manifest.permission.CALL_PHONE, REQUEST_CODE_CALL_PHONE);
    }

    /**
     * 已有权限时返回true; 否则向用户申请并返回false(用户同意后需要再操作一次)。
     */
    private static boolean checkPermission(Activity activity, String permission, int requestCode) {
        if (activity == null) {
            return false;
        }
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The user's answer arrives later, through the Activity's onRequestPermissionsResult with
        // requestCode; this method does not wait for it.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }

    public static void makePhoneCall(Activity activity, String phone) {
        try {
            // ACTION_CALL dials at once and needs CALL_PHONE. If the permission is missing or no
            // app handles the intent, the exception is only logged and nothing happens.
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
            activity.startActivity(intent);
        } catch (Exception e) {
            Logger.e("CommonUtils makePhoneCall:" + e.getMessage());
        }
    }

    /**
     * 焦点在输入框上, 且点在输入框之外时返回true。
     */
    public static boolean isShouldHideKeyboard(View v, MotionEvent event) {
        if (v instanceof EditText) {
            int[] location = {0, 0};
            v.getLocationInWindow(location);
            int left = location[0];
            int top = location[1];
            int right = left + v.getWidth();
            int bottom = top + v.getHeight();
            // The edges are exclusive, so a touch exactly on the border counts as outside and
            // returns true.
            return !(event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }

    public static void hideSoftInput(Activity activity, View view) {
        if (activity == null) {
            return;
        }
        if (view == null) {
            // Without a given view, the focused view supplies the window token; if nothing has
            // focus there is no window to hide the keyboard from.
            view = activity.getCurrentFocus();
        }
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * 弹出软键盘(给当前获得焦点的输入框, 包括对话框里的)。
     */
    @SuppressWarnings("deprecation")
    public static void showSoftInput(Activity activity) {
        if (activity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    /**
     * 最上面的Activity, 没有时为null。
     */
    public static FragmentActivity getTopActivity() {
        // The top screen is taken to be the list's last element; the list is read directly, not
        // copied.
        List<BaseActivity> list = BaseActivity.mListActivitys;
        if (list.isEmpty()) {
            return null;
        }
        return list.get(list.size() - 1);
    }

    // ===================================================================================
    // 相册
    // ===================================================================================

    /**
     * 拍作业的相册里的图片路径。type 1: 图片, 2: 缩略图(与图片同名)。按拍摄先后排列(文件名是拍摄时间),
     * 最新的在最后; 两种type的同一下标是同一张照片。不会返回null。
     */
    public static List<String> loadAlbum(String rootFolder, int type, Context context) {
        List<String> paths = new ArrayList<String>();
        // Only .jpg files are listed, from the folder that FileOperateUtil resolves for this
        // context, type and rootFolder; null and empty results both give the empty list.
        List<File> files = FileOperateUtil.listFiles(FileOperateUtil.getFolderPath(context, type, rootFolder), ".jpg");
        if (files == null || files.isEmpty()) {
            return paths;
        }
        // Sorting works on this method's own copy rather than on the list that listFiles returned.
        List<File> sorted = new ArrayList<File>(files);
        FileOperateUtil.sortList(sorted, true);
        for (File file : sorted) {
            paths.add(file.getAbsolutePath());
        }
        return paths;
    }
}
