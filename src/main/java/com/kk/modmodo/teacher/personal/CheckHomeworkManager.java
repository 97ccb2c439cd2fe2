/*
 * Holds, as one shared instance, the teacher's homework-tutoring state and the helpers around it.
 * It keeps the cached lists for each screen, each with a flag saying whether it is loaded, plus
 * the headline counts and the homework currently assigned to the teacher. A repeating Timer posts
 * to the global handler, which fetches the headline counts over HTTP, stores them and pings
 * MainFragment through its static handler. Other fragments are told about changes the same way.
 * getWorkingOnOrder and getItemByJson can both fill mCurrHomeworkItem and then call
 * showCheckDialog, whose button opens the check screen or the highlight screen depending on
 * isHintToHighlight. The class also handles voice recording, file cleanup and thumbnail loading,
 * and it does no synchronization.
 */
package com.kk.modmodo.teacher.personal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.activity.MyApplication;
import com.kk.modmodo.teacher.bean.ExcellentHomeworkItem;
import com.kk.modmodo.teacher.bean.HomeworkItem;
import com.kk.modmodo.teacher.bean.PageItem;
import com.kk.modmodo.teacher.bean.ReportItem;
import com.kk.modmodo.teacher.dialog.BaseDialog;
import com.kk.modmodo.teacher.dialog.HomeworkHintDialog;
import com.kk.modmodo.teacher.dialog.MyAlertDialog;
import com.kk.modmodo.teacher.fragment.CheckHomeworkFragment;
import com.kk.modmodo.teacher.fragment.FinishHomeworkFragment;
import com.kk.modmodo.teacher.fragment.MainFragment;
import com.kk.modmodo.teacher.fragment.ReportFragment;
import com.kk.modmodo.teacher.fragment.ShowToHighlightFragment;
import com.kk.modmodo.teacher.fragment.SingleHomeworkFragment;
import com.kk.modmodo.teacher.personal.http.RequestParams;
import com.kk.modmodo.teacher.personal.voice.MP3Recorder;
import com.kk.modmodo.teacher.utils.ActivityControl;
import com.kk.modmodo.teacher.utils.BitmapUtils;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.Constants;
import com.kk.modmodo.teacher.utils.GlobalHandler;
import com.kk.modmodo.teacher.utils.HttpControl;
import com.kk.modmodo.teacher.utils.Logger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 作业课件管理类
 */
public class CheckHomeworkManager {

    /**
     * Created eagerly when the class loads, so the private constructor's bitmap decoding and dp
     * conversions run at that moment.
     */
    private static final CheckHomeworkManager mPersonalManager = new CheckHomeworkManager();

    public static CheckHomeworkManager getInstance() {
        return mPersonalManager;
    }

    /**
     * Null while stopped; startMainTimer always cancels the old timer before it creates a new one.
     */
    private Timer mainTimer;

    // ===================================================================================
    // 作业课件讲解数据
    // ===================================================================================
    private ArrayList<HomeworkItem> mListUnFinished = new ArrayList<>();
    private ArrayList<HomeworkItem> mListFinished = new ArrayList<>();
    private ArrayList<HomeworkItem> mListFuhe = new ArrayList<>();
    private ArrayList<HomeworkItem> mListPublic = new ArrayList<>();
    private ArrayList<ExcellentHomeworkItem> mListExcellentHomework = new ArrayList<>();
    private ArrayList<ReportItem> mListReport = new ArrayList<>();
    /**
     * Each isCache flag pairs with the list of the same name. The clear methods empty the list and
     * reset its flag together, so a screen that sees false knows it must reload.
     */
    private boolean isCacheUnFinished;
    private boolean isCacheFinished;
    private boolean isCacheExcellentHomework;
    private boolean isCacheFuhe;
    private boolean isCachePublic;
    private boolean isCacheReport;

    /**
     * Returns the live list, not a copy, so any change a caller makes is seen by every screen that
     * reads this cache.
     */
    public ArrayList<HomeworkItem> getListUnFinished() {
        return mListUnFinished;
    }

    public ArrayList<HomeworkItem> getListFinished() {
        return mListFinished;
    }

    public ArrayList<ExcellentHomeworkItem> getListExcellentHomework() {
        return mListExcellentHomework;
    }

    public ArrayList<HomeworkItem> getListFuhe() {
        return mListFuhe;
    }

    public ArrayList<HomeworkItem> getListPublic() {
        return mListPublic;
    }

    public boolean isCacheUnFinished() {
        return isCacheUnFinished;
    }

    public void setCacheUnFinished(boolean cacheUnFinished) {
        isCacheUnFinished = cacheUnFinished;
    }

    public boolean isCacheFinished() {
        return isCacheFinished;
    }

