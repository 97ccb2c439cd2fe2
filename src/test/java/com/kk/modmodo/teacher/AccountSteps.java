package com.kk.modmodo.teacher;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.kk.modmodo.teacher.activity.MainActivity;
import com.kk.modmodo.teacher.activity.PublicActivity;
import com.kk.modmodo.teacher.fragment.PersonalFragment;
import com.kk.modmodo.teacher.fragment.SettingFragment;

import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import javax.net.ssl.HttpsURLConnection;

/**
 * What the user does outside the app during the account jobs: reads the SMS the stand-in server
 * "sent" (its log line "SMS phone code"), and asks the server whether a password logs in.
 * Also finds the screen (fragment) on top of the app.
 */
final class AccountSteps {

    private static final File SERVER_LOG = new File("stubs/server/build/server.log");

    private AccountSteps() {
    }

    /** The latest code the server sent to the phone. */
    static String smsCode(String phone) throws Exception {
        List<String> lines = Files.readAllLines(SERVER_LOG.toPath(), StandardCharsets.UTF_8);
        for (int i = lines.size() - 1; i >= 0; i--) {
            String[] f = lines.get(i).trim().split(" ");
            if (f.length == 3 && f[0].equals("SMS") && f[1].equals(phone)) {
                return f[2];
            }
        }
        throw new AssertionError("no SMS for " + phone + " in " + SERVER_LOG.getAbsolutePath());
    }

    /** Launches the app (guide already seen) and returns its login screen. */
    static PublicActivity openLogin(AppHost host) {
        host.launch();
        PublicActivity login = host.waitFor(PublicActivity.class, 10000);
        if (login == null) {
            throw new AssertionError(host.describe());
        }
        return login;
    }

    /** Types the text into the form's EditText with the id. */
    static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /** Runs until the latest toast shows the text; fails if it does not. */
    static void waitToast(AppHost host, String text) {
        host.runUntil(() -> text.equals(AppHost.latestToast()), 10000);
        org.junit.Assert.assertEquals(text, AppHost.latestToast());
    }

    /** Types the phone into the form, asks for a code (the send button) and waits for the "sent" toast. */
    static void requestSmsCode(AppHost host, View form, String phone) {
        type(form, R.id.kk_et_phone, phone);
        form.findViewById(R.id.kk_bt_send_sms).performClick();
        waitToast(host, form.getContext().getString(R.string.kk_sms_send_succ));
    }

    /** requestSmsCode, then types the code the server sent and presses the form's next step. */
    static void passSmsStep(AppHost host, View form, String phone) throws Exception {
        requestSmsCode(host, form, phone);
        type(form, R.id.kk_et_sms, smsCode(phone));
        form.findViewById(R.id.kk_bt_step).performClick();
    }

    /** Types a password and its confirmation into a password form and presses its next step. */
    static void submitPasswords(View form, int pwdId, int confirmId, String pwd, String confirm) {
        type(form, pwdId, pwd);
        type(form, confirmId, confirm);
        form.findViewById(R.id.kk_bt_step).performClick();
    }

    /** The errorCode the server answers to a password login (0 = accepted). */
    static int serverLogin(String phone, String pwd) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://server.example/kkServer20/teacher/login/pwd/" + phone).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("password=" + pwd).getBytes(StandardCharsets.UTF_8));
        }
        String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new org.json.JSONObject(body).optInt("errorCode", -1);
    }

    /** The teacher's record as the server holds it (content.teacher of GET teacher/{tid}). */
    static org.json.JSONObject serverTeacher(int tid) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://server.example/kkServer20/teacher/" + tid).openConnection();
        String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new org.json.JSONObject(body).getJSONObject("content").getJSONObject("teacher");
    }

    /** From the main screen: the Me tab, then its settings entry; returns the settings screen. */
    static SettingFragment openSetting(AppHost host) {
        MainActivity main = host.waitFor(MainActivity.class, 15000);
        if (main == null) {
            throw new AssertionError(host.describe());
        }
        main.findViewById(R.id.kk_rl_personal).performClick();
        PersonalFragment me = waitForScreen(host, PersonalFragment.class, 5000);
        if (me == null) {
            throw new AssertionError(host.describe());
        }
        me.getView().findViewById(R.id.kk_ll_setting).performClick();
        SettingFragment setting = waitForScreen(host, SettingFragment.class, 5000);
        if (setting == null) {
            throw new AssertionError(host.describe());
        }
        return setting;
    }

    /** From the main screen: the Me tab, then one of its entries; returns the screen it opens. */
    static PublicActivity openMeEntry(AppHost host, MainActivity main, int entryId) {
        main.findViewById(R.id.kk_rl_personal).performClick();
        host.run(200);
        main.findViewById(entryId).performClick();
        PublicActivity opened = host.waitFor(PublicActivity.class, 5000);
        if (opened == null) {
            throw new AssertionError(host.describe());
        }
        return opened;
    }

    /** The fragment shown in the top activity's content frame, or null. */
    static Fragment screen(AppHost host) {
        Activity a = host.current();
        if (!(a instanceof FragmentActivity)) {
            return null;
        }
        return ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.kk_fl_content);
    }

    /** Runs until the fragment class is on top; returns it (null when it did not come). */
    static <T extends Fragment> T waitForScreen(AppHost host, Class<T> cls, long maxMillis) {
        host.runUntil(() -> cls.isInstance(screen(host)) && screen(host).isResumed(), maxMillis);
        Fragment f = screen(host);
        return cls.isInstance(f) ? cls.cast(f) : null;
    }
}
