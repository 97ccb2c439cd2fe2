/*
 * Runs the teacher's chat screen for one order. It reads the chat token, target and order id from
 * shared preferences, connects to RongIM, and fetches the order's rating and tip to show above the
 * chat. onCreate builds the handler, then the views, then the data, so both exist before initData
 * passes mHandler to the fetch whose reply fills the star, comment and tip views. Each message the
 * user sends passes through MySendMessageListener, which also posts text, image and voice messages
 * to the server under the order id. onDestroy disconnects and clears the listener.
 */
package com.kk.modmodo.teacher.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.cache.SharedPreferencesHelper;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.Logger;
import com.kk.modmodo.teacher.utils.MyAsyncHttpClient;
import com.kk.modmodo.teacher.utils.TeacherDoc;

import io.rong.imkit.RongIM;
import io.rong.imkit.utils.SystemUtils;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.ImageMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.math.BigDecimal;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends BaseActivity implements View.OnClickListener {

    // 对方的感谢数
    private TextView admire_money;
    /**
     * vv_1 is made visible together with the rating block and vv_2 together with the tip block.
     */
    private View vv_1, vv_2;

    // 对方的评语标签
    private TextView tv_comment_tag;
    // 对方的评语 内容
    private TextView tv_comment;
    //一星
    private ImageView ivStar1;
    private ImageView ivStar2;
    private ImageView ivStar3;
    private ImageView ivStar4;
    private ImageView ivStar5;


    //消息通道token
    private String token;
    private String rongTarget;
    /**
     * Read from shared preferences in initData and sent with every server call this class makes.
     */
    private Integer orderId;

    /**
     * Static, so it is shared by all instances; set true in initData and false in onDestroy.
     */
    public static boolean isTopActivity;


    /**
     * The logged-in user's id, sent with each forwarded message.
     */
    private int tid;
    /**
     * Set by onSend to 1 for text, 2 for image, 3 for voice, and left at 0 for anything else.
     */
    private int msgType;
    private String msgText;
    private String msgFile;

    /**
     * name and url are the user's last name and avatar, used to refresh the RongIM user cache once
     * connected.
     */
    private String name;
    private String url;

    /**
     * Indexed by the number parsed from the rating's cmtfix; only indexes above 0 are shown.
     */
    private String[] commentArray = {
            "",
            "老师批改认真",
            "对孩子很有帮助",
            "讲解详细清晰",
            "引导思路很棒"
    };

    // 赏了钱的情形 容器
    private LinearLayout ll_admire;
    // 获取评价的情形 容器
    private LinearLayout ll_rate;

    private Handler mHandler;
    private Context mContext;
    private ImageButton mIbBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kk_activity_chat);

        // The handler must exist before initData passes it to the network calls, and the views
        // before any reply can reach them.
        initHandler();
        initView();
        initData();

    }

    @SuppressLint("HandlerLeak")
    private void initHandler() {

        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                // Only what 104 is handled; any other message, such as one sent to this handler by
                // chatSwitch or sendMsg, goes straight to super.
                switch (msg.what) {

                    case 104:

                        // The reply body arrives as a JSON string under the key getStart; only
                        // errorCode 0 reads content, any other code leaves the views as they were.
                        String getStart = msg.getData().getString("getStart");
                        try {
                            JSONObject json = new JSONObject(getStart);
                            int errorCode = json.optInt("errorCode");
                            if (errorCode == 0) {
                                JSONObject content = json.optJSONObject("content");
                                JSONObject rate = content.optJSONObject("rate");
                                // The rating block appears only when star is above 0. The tip is
                                // checked after it, so a tip without a rating is still shown.
                                if (rate != null && rate.optInt("star") > 0) {
                                    vv_1.setVisibility(View.VISIBLE);
                                    ll_rate.setVisibility(View.VISIBLE);

                                    // 点亮星星 个数
                                    selectStar(rate.optInt("star"));
                                    String cmtfix = rate.optString("cmtfix");
                                    if (!cmtfix.isEmpty()) {
                                        // For example, cmtfix "2" gives tag 2 and shows "对孩子很有帮助".
                                        int tag = Integer.parseInt(cmtfix);
                                        if (tag > 0) {
                                            tv_comment_tag.setVisibility(View.VISIBLE);
                                            tv_comment_tag.setText(commentArray[tag]);
                                        }
                                    }
                                    String comment = rate.optString("comment");
                                    if (!comment.isEmpty()) {
                                        tv_comment.setVisibility(View.VISIBLE);
                                        tv_comment.setText(comment);
                                    }
                                }
                                int tip = content.optInt("tip");
                                if (tip > 0) {
                                    vv_2.setVisibility(View.VISIBLE);
                                    ll_admire.setVisibility(View.VISIBLE);
                                    // tip counts hundredths of a yuan and is shown in yuan
                                    // without trailing zeros. For example, 250 shows as "2.5元赞赏".
                                    admire_money.setText(BigDecimal.valueOf(tip, 2).stripTrailingZeros().toPlainString() + "元赞赏");
                                }
                            }

                        } catch (JSONException e) {
                            // A reply that is not valid JSON is only logged, and no view changes.
                            e.printStackTrace();
                        }
                        break;
                }
                super.handleMessage(msg);
            }
        };

    }


    private void initData() {

        // selectStar reads resources through mContext, so it is set before the fetch is started.
        mContext = this;

        token = SharedPreferencesHelper.getInstance().getString("rongToken");
        rongTarget = SharedPreferencesHelper.getInstance().getString("rongTarget");
        orderId = SharedPreferencesHelper.getInstance().getInt("orderId");
        tid = PersonalManager.getInstance().getUserInfo().getId();

        // The reply is parsed in the handler's case 104 above.
        TeacherDoc.getStart(MyAsyncHttpClient.getClient(), orderId, mHandler);

        isTopActivity = true;

        name = PersonalManager.getInstance().getUserInfo().getLastName();
        url = PersonalManager.getInstance().getUserInfo().getAvatar();

        /**
         * 融云SDK事件监听处理。
         */
        RongIM.getInstance().setMessageAttachedUserInfo(true);

        // Registered before connecting so no sent message misses it; onDestroy sets it back to
        // null.
        RongIM.getInstance().setSendMessageListener(new MySendMessageListener());

        conn();
    }


    private void initView() {

        vv_1= findViewById(R.id.vv_1);
        vv_2= findViewById(R.id.vv_2);
        // 系统消息布局
        ll_admire = (LinearLayout) findViewById(R.id.ll_admire);
        ll_rate = (LinearLayout) findViewById(R.id.ll_rate);

        // 评价
        tv_comment_tag = (TextView) findViewById(R.id.tv_comment_tag);
        tv_comment = (TextView) findViewById(R.id.tv_comment);
        admire_money = (TextView) findViewById(R.id.admire_money);

        // 评价
        ivStar1 = (ImageView) findViewById(R.id.iv_star1);
        ivStar2 = (ImageView) findViewById(R.id.iv_star2);
        ivStar3 = (ImageView) findViewById(R.id.iv_star3);
        ivStar4 = (ImageView) findViewById(R.id.iv_star4);
        ivStar5 = (ImageView) findViewById(R.id.iv_star5);

        TextView tvTitle = (TextView) findViewById(R.id.kk_tv_title);
        // Requires the activity to be started with a data Uri; its "title" query parameter becomes
        // the screen title.
        tvTitle.setText(getIntent().getData().getQueryParameter("title"));
        mIbBack = (ImageButton) findViewById(R.id.kk_ib_back);
        mIbBack.setOnClickListener(this);

    }

    /**
     * Resets all five stars, then the switch falls through from the matching case down to case 1,
     * lighting that many stars; for example, 3 lights stars 3, 2 and 1. Values outside 1 to 5
     * leave every star unlit.
     */
    public void selectStar(int index) {
        ivStar1.setImageDrawable(mContext.getResources().getDrawable(R.drawable.start_default));
        ivStar2.setImageDrawable(mContext.getResources().getDrawable(R.drawable.start_default));
        ivStar3.setImageDrawable(mContext.getResources().getDrawable(R.drawable.start_default));
        ivStar4.setImageDrawable(mContext.getResources().getDrawable(R.drawable.start_default));
        ivStar5.setImageDrawable(mContext.getResources().getDrawable(R.drawable.start_default));
        switch (index) {
            case 5:
                ivStar5.setImageDrawable(mContext.getResources().getDrawable(R.drawable.star_golden));
            case 4:
                ivStar4.setImageDrawable(mContext.getResources().getDrawable(R.drawable.star_golden));
            case 3:
                ivStar3.setImageDrawable(mContext.getResources().getDrawable(R.drawable.star_golden));
            case 2:
                ivStar2.setImageDrawable(mContext.getResources().getDrawable(R.drawable.star_golden));
            case 1:
                ivStar1.setImageDrawable(mContext.getResources().getDrawable(R.drawable.star_golden));
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The listener is an inner class holding this activity, so clearing it drops RongIM's
        // reference to the destroyed screen.
        RongIM.getInstance().disconnect();
        RongIMClient.getInstance().disconnect();
        RongIM.getInstance().setSendMessageListener(null);
        isTopActivity = false;
        super.onDestroy();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // This reports chat state 0 for the order, while a successful connect reports 1. The
        // title-bar back button goes through here as well.
        TeacherDoc.chatSwitch(MyAsyncHttpClient.getClient(), PersonalManager.getInstance().getUserInfo().getId(), orderId, 0, mHandler);
    }

    /**
     * <p/>
     * 建立与融云服务器的连接
     */
    private void conn() {

        // Compares the package name with the current process name, so only the app's main process
        // connects.
        if (getApplicationInfo().packageName.equals(SystemUtils.getCurProcessName(getApplicationContext()))) {
            RongIM.connect(token, new RongIMClient.ConnectCallback() {

                @Override
                public void onSuccess(String s) {
                    Logger.i(" ... " + s);
                    // s is the connected user's id, paired with this user's name and avatar in the
                    // cache.
                    TeacherDoc.chatSwitch(MyAsyncHttpClient.getClient(), PersonalManager.getInstance().getUserInfo().getId(), orderId, 1, mHandler);
                    RongIM.getInstance().refreshUserInfoCache(new UserInfo(s, name, Uri.parse(url)));
                }

                @Override
                public void onTokenIncorrect() {

                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    Logger.i(" ... " + errorCode);

                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mIbBack) {
            onBackPressed();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only a finger-down event can hide the keyboard, and the event is always passed on to
        // super.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (CommonUtils.isShouldHideKeyboard(v, ev)) {
                CommonUtils.hideSoftInput(this, v);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private class MySendMessageListener implements RongIM.OnSendMessageListener {

        @Override
        public io.rong.imlib.model.Message onSend(io.rong.imlib.model.Message message) {

            MessageContent messageContent = message.getContent();
            msgType = 0;
            msgText = null;
            msgFile = null;

            if (messageContent instanceof TextMessage) {

                msgType = 1;
                TextMessage textMessage = (TextMessage) messageContent;
                msgText = textMessage.getContent();
                Logger.i("onSent-TextMessage:" + msgText);

            } else if (messageContent instanceof ImageMessage) {

                msgType = 2;
                ImageMessage imageMessage = (ImageMessage) messageContent;
                // Images are forwarded by local path and voice messages by Uri, both as strings in
                // msgFile.
                msgFile = imageMessage.getLocalPath().toString();
                Logger.i("onSent-ImageMessage:" + msgFile);

            } else if (messageContent instanceof VoiceMessage) {

                msgType = 3;

                VoiceMessage voiceMessage = (VoiceMessage) messageContent;
                msgFile = voiceMessage.getUri().toString();
                Logger.i("onSent-voiceMessage:" + msgFile);

            } else if (messageContent instanceof RichContentMessage) {

                // Rich content is only logged; msgType stays 0, so nothing is forwarded.
                RichContentMessage richContentMessage = (RichContentMessage) messageContent;
                Logger.i("onSent-RichContentMessage:" + richContentMessage.getContent());

            }

            // msgType, msgText and msgFile are cleared at the start of each call, so fields a
            // branch does not set hold no values from an earlier send, and a message of no
            // reported type is not sent.
            if (msgType != 0) {
                try {
                    TeacherDoc.sendMsg(MyAsyncHttpClient.getClient(), tid, orderId, msgType, msgText, msgFile, mHandler);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
            // Returning the message unchanged lets RongIM send it as it is.
            return message;
        }

        @Override
        public boolean onSent(io.rong.imlib.model.Message message, RongIM.SentMessageErrorCode sentMessageErrorCode) {

            // Returns false for every message, whatever its error code.
            return false;
        }
    }

}