    public void setCacheFinished(boolean cacheFinished) {
        isCacheFinished = cacheFinished;
    }

    public boolean isCacheFuhe() {
        return isCacheFuhe;
    }

    public void setCacheFuhe(boolean cacheFuhe) {
        isCacheFuhe = cacheFuhe;
    }

    public boolean isCachePublic() {
        return isCachePublic;
    }

    public void setCachePublic(boolean cachePublic) {
        isCachePublic = cachePublic;
    }

    public boolean isCacheExcellentHomework() {
        return isCacheExcellentHomework;
    }

    public void setCacheExcellentHomework(boolean cacheExcellentHomework) {
        isCacheExcellentHomework = cacheExcellentHomework;
    }

    public ArrayList<ReportItem> getListReport() {
        return mListReport;
    }

    public boolean isCacheReport() {
        return isCacheReport;
    }

    public void setCacheReport(boolean cacheReport) {
        isCacheReport = cacheReport;
    }

    // 清除缓存数据
    public void clearData() {
        // Besides the lists, this also drops the current assigned homework and its two flags, so
        // the next getWorkingOnOrder call queries the server again. mListPages, the headline
        // counts and the timer are left as they are.
        mListUnFinished.clear();
        mListFinished.clear();
        isCacheUnFinished = false;
        isCacheFinished = false;

        mListReport.clear();
        isCacheReport = false;

        mListFuhe.clear();
        isCacheFuhe = false;

        mListPublic.clear();
        isCachePublic = false;

        mCurrHomeworkItem = null;
        isWorkingOnOrderSucc = false;
        isHintToHighlight = false;

        mListExcellentHomework.clear();
        isCacheExcellentHomework = false;
    }

    // 清除待辅导数据
    public void clearUnFinishData() {
        mListUnFinished.clear();
        isCacheUnFinished = false;
    }

    // 清除报告页面数据
    public void clearReportData() {
        mListReport.clear();
        isCacheReport = false;
    }

    // 清除已辅导页面数据
    public void clearFinishData() {
        mListFinished.clear();
        isCacheFinished = false;
    }

    public void clearExcellentHomeworkData() {
        mListExcellentHomework.clear();
        isCacheExcellentHomework = false;
    }

    // 更新已辅导数据对应课件的重点数
    public void updateFinishedEmphasisNum(int homeworkId, int emphasisNum) {
        // Stops at the first item whose id matches; if no item has that id, nothing changes.
        for (HomeworkItem homeworkItem : mListFinished) {
            if (homeworkItem.getId() == homeworkId) {
                homeworkItem.setEmphasisNum(emphasisNum);
                break;
            }
        }
    }

    /**
     * Sends what=1 with arg1 as the homework id and arg2 as the emphasis count. When the
     * fragment's static handler is null, the update is dropped without notice.
     */
    public void sendMessageToFinishHomework(int homeworkId, int emphasisNum) {
        if (FinishHomeworkFragment.mHandler != null) {
            Message msg = new Message();
            msg.arg1 = homeworkId;
            msg.arg2 = emphasisNum;
            msg.what = 1;
            FinishHomeworkFragment.mHandler.sendMessage(msg);
        }
    }

    /**
     * Sends an empty message with what=2; it is skipped when the handler is null.
     */
    public void sendMessageToReport() {
        if (ReportFragment.mHandler != null) {
            ReportFragment.mHandler.sendEmptyMessage(2);
        }
    }

    /**
     * Uses the same what=2 empty-message form as sendMessageToReport, sent to the single-homework
     * screen.
     */
    public void sendMessageToSingleHomework() {
        if (SingleHomeworkFragment.mHandler != null) {
            SingleHomeworkFragment.mHandler.sendEmptyMessage(2);
        }
    }

    /**
     * Same message layout as sendMessageToFinishHomework (what=1, arg1 id, arg2 emphasis count),
     * sent to the single-homework screen.
     */
    public void sendMessageToSingleHomework(int homeworkId, int emphasisNum) {
        if (SingleHomeworkFragment.mHandler != null) {
            Message msg = new Message();
            msg.arg1 = homeworkId;
            msg.arg2 = emphasisNum;
            msg.what = 1;
            SingleHomeworkFragment.mHandler.sendMessage(msg);
        }
    }

    // ===================================================================================
    // listPages
    // ===================================================================================
    private List<PageItem> mListPages;

    /**
     * Empties the previously stored list object before swapping in the new one, so a reference got
     * earlier from getListPages will now be empty.
     */
    public void setListPages(List<PageItem> listPages) {
        clearListPages();
        mListPages = listPages;
    }

    public List<PageItem> getListPages() {
        return mListPages;
    }

    public void clearListPages() {
        if (mListPages != null) {
            mListPages.clear();
        }
    }

