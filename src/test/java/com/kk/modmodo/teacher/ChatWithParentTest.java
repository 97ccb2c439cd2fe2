/*
 * Opens a finished order from the Me tab's list, checks its reply count, opens the chat with the
 * parent and exchanges messages. Incoming messages are injected with RongIMClient.receive: once
 * before the chat opens, to check the main screen's new-message marker, and once inside the open
 * chat. The stub order record is polled for chatOpen, which must be true while ChatActivity is
 * shown and false after the back arrow. It is also polled for the msgs array, which must hold the
 * sent text. The row is found by order id, not a fixed position, because the list fills in
 * asynchronously.
 */
package com.kk.modmodo.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.modmodo.teacher.activity.ChatActivity;
import com.kk.modmodo.teacher.activity.MainActivity;
import com.kk.modmodo.teacher.activity.PublicActivity;
import com.kk.modmodo.teacher.bean.HomeworkItem;
import com.kk.modmodo.teacher.fragment.ShowToHighlightFragment;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

/** Chat with a parent about a marked order (已批改作业 -> order -> 消息留言). */
@RunWith(RobolectricTestRunner.class)
public class ChatWithParentTest {

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        AppHost.resetServer();
    }

    @Test
    public void messageParentAboutOrder() {
        MainActivity main = host.startLoggedInToMain("13800000001", "abc123");
        PublicActivity finished = AccountSteps.openMeEntry(host, main, R.id.kk_ll_finish_homework);
        ListView list = finished.findViewById(R.id.kk_lv_homework);
        // Order 207 of 刘小雨, whose parent left two messages.
        assertTrue(host.describe(), host.runUntil(() -> position(list, 207) >= 0, 10000));
        // The position is looked up again after the wait; setSelection then scrolls to it, and
        // rowAt stays null until the ListView has laid out a child for that row.
        int position = position(list, 207);
        list.setSelection(position);
        assertTrue(host.runUntil(() -> rowAt(list, position) != null, 3000));
        // The row's texts must include exactly the string 2条回复.
        assertTrue(AppHost.texts(rowAt(list, position)).contains("2条回复"));
        list.performItemClick(rowAt(list, position), position, 0);

        // Requires both leaving the list activity and seeing ShowToHighlightFragment in the
        // description before going on.
        assertTrue(host.describe(), host.runUntil(() -> host.current() != finished
                && host.describe().contains(ShowToHighlightFragment.class.getName()), 10000));
        // A message from the parent arrives before the chat is open: the main screen marks it.
        RongIMClient.getInstance().receive(Message.obtain("parent_101", TextMessage.obtain("老师在吗？")));
        // The marker is on MainActivity, which stays underneath, so it is read from main and not
        // from the current activity.
        assertTrue(host.runUntil(() -> main.findViewById(R.id.kk_view_new_message).getVisibility() == View.VISIBLE, 3000));

        // msg_leave is looked up on the current activity, the one showing the order detail.
        View leave = host.current().findViewById(R.id.msg_leave);
        assertEquals(View.VISIBLE, leave.getVisibility());
        leave.performClick();

        ChatActivity chat = host.waitFor(ChatActivity.class, 10000);
        assertNotNull(host.describe(), chat);
        // The parent's rating of the order: tag 1, comment and a 2.5 yuan tip.
        assertTrue(host.describe(), host.runUntil(() -> "2.5元赞赏".equals(text(chat, R.id.admire_money)), 10000));
        assertEquals("老师批改认真", text(chat, R.id.tv_comment_tag));
        assertEquals("老师批改得很仔细，谢谢！", text(chat, R.id.tv_comment));
        // optBoolean gives false when chatOpen is missing, so this waits until the stub records
        // the chat as open.
        assertTrue(host.runUntil(() -> StubState.get("/stub/order/207").optBoolean("chatOpen"), 5000));

        // findView is given only a type, so this depends on the chat window's input and send
        // button being the views it returns.
        EditText input = AppHost.findView(chat.getWindow().getDecorView(), EditText.class);
        input.setText("进位的时候要记得加1");
        AppHost.findView(chat.getWindow().getDecorView(), Button.class).performClick();
        // Both the screen and the stub's msgs array must contain the text: one shows it rendered,
        // the other that it was sent.
        assertTrue(host.describe(), host.runUntil(() -> host.describe().contains("进位的时候要记得加1")
                && msgs(207).toString().contains("进位的时候要记得加1"), 5000));

        // The parent's answer shows in the open chat.
        RongIMClient.getInstance().receive(Message.obtain("parent_101", TextMessage.obtain("好的，谢谢老师")));
        assertTrue(host.describe(), host.runUntil(() -> host.describe().contains("好的，谢谢老师"), 3000));

        // The teacher leaves by the title bar's back arrow.
        chat.findViewById(R.id.kk_ib_back).performClick();
        // After the back arrow, chatOpen must return to false on the stub within 5000 ms.
        assertTrue(host.runUntil(() -> !StubState.get("/stub/order/207").optBoolean("chatOpen"), 5000));
    }

    /**
     * Returns the order's msgs array, or an empty one before any message exists, so callers never
     * get null.
     */
    private static JSONArray msgs(int orderId) {
        JSONArray a = StubState.get("/stub/order/" + orderId).optJSONArray("msgs");
        return a == null ? new JSONArray() : a;
    }

    /** The list position of the order's row, or -1 while it is not loaded. */
    private static int position(ListView list, int orderId) {
        // The adapter null check covers the time before the list is filled; items of type 1 never
        // match, even if their id equals orderId.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof HomeworkItem && ((HomeworkItem) item).getType() != 1 && ((HomeworkItem) item).getId() == orderId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Maps an adapter position to a child index. For example, with first visible position 10 and
     * position 12, it returns child 2; rows off screen give null.
     */
    private static View rowAt(ListView list, int position) {
        int i = position - list.getFirstVisiblePosition();
        return i >= 0 && i < list.getChildCount() ? list.getChildAt(i) : null;
    }

    /**
     * Returns null for a view that is not VISIBLE, so the rating waits only succeed once those
     * fields are shown.
     */
    private static String text(ChatActivity chat, int id) {
        TextView tv = chat.findViewById(id);
        return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : null;
    }
}
