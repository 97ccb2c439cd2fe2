package com.kk.modmodo.teacher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import javax.net.ssl.HttpsURLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for the app under Robolectric: starts activities the way the system does,
 * runs the main looper as the app's main thread would (network replies arrive on it), and follows
 * each activity the app starts.
 */
public final class AppHost {

    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();

    public AppHost() {
        // Frames wait for the clock like everything else, so an animation (the splash's) takes
        // its time in step with the network instead of ending within one idle.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
    }

    /** Puts the stand-in server back to its seeded state. */
    public static void resetServer() throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://server.example/stub/reset").openConnection();
        c.setRequestMethod("POST");
        if (c.getResponseCode() != 200) {
            throw new IllegalStateException("reset failed: " + c.getResponseCode());
        }
    }

    /** The text of the latest toast (the app's toasts carry their own text view), or null. */
    public static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        if (toast.getView() != null) {
            return String.join("", texts(toast.getView()));
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Starts the app as a returning user whose login the app saved earlier (past the guide): the
     * splash logs in by itself and the app lands on its main screen (or on the profile form for
     * a teacher whose profile is incomplete). Returns the activity on top after that.
     */
    public Activity startLoggedIn(String phone, String pwd) {
        com.kk.modmodo.teacher.cache.SharedPreferencesHelper.getInstance().putBoolean("showGuide", true);
        com.kk.modmodo.teacher.personal.PersonalManager.getInstance().saveAccountAndPwd(phone, pwd);
        launch();
        runUntil(() -> current() != null && !(current() instanceof com.kk.modmodo.teacher.activity.SplashActivity), 15000);
        return current();
    }

    /** Starts the manifest's launcher activity. */
    public Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        return start(intent);
    }

    /** Starts the activity the intent names (explicitly or through the manifest's intent filters). */
    public Activity start(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                throw new IllegalStateException("no activity for " + intent);
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            intent = new Intent(intent).setComponent(component);
        }
        try {
            Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
            if (launchMode(component) == ActivityInfo.LAUNCH_SINGLE_TASK) {
                Activity existing = bringToFront(cls, intent);
                if (existing != null) {
                    return existing;
                }
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            if (!mStack.isEmpty()) {
                top().windowFocusChanged(false).pause();
            }
            mStack.add(controller);
            controller.setup();
            // One frame: the new window is laid out and attached; on top, it has the input focus.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            controller.windowFocusChanged(true);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int launchMode(ComponentName component) {
        try {
            return RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(component, 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            return ActivityInfo.LAUNCH_MULTIPLE;
        }
    }

    /**
     * A singleTask activity already running: the activities above it end, it gets the intent
     * (onNewIntent) and comes back on top. Returns null when none is running.
     */
    private Activity bringToFront(Class<? extends Activity> cls, Intent intent) {
        for (int i = mStack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = mStack.get(i);
            if (c.get().getClass() != cls || c.get().isFinishing()) {
                continue;
            }
            while (mStack.size() > i + 1) {
                ActivityController<? extends Activity> above = mStack.remove(mStack.size() - 1);
                if (!above.get().isDestroyed()) {
                    above.get().finish();
                    above.windowFocusChanged(false).pause().stop().destroy();
                }
            }
            c.newIntent(intent).resume().windowFocusChanged(true);
            return c.get();
        }
        return null;
    }

    /**
     * The user leaves the app: its activities are finished and destroyed, top first, as the
     * system does, so the app's own onDestroy code clears its static state before the next test.
     */
    public void end() {
        for (int i = mStack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = mStack.get(i);
            if (!c.get().isDestroyed()) {
                c.get().finish();
                c.windowFocusChanged(false).pause().stop().destroy();
            }
        }
        mStack.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<? extends Activity> top() {
        return mStack.get(mStack.size() - 1);
    }

    /** Presses and releases the back key on the activity. */
    public static void pressBack(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** The user closes the app from the main screen with back twice; its activities are ended. */
    public void closeApp(Activity main) {
        pressBack(main);
        pressBack(main);
        end();
    }

    /** The activity on top, or null when all have finished. */
    public Activity current() {
        return mStack.isEmpty() ? null : top().get();
    }

    /** Runs the app for the given time: real time passes for the network, the main looper's clock keeps pace. */
    public void run(long millis) {
        runUntil(() -> false, millis);
    }

    /** Runs the app until the condition holds or the time is up; returns whether it held. */
    public boolean runUntil(BooleanSupplier condition, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Runs until an activity of the class is on top. */
    public <T extends Activity> T waitFor(Class<T> cls, long maxMillis) {
        runUntil(() -> cls.isInstance(current()), maxMillis);
        return cls.isInstance(current()) ? cls.cast(current()) : null;
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                // The user accepts the system's permission prompt.
                shadowOf(app).grantPermissions(next.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
                continue;
            }
            start(next);
            shadowOf(Looper.getMainLooper()).idle();
        }
        boolean removed = false;
        for (int i = mStack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = mStack.get(i);
            if (c.get().isFinishing() || c.get().isDestroyed()) {
                if (!c.get().isDestroyed()) {
                    c.pause().stop().destroy();
                }
                mStack.remove(i);
                removed = true;
            }
        }
        if (removed && !mStack.isEmpty()) {
            top().resume().windowFocusChanged(true);
        }
    }

    /** The screen on top: activity, visible fragments and visible texts. */
    public String describe() {
        Activity a = current();
        if (a == null) {
            return "(no activity)";
        }
        StringBuilder sb = new StringBuilder("activity: ").append(a.getClass().getName());
        if (a instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
                if (f != null && f.isVisible()) {
                    sb.append("\nfragment: ").append(f.getClass().getName());
                }
            }
        }
        sb.append("\ntexts:");
        for (String t : texts(a.getWindow().getDecorView())) {
            sb.append("\n  ").append(t);
        }
        return sb.toString();
    }

    /** The texts of the visible text views below the view. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                out.add(t.toString());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /**
     * Puts the stand-in server back to its seeded state and marks the guide kept under the
     * preference key ("showGuide", "showGuideViedo") as already seen.
     */
    public static void resetServerWithGuideSeen(String guideKey) throws Exception {
        resetServer();
        com.kk.modmodo.teacher.cache.SharedPreferencesHelper.getInstance().putBoolean(guideKey, true);
    }

    /** startLoggedIn, failing unless the app landed on its main screen; returns that screen. */
    public com.kk.modmodo.teacher.activity.MainActivity startLoggedInToMain(String phone, String pwd) {
        Activity main = startLoggedIn(phone, pwd);
        if (!(main instanceof com.kk.modmodo.teacher.activity.MainActivity)) {
            throw new AssertionError(describe());
        }
        return (com.kk.modmodo.teacher.activity.MainActivity) main;
    }

    /** Runs until an activity other than from is on top showing the fragment class; returns it. */
    public Activity waitForScreenAfter(Activity from, Class<?> fragment, long maxMillis) {
        if (!runUntil(() -> current() != from && describe().contains(fragment.getName()), maxMillis)) {
            throw new AssertionError(describe());
        }
        return current();
    }

    /** The row of the list (among the rows it shows) holding a visible text, or null. */
    public static View rowWithText(android.widget.ListView list, String text) {
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The text view showing exactly the text at or below the view (depth first), or null. */
    public static TextView findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first view of the class at or below the view (depth first), or null. */
    public static <T extends View> T findView(View v, Class<T> cls) {
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = findView(((ViewGroup) v).getChildAt(i), cls);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Draws the top activity's window into a PNG file. */
    public void screenshot(File file) throws Exception {
        View root = current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
