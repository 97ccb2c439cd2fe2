package com.kk.modmodo.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.kk.modmodo.teacher.bean.HomeworkItem;
import com.kk.modmodo.teacher.fragment.MainSubOneFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;

/** The homework lists' pull-down refresh and load-more (main screen, 待批改 list, 20 orders a page). */
@RunWith(RobolectricTestRunner.class)
public class RefreshAndLoadMoreTest {

    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        AppHost.resetServer();
    }

    @Test
    public void pullUpLoadsNextPageAndPullDownShowsNewOrder() throws Exception {
        // 王丽华 holds order 206 (an hour old); parents send 20 newer ones, so it is on the second page.
        for (int i = 0; i < 20; i++) {
            parentUploads(101, 2);
        }
        host.startLoggedIn("13800000001", "abc123");
        MainSubOneFragment tab = HomeworkSteps.waitForScreen(host, MainSubOneFragment.class, 15000);
        ListView list = tab.getView().findViewById(R.id.kk_lv_homework);
        assertTrue(host.describe(), host.runUntil(() -> orders(list).size() == 20, 15000));
        assertFalse(orders(list).contains(206));

        // The finger pushes the list up until its end, then pulls on past the end.
        assertTrue(host.describe(), dragUntil(list, 0.9f, 0.1f, () -> orders(list).size() > 20));
        List<Integer> held = orders(list);
        assertEquals(21, held.size());
        assertEquals(206, (int) held.get(20));
        assertEquals(21, held.stream().distinct().count());

        // Another parent sends homework now; the finger pulls the list down from its top.
        int added = parentUploads(103, 2);
        assertTrue(host.describe(), dragUntil(list, 0.1f, 0.9f, () -> orders(list).contains(added)));
        // The refresh reloads the first page: the newest 20, the new order on top.
        assertEquals(added, (int) orders(list).get(0));
        assertEquals(20, orders(list).size());
    }

    /** Drags the finger over the list (fractions of its height) until the condition holds; at most 15 times. */
    private boolean dragUntil(ListView list, float from, float to, BooleanSupplier done) {
        float x = list.getWidth() / 2f;
        for (int i = 0; i < 15 && !done.getAsBoolean(); i++) {
            HomeworkSteps.drag(host, list, x, list.getHeight() * from, x, list.getHeight() * to);
            host.runUntil(done, 300);
        }
        return host.runUntil(done, 5000);
    }

    /** The ids of the orders the list shows, top to bottom (without its day headers). */
    private static List<Integer> orders(ListView list) {
        List<Integer> ids = new ArrayList<>();
        if (list.getAdapter() == null) {
            return ids;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof HomeworkItem && ((HomeworkItem) item).getType() != 1) {
                ids.add(((HomeworkItem) item).getId());
            }
        }
        return ids;
    }

    /** A parent's app sends a one-page homework of the student to the server; returns the order id. */
    private static int parentUploads(int uid, int subject) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        String b = "kkboundary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"uid\"\r\n\r\n" + uid + "\r\n"
                + "--" + b + "\r\nContent-Disposition: form-data; name=\"subject\"\r\n\r\n" + subject + "\r\n"
                + "--" + b + "\r\nContent-Disposition: form-data; name=\"pages\"; filename=\"p.jpg\"\r\n"
                + "Content-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(jpeg.toByteArray());
        body.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://server.example/kkServer20/homework/user/order/full").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
        try (OutputStream out = c.getOutputStream()) {
            body.writeTo(out);
        }
        JSONObject reply = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals(reply.toString(), 0, reply.optInt("errorCode", -1));
        return reply.getJSONObject("content").getInt("orderId");
    }
}