    // ===================================================================================
    // 主页面头部数据
    // ===================================================================================
    private int mFuheCount;
    private int mUnfinishedCount;
    private int mPublicCount;
    private boolean isGetHeadlineDataSucc;

    // 获取待复核作业数量
    public int getFuheNum(List<HomeworkItem> tempList) {
        // Counts entries whose type is not 1. Type 1 rows act as date headers (see
        // removeUnFinishedById). Example: [header, item, item, header, item] gives 3. Returns 0
        // for a null or empty list.
        int count = 0;
        if (tempList != null && tempList.size() != 0) {
            for (HomeworkItem item : tempList) {
                if (item.getType() != 1) {
                    count++;
                }
            }
        }
        return count;
    }

    // 获取公海数量
    public int getPublicNum(List<HomeworkItem> tempList) {
        // Uses exactly the same counting rule as getFuheNum: every non-header row counts.
        int count = 0;
        if (tempList != null && tempList.size() != 0) {
            for (HomeworkItem item : tempList) {
                if (item.getType() != 1) {
                    count++;
                }
            }
        }
        return count;
    }

    public int getFuheCount() {
        return mFuheCount;
    }

    public boolean isGetHeadlineDataSucc() {
        return isGetHeadlineDataSucc;
    }

    public int getUnfinishedCount() {
        return mUnfinishedCount;
    }

    public void setFuheCount(int fuheCount) {
        this.mFuheCount = fuheCount;
    }

    public void setUnfinishedCount(int unfinishedCount) {
        this.mUnfinishedCount = unfinishedCount;
    }

    public int getPublicCount() {
        return mPublicCount;
    }

    public void setPublicCount(int publicCount) {
        this.mPublicCount = publicCount;
    }

    // ===================================================================================
    // 作业批复分配
    // ===================================================================================
    private boolean isHintToHighlight;// 作业批复分配后 是否还需要讲题

    /**
     * The homework currently assigned to this teacher; null means none is known. getWorkingOnOrder
     * and getItemByJson fill it only while it is null.
     */
    private HomeworkItem mCurrHomeworkItem;
    /**
     * Becomes true after a successful workingOn response, and later getWorkingOnOrder calls then
     * skip the request. Only clearData resets it.
     */
    private boolean isWorkingOnOrderSucc;

    public HomeworkItem getCurrHomeworkItem() {
        return mCurrHomeworkItem;
    }

    /**
     * Replacing the item always resets the highlight flag, so a caller that needs highlight mode
     * must call setHintToHighlight after this.
     */
    public void setCurrHomeworkItem(HomeworkItem currHomeworkItem) {
        this.mCurrHomeworkItem = currHomeworkItem;
        isHintToHighlight = false;// clear
    }

    /**
     * isShowingCheck gates showCheckDialog. It is written here and reset to false when showing the
     * dialog throws.
     */
    public void setShowingCheck(boolean showingCheck) {
        isShowingCheck = showingCheck;
    }

    public void setHintToHighlight(boolean hintToHighlight) {
        isHintToHighlight = hintToHighlight;
    }

    public boolean isHintToHighlight() {
        return isHintToHighlight;
    }


    // ===================================================================================
    // 作业批复分配接口
    // ===================================================================================

    // 获取待复核、待辅导和公海数量
    private void getHeadlineData() {
        // Needs the logged-in user's info; the teacher id goes into the request path.
        int tid = PersonalManager.getInstance().getUserInfo().getId();
        String url = String.format("https://server.example/kkServer20/homework/teacher/%s/headline", tid);
        HttpControl.getInstance().requestJson(url, new HttpControl.JsonResponseListener() {
            @Override
            public void onResult(int statusCode, JSONObject jsonObject) {
                // A null body, or an errorCode other than 0 (a missing code reads as -1), leaves
                // the old counts and the success flag untouched.
                if (jsonObject != null) {
                    int errorCode = jsonObject.optInt("errorCode", -1);
                    if (errorCode == 0) {
                        isGetHeadlineDataSucc = true;
                        JSONObject contentJo = jsonObject.optJSONObject("content");
                        // The server's poolSize field becomes the public-pool count. MainFragment
                        // is notified only after all three counts are stored.
                        mFuheCount = contentJo.optInt("fuheCount");
                        mUnfinishedCount = contentJo.optInt("unfinishedCount");
                        mPublicCount = contentJo.optInt("poolSize");
                        sendMessageToMainFragment();
                    }
                }
            }
        });
    }

    /**
     * Sends an empty message with what=1 to the main screen, or nothing when its handler is null.
     */
    public void sendMessageToMainFragment() {
        if (MainFragment.mHandler != null) {
            MainFragment.mHandler.sendEmptyMessage(1);
        }
    }

