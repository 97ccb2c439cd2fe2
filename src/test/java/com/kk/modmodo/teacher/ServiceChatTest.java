package com.kk.modmodo.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.kk.modmodo.teacher.activity.ChatActivity;
import com.kk.modmodo.teacher.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.json.JSONObject;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

/** Chat with support (我的 -> 学管师). */
@RunWith(RobolectricTestRunner.class)
public class ServiceChatTest {

    private static final String SERVICE = "kefu_teacher_service";

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        AppHost.resetServer();
    }

    @Test
    public void supportMessageMarkedThenAnswered() {
        MainActivity main = host.startLoggedInToMain("13800000001", "abc123");
        main.findViewById(R.id.kk_rl_personal).performClick();
        host.run(500);
        // Support writes first: the 我的 tab and the main screen show the new message.
        RongIMClient.getInstance().receive(Message.obtain(SERVICE, TextMessage.obtain("王老师您好，本周的排班已更新")));
        assertTrue(host.runUntil(() -> main.findViewById(R.id.kk_view_chat_new).getVisibility() == View.VISIBLE, 3000));
        assertEquals("王老师您好，本周的排班已更新", ((TextView) main.findViewById(R.id.kk_tv_chat_content)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.kk_view_new_message).getVisibility());

        main.findViewById(R.id.kk_ll_service_chat).performClick();
        ChatActivity chat = host.waitFor(ChatActivity.class, 10000);
        assertNotNull(host.describe(), chat);
        assertEquals("学管师", ((TextView) chat.findViewById(R.id.kk_tv_title)).getText().toString());
        // Opening the chat clears the marks.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.kk_view_chat_new).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.kk_view_new_message).getVisibility());

        host.run(500);
        EditText input = AppHost.findView(chat.getWindow().getDecorView(), EditText.class);
        input.setText("收到，谢谢");
        AppHost.findView(chat.getWindow().getDecorView(), Button.class).performClick();
        host.run(500);
        // Sent: the box is emptied and the message is in the conversation.
        assertEquals(AppHost.latestToast(), "", input.getText().toString());
        assertTrue(host.describe(), host.describe().contains("收到，谢谢"));
        RongIMClient.getInstance().receive(Message.obtain(SERVICE, TextMessage.obtain("不客气")));
        assertTrue(host.describe(), host.runUntil(() -> host.describe().contains("不客气"), 3000));

        // The server keeps what the teacher wrote to support, and the chat's open state.
        JSONObject t = StubState.get("/stub/teacher/1");
        assertEquals("收到，谢谢", t.optJSONArray("msgs").optJSONObject(0).optString("msg"));
        assertTrue(t.optBoolean("serviceChatOpen"));
        chat.onBackPressed();
        assertTrue(host.runUntil(() -> !StubState.get("/stub/teacher/1").optBoolean("serviceChatOpen", true), 5000));
        // The reply that came while the chat was open shows on the 学管师 row, with no new-message dot.
        assertEquals("不客气", ((TextView) main.findViewById(R.id.kk_tv_chat_content)).getText().toString());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.kk_view_chat_new).getVisibility());
    }
}
