package com.kk.modmodo.teacher;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.kk.modmodo.teacher.activity.MainActivity;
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