    private boolean isShowingCheck;

    public void startMainTimer() {
        // Stopping first keeps a single timer alive. The zero delay makes the first fetch
        // immediate, and later fetches run every 600000 ms, which is ten minutes.
        stopMainTimer();
        mainTimer = new Timer();
        mainTimer.schedule(new TimerTask() {
            public void run() {
                runOnUiThread();
            }
        }, 0, 600000);// 每隔十分钟走一次
    }

    /**
     * Also zeroes the counts and clears the success flag. Because startMainTimer calls this, a
     * restart shows zero counts until the first response arrives.
     */
    public void stopMainTimer() {
        if (mainTimer != null) {
            mainTimer.cancel();
            mainTimer = null;
        }

        // 定时器退出后清空所有数据
        isGetHeadlineDataSucc = false;
        mFuheCount = 0;
        mUnfinishedCount = 0;
        mPublicCount = 0;
    }

    /**
     * Runs on the Timer's background thread and hands the work to the global handler's thread.
     * When no network is available, that tick does nothing and the next tick tries again.
     */
    private void runOnUiThread() {
        GlobalHandler.getInstance().getHandler().post(new Runnable() {
            public void run() {
                if (CommonUtils.isNetworkAvailable()) {
                    getHeadlineData();
                }
            }
        });
    }

    /**
     * 时间格式化方式
     */
    @SuppressLint("SimpleDateFormat")
    public String formatTime(String dateStr) {
        // Input must match "yyyy-MM-dd HH:mm:ss". A parse failure is logged and returns an empty
        // string.
        String str = "";
        try {
            SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date begin = dfs.parse(dateStr);
            long between = System.currentTimeMillis() - begin.getTime();

            // A time in the future, or exactly now, is shown as one minute ago.
            if (between <= 0) {
                str = "1分钟前";
            } else {
                Integer s = 1000;
                Integer min = s * 60;
                Integer hour = min * 60;
                Integer day = hour * 24;

                // Splits the elapsed ms into days, leftover hours and leftover minutes. Example:
                // 7,500,000 ms gives 0 days, 7,500,000/3,600,000 = 2 hours, and 300,000/60,000 = 5
                // minutes, so the result is "2小时前".
                Long temp = between / day;
                Long hourTemp = (between - temp * day) / hour;
                Long minuteTemp = (between - temp * day - hourTemp * hour) / min;
                // Anything one day old or older yields an empty string. Under one minute, for
                // example 30,000 ms, all parts are 0 and the result falls to "1分钟前".
                if (temp > 0) {
                    str = "";
                } else if (hourTemp > 0) {
                    str = hourTemp + "小时前";
                } else if (minuteTemp > 0) {
                    str = minuteTemp + "分钟前";
                } else {
                    str = "1分钟前";
                }
            }
        } catch (Exception ex) {
            Logger.d("CheckHomeworkManager Exception:" + ex.getLocalizedMessage());
        }
        return str;
    }

    // 检测是否需要进入作业批复分配页面
    public void getWorkingOnOrder() {
        // After one successful response this does nothing until clearData resets the flag.
        if (!isWorkingOnOrderSucc) {
            int tid = PersonalManager.getInstance().getUserInfo().getId();
            String url = String.format("https://server.example/kkServer20/homework/teacher/%s/workingOn", tid);
            HttpControl.getInstance().requestJson(url, new HttpControl.JsonResponseListener() {
                @Override
                public void onResult(int statusCode, JSONObject jsonObject) {
                    if (jsonObject != null) {
                        int errorCode = jsonObject.optInt("errorCode", -1);
                        if (errorCode == 0) {
                            isWorkingOnOrderSucc = true;
                            JSONObject contentJo = jsonObject.optJSONObject("content");
                            // result false means the teacher has no assignment in progress, and
                            // nothing is changed.
                            boolean result = contentJo.optBoolean("result");
                            if (result) {
                                // Status 1 is the check stage and status 2 or higher is the
                                // highlight stage. Any other status value leaves every field
                                // unchanged.
                                int status = contentJo.optInt("status");
                                if (status == 1) {
                                    isHintToHighlight = false;
                                    // An item that is already known is kept. The dialog is shown
                                    // only when the item is newly filled and the matching screen
                                    // is not already on top.
                                    if (mCurrHomeworkItem == null) {
                                        JSONObject curOrderJo = contentJo.optJSONObject("curOrder");
                                        if (curOrderJo != null) {
                                            // Passing false keeps getItemByJson from trying to
                                            // claim the item and open a second dialog itself.
                                            mCurrHomeworkItem = getItemByJson(curOrderJo, null, false);
                                            if (!CheckHomeworkFragment.isTop) {
                                                showCheckDialog(CommonUtils.getTopActivity(), false);
                                            }
                                        }
                                    }
                                } else if (status >= 2) {
                                    isHintToHighlight = true;
                                    if (mCurrHomeworkItem == null) {
                                        JSONObject curOrderJo = contentJo.optJSONObject("curOrder");
                                        if (curOrderJo != null) {
                                            mCurrHomeworkItem = getItemByJson(curOrderJo, null, false);
                                            if (!ShowToHighlightFragment.isTop) {
                                                showCheckDialog(CommonUtils.getTopActivity(), false);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    public void showCheckDialog(final Activity activity, final boolean isCloseActivity) {
        // Needs a current item and isShowingCheck false. The button dismisses the dialog, starts
        // the highlight or check activity with the current item, and can finish the calling
        // activity.
        if (!isShowingCheck && mCurrHomeworkItem != null) {
            try {
                HomeworkHintDialog hhd = new HomeworkHintDialog(activity);
                hhd.setPositiveButtonOnClickListener(new BaseDialog.OnClickListener() {
                    @Override
                    public void onClick(BaseDialog dialog) {
                        dialog.dismiss();
                        if (isHintToHighlight) {
                            ActivityControl.getInstance().startShowToHighlightActivity(activity, mCurrHomeworkItem, true, false);
                        } else {
                            ActivityControl.getInstance().startCheckHomeworkActivity(activity, mCurrHomeworkItem, true);
                        }
                        if (isCloseActivity) {
                            activity.finish();
                        }
                    }
                });
                // Highlight mode uses dialog status 3. Check mode uses status 2 only when the
                // user's ognId is 0; otherwise the method returns without showing anything.
                if (isHintToHighlight) {
                    hhd.setStatus(3);
                } else {
                    if (PersonalManager.getInstance().getUserInfo().getOgnId() == 0) {
                        hhd.setStatus(2);
                    } else {
                        return;
                    }
                }
                hhd.show();
            } catch (Exception ex) {
                // Any exception while building or showing the dialog is logged, and isShowingCheck
                // is set back to false.
                Logger.d("CHeckHomeworkManager showCheckDialog Exception:" + ex.getLocalizedMessage());
                isShowingCheck = false;
            }
        }
    }

    // 通过服务端数据生成客户端作业对象
    public HomeworkItem getItemByJson(JSONObject jsonObj, Activity activity,
                                      boolean isFindWorkingOrder) {
        // Missing numeric fields read as 0 and missing strings as empty, following JSONObject's
        // opt methods.
        HomeworkItem homeworkItem = new HomeworkItem();
        homeworkItem.setPageCount(jsonObj.optInt("pageCount"));// pageCount
        // 日期赋值
        String addTime = jsonObj.optString("addTime");// addTime
        // addTime is split on a space into a date part and a time part. The date becomes both the
        // group key and the date. An 8-character time such as "08:30:15" is cut to "08:30". Any
        // other shape leaves these fields unset.
        if (!TextUtils.isEmpty(addTime)) {
            String[] strArray = addTime.split(" ");
            if (strArray != null && strArray.length == 2) {
                homeworkItem.setGroupInfo(strArray[0]);
                homeworkItem.setDate(strArray[0]);
                if (strArray[1] != null && strArray[1].length() == 8) {
                    homeworkItem.setTime(strArray[1].substring(0, 5));
                }
            }
        }

        homeworkItem.setFirstPage(jsonObj.optString("firstPage"));// firstPage
        homeworkItem.setId(jsonObj.optInt("id"));// id

        homeworkItem.setVoiceUrl(jsonObj.optString("audio"));//audio
        homeworkItem.setVoiceLen(jsonObj.optInt("audioSecs")); //audioSecs
        homeworkItem.setStatus(jsonObj.optInt("status"));//status

        homeworkItem.setRawTime(jsonObj.optString("rawTime"));//rawTime

        // 教辅书籍赋值
        JSONObject jsonChild = jsonObj.optJSONObject("child");
        homeworkItem.setTextbook(CommonUtils.getTextbook(jsonChild.optString("txBooks"), jsonChild.optString("textbook")));

        // 孩子信息赋值
        homeworkItem.setName(jsonChild.optString("lastName") + jsonChild.optString("firstName"));
        homeworkItem.setAvatar(jsonChild.optString("avatar"));
        homeworkItem.setProvince(jsonChild.optString("province"));
        homeworkItem.setCity(jsonChild.optString("city"));
        // The numeric grade is turned into display text by PersonalManager.
        homeworkItem.setGrade(PersonalManager.getInstance().gradeInt2Str(jsonChild.optInt("grade")));

        // 获取分配作业
        if (isFindWorkingOrder) {
            // Only when isFindWorkingOrder is true. The first parsed item with status 1 that
            // arrives while no current item exists becomes current and opens the dialog on the
            // given activity.
            if (mCurrHomeworkItem == null && homeworkItem.getStatus() == 1) {
                mCurrHomeworkItem = homeworkItem;
                CheckHomeworkManager.getInstance().showCheckDialog(activity, false);
            }
        }
        return homeworkItem;
    }

    /**
     * Defaults to claiming an assignment, so list parsing can discover the homework currently
     * assigned.
     */
    public HomeworkItem getItemByJson(JSONObject jsonObj, Activity activity) {
        return getItemByJson(jsonObj, activity, true);
    }

    // 更新待辅导列表中对应作业的状态，找不到时清除待辅导数据
    public boolean updateUnFinishedStatusById(int id) {
        // When the id is found, that row's status is set to 1 and the method returns true. When it
        // is not found, the whole pending cache is cleared so the screen reloads, and the method
        // returns false.
        int index = getUnFinishedIndexById(id);
        if (index >= 0 && index < mListUnFinished.size()) {
            mListUnFinished.get(index).setStatus(1);
            return true;
        } else {
            clearUnFinishData();
            return false;
        }
    }

    // 移除待辅导的作业，id为homeworkId
    public void removeUnFinishedById(int id) {
        int index = getUnFinishedIndexById(id);
        if (index >= 0 && index < mListUnFinished.size()) {
            // 删除unFinish数组中的数据
            HomeworkItem removeItem = mListUnFinished.remove(index);
            String groupInfo = removeItem.getGroupInfo();

            // 删除标题栏
            int groupIndex = -1;
            // The loop walks back to index 0 without breaking, so groupIndex ends on the earliest
            // type-1 header whose name equals the removed row's groupInfo.
            int i = index - 1;
            for (; i >= 0; i--) {
                if (mListUnFinished.get(i).getType() == 1
                        && groupInfo.equals(mListUnFinished.get(i).getName())) {
                    groupIndex = i;
                }
            }
            if (groupIndex != -1) {
                boolean isRemoveGroup = true;
                // Scans forward from the header row. Any remaining row with the same groupInfo
                // keeps the header, and reaching the next header stops the scan. Example: in
                // [H(d1), A(d1), B(d1), H(d2)], removing A keeps H(d1) because B matches. Removing
                // B afterwards hits H(d2) first, so H(d1) is removed.
                for (i = groupIndex + 1; i < mListUnFinished.size(); i++) {
                    HomeworkItem homeworkItem = mListUnFinished.get(i);
                    // 此时list中还有同一日期的课件
                    if (groupInfo.equals(homeworkItem.getGroupInfo())) {
                        isRemoveGroup = false;
                        break;
                    }
                    if (mListUnFinished.get(i).getType() == 1) {
                        break;
                    }
                }
                if (isRemoveGroup) {
                    mListUnFinished.remove(groupIndex);
                }
            }

            // 更新数量并通知主页面
            mUnfinishedCount--;
            sendMessageToMainFragment();

            clearFinishData();
        }
    }

    /**
     * Linear search that returns the first index whose id matches, or -1 when there is no match or
     * the list is empty.
     */
    public int getUnFinishedIndexById(int id) {
        if (mListUnFinished != null && mListUnFinished.size() > 0) {
            for (int i = 0; i < mListUnFinished.size(); i++) {
                if (id == mListUnFinished.get(i).getId()) {
                    return i;
                }
            }
        }
        return -1;
    }

    // 移除公海已经move的作业， id为homeworkId
    public void removePublicById(int id) {
        // Follows the same removal and header-cleanup steps as removeUnFinishedById, but on the
        // public list, and decrements mPublicCount.
        int index = getPublicIndexById(id);
        if (index >= 0 && index < mListPublic.size()) {
            // 删除public数组中的数据
            HomeworkItem removeItem = mListPublic.remove(index);
            String groupInfo = removeItem.getGroupInfo();

            // 删除标题栏
            int groupIndex = -1;
            int i = index - 1;
            for (; i >= 0; i--) {
                if (mListPublic.get(i).getType() == 1
                        && groupInfo.equals(mListPublic.get(i).getName())) {
                    groupIndex = i;
                }
            }
            if (groupIndex != -1) {
                boolean isRemoveGroup = true;
                for (i = groupIndex + 1; i < mListPublic.size(); i++) {
                    HomeworkItem homeworkItem = mListPublic.get(i);
                    // 此时list中还有同一日期的课件
                    if (groupInfo.equals(homeworkItem.getGroupInfo())) {
                        isRemoveGroup = false;
                        break;
                    }
                    if (mListPublic.get(i).getType() == 1) {
                        break;
                    }
                }
                if (isRemoveGroup) {
                    mListPublic.remove(groupIndex);
                }
            }

            // 更新数量并通知主页面
            mPublicCount--;
            sendMessageToMainFragment();

            clearFinishData();
        }
    }

    /**
     * Linear search over the public list that returns the first matching index, or -1.
     */
    public int getPublicIndexById(int id) {
        if (mListPublic != null && mListPublic.size() > 0) {
            for (int i = 0; i < mListPublic.size(); i++) {
                if (id == mListPublic.get(i).getId()) {
                    return i;
                }
            }
        }
        return -1;
    }

    // ===================================================================================
    // 旋转后的作业课件图片
    // ===================================================================================
    private Bitmap mBmRotate;

    /**
     * A rotated page image handed between screens. This class only stores and returns it.
     */
    public Bitmap getBmRotate() {
        return mBmRotate;
    }

    public void setBmRotate(Bitmap bmRotate) {
        this.mBmRotate = bmRotate;
    }

    // ===================================================================================
    // 语音操作
    // ===================================================================================
    private MP3Recorder mp3Recorder;

    // 开始录音
    public File startRecord(MP3Recorder.MyExceptionListener listener) {
        // The recorder is created lazily and reused. After releaseRecord drops it, the next start
        // creates a new one.
        if (mp3Recorder == null) {
            mp3Recorder = new MP3Recorder();
        }
        File dir = new File(Constants.SD_PATH_CHECKHOMEWORK_VOICE);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Each recording gets a new file named by the current millisecond time, and the file is
        // returned so the caller can upload or delete it.
        File outFile = new File(dir, System.currentTimeMillis() + ".mp3");
        mp3Recorder.start(outFile, listener);
        return outFile;
    }

    public void stopRecord() {
        // Does nothing if recording was never started or the recorder has been released.
        if (mp3Recorder != null) {
            mp3Recorder.stop();
        }
    }

    public void deleteRecord(File voiceFile) {
        // Deletes only when the file exists; the delete result is ignored.
        if (voiceFile != null && voiceFile.exists()) {
            voiceFile.delete();
        }
    }

    public void releaseRecord() {
        mp3Recorder = null;
    }

    // ===================================================================================
    // 删除课件相关操作
    // ===================================================================================
    public void deleteFile(File file) {
        // Deletes only regular files; a directory passed here is left alone.
        if (file != null) {
            if (file.isFile() && file.exists()) {
                file.delete();
            }
        }
    }

    public void deleteDirectory(File dirFile) {
        // Deletes depth-first: files and subdirectories first, then the directory itself, which
        // only works once it is empty.
        if (dirFile != null && dirFile.exists() && dirFile.isDirectory()) {
            File[] files = dirFile.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isFile()) {
                        deleteFile(files[i]);
                    } else {
                        deleteDirectory(files[i]);
                    }
                }
            }
            dirFile.delete();
        }
    }

    public void deleteDirectory() {
        // Removes both the cached homework images directory and the voice recordings directory,
        // skipping either one if it is absent.
        File imgDir = new File(Constants.SD_PATH_CHECKHOMEWORK_IMG);
        if (imgDir.exists()) {
            deleteDirectory(new File(Constants.SD_PATH_CHECKHOMEWORK_IMG));
        }
        File voiceDir = new File(Constants.SD_PATH_CHECKHOMEWORK_VOICE);
        if (voiceDir.exists()) {
            deleteDirectory(new File(Constants.SD_PATH_CHECKHOMEWORK_VOICE));
        }
    }

    public void removePostilDialog(Context context,
                                   BaseDialog.OnClickListener onClickListener) {
        // The caller's listener is attached as the negative-button handler, while the right
        // button's text is set to the delete label.
        MyAlertDialog dialog = new MyAlertDialog(context);
        dialog.setMessage("您要删除当前批注吗？");
        dialog.setRightButtonText(CommonUtils.getString(R.string.kk_delete));
        dialog.setNegativeButtonOnClickListener(onClickListener);
        dialog.show();
    }

    // ===================================================================================
    // 显示作业课件图片相关数据
    // ===================================================================================
    private Bitmap mBmDefList;
    private Bitmap mBmDefCheck;
    /**
     * Thumbnail target size: 104 by 85 dp, converted to pixels once in the constructor.
     */
    private int mHomeworkWidth;
    private int mHomeworkHeight;

    public Bitmap getBmDefCheck() {
        return mBmDefCheck;
    }

    private CheckHomeworkManager() {
        // Runs once, when the singleton is created. The two bitmaps are the placeholders for list
        // thumbnails and the check screen.
        mBmDefList = BitmapUtils.getBitmapByID(R.drawable.kk_homework_default);
        mBmDefCheck = BitmapUtils.getBitmapByID(R.drawable.kk_homework_check_default);
        mHomeworkWidth = CommonUtils.dp2px(104);
        mHomeworkHeight = CommonUtils.dp2px(85);
    }

    public void setBitmapToView(final String url, final ImageView ivHomework) {
        // An empty url shows the list placeholder. Otherwise an image already on disk is decoded
        // synchronously at thumbnail size and clipped to it. If there is none, the placeholder is
        // shown and an async load later replaces it with the clipped image.
        if (!TextUtils.isEmpty(url)) {
            Bitmap cacheBm = null;
            File file = ImageLoader.getInstance().getDiskCache().get(url);
            if (file != null && file.exists()) {
                // loadImageSync decodes on the calling thread, so this runs only when the disk
                // cache already has the file.
                cacheBm = ImageLoader.getInstance().loadImageSync(url, new ImageSize(mHomeworkWidth, mHomeworkHeight));
            }
            if (cacheBm != null) {
                ivHomework.setImageBitmap(BitmapUtils.clipBitmap(cacheBm, mHomeworkWidth, mHomeworkHeight));
            } else {
                ivHomework.setImageBitmap(mBmDefList);
                ImageLoader.getInstance().displayImage(url, ivHomework, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // A null image leaves the placeholder in place.
                        if (loadedImage != null) {
                            ((ImageView) view).setImageBitmap(BitmapUtils.clipBitmap(loadedImage, mHomeworkWidth, mHomeworkHeight));
                        }
                    }
                });
            }
        } else {
            ivHomework.setImageBitmap(mBmDefList);
        }
    }

    /**
     * 获取bm的方式
     *
     * @param url: bm的网络url地址
     */
    public void getBitmapByUrl(String url, SimpleImageLoadingListener listener) {
        // With an empty url the listener is never called, so callers must not wait on it in that
        // case.
        if (!TextUtils.isEmpty(url)) {
            Logger.i("url: " + url);
            DisplayImageOptions options = MyApplication.getInstance().getDisplayImageOptions();
            ImageLoader.getInstance().loadImage(url, options, listener);
        }
    }

    /**
     * 清除内存缓存
     */
    public void removeMemoryCacheByUrl(String url) {
        // Memory-cache keys are matched by substring, so a key that holds the url plus extra text
        // also matches. Only the first match found is removed.
        Collection<String> keySet = ImageLoader.getInstance().getMemoryCache().keys();
        if (keySet != null && keySet.size() > 0) {
            String removeKey = "";
            for (String key : keySet) {
                if (!TextUtils.isEmpty(key) && key.contains(url)) {
                    removeKey = key;
                    break;
                }
            }
            if (!TextUtils.isEmpty(removeKey)) {
                ImageLoader.getInstance().getMemoryCache().remove(removeKey);
            }
        }
    }
    // ===================================================================================
    // 上报数据
    // ===================================================================================

    public void uploadDebugInfo(int errorCode, int seconds, String errorMsg, int imgId, int markId) {
        // Builds a single-line description of a failed mark operation and posts it to the debug
        // endpoint. The null listener means the response is ignored.
        int tid = PersonalManager.getInstance().getUserInfo().getId();

        // 获取网络信息
        int netWorkStatus = CommonUtils.getNetWorkStatus();
        String networkType = "unknown";
        // Network status codes 1 to 4 map to wifi, 2g, 3g and 4g; any other value is reported as
        // unknown.
        switch (netWorkStatus) {
            case 1:
                networkType = "wifi";
                break;
            case 2:
                networkType = "2g";
                break;
            case 3:
                networkType = "3g";
                break;
            case 4:
                networkType = "4g";
                break;
        }
        // 获取机型
        String phoneName = Build.MODEL;
        int phoneSDK = Build.VERSION.SDK_INT;
        String phoneVersion = Build.VERSION.RELEASE;

        // 格式化info
        StringBuffer sb = new StringBuffer("homework:mark:fail==>");
        // The fields are joined as comma-separated key:value pairs after a fixed prefix, which
        // keeps the report readable as a single log line.
        sb.append("tid:" + tid + ",errorCode:" + errorCode + ",errorMsg:" + errorMsg + ",seconds:" + seconds + ",");
        sb.append("imgId:" + imgId + ",markId:" + markId + ",");
        sb.append("networkType:" + networkType + ",phoneName:" + phoneName + ",phoneSDK:" + phoneSDK);
        sb.append(",phoneVersion:" + phoneVersion);

        Logger.d("uploadDebugInfo info:" + sb.toString());
        RequestParams params = new RequestParams();
        params.put("info", sb.toString());
        params.put("phoneType", "android");
        HttpControl.getInstance().requestJson("https://server.example/kkServer20/debug/user/942", params, null);
    }

}
