package com.cynovel.videapp;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.tool.ConnectionManager;
import com.cynovel.videapp.tool.DbManager;
import com.cynovel.videapp.tool.PreferenceHelper;
import com.cynovel.videapp.tool.Utils;
import com.cynovel.videapp.tool.db.DatabaseManager;
import com.cynovel.videapp.ui.activity.BaseActivity;
import com.cynovel.videapp.ui.activity.MainActivity;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import stubs.host.VideServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the server replacement, one fresh app per test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static VideServer sServer;

    protected Application mApp;

    /**
     * The controller of the activity started last: it stops, restarts or recreates it.
     */
    protected ActivityController<? extends Activity> mController;

    @Before
    public void startServer() throws Exception {
        if (sServer == null) {
            sServer = VideServer.start(0);
        }
        sServer.reset();
        System.setProperty("vide.base_url", sServer.url());
        System.setProperty("vide.avatar_url", sServer.url());
        System.setProperty("talmedex.base_url", sServer.attributionUrl());
        mApp = RuntimeEnvironment.getApplication();
    }

    /**
     * The app's singletons outlive a test in this JVM: drop them so that the next test's
     * application builds its own.
     */
    @After
    public void resetApp() throws Exception {
        VideApplication.getInstance().getJobManager().stop();
        new File(Utils.getDatabaseDir(), "vide.db").delete();
        setStatic(ConnectionManager.class, "sInstance", null);
        setStatic(DbManager.class, "sInstance", null);
        setStatic(MainActivity.class, "sInstance", null);
        setStatic(BaseActivity.class, "sessionDepth", 0);
        setStatic(EventBus.class, "defaultInstance", null);
        ((Map<?, ?>) getStatic(DatabaseManager.class, "sDatabaseConnectionsMap")).clear();
        // Picasso's loads under way wait on this test's clock, which starts again in the next
        // test: there later loads of the same image would join them and never end.
        Picasso picasso = (Picasso) getStatic(Picasso.class, "singleton");
        setStatic(Picasso.class, "singleton", null);
        if (picasso != null) {
            picasso.shutdown();
        }
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static Object getStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Starts the launcher activity that the manifest names, as a phone's launcher does.
     */
    protected Activity launch() throws Exception {
        Intent intent = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        return start(intent);
    }

    @SuppressWarnings("unchecked")
    protected Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        mController = Robolectric.buildActivity(cls, intent).setup();
        Activity activity = mController.get();
        idle();
        return activity;
    }

    /**
     * Starts the activity that the app asked for last.
     */
    protected Activity next() throws Exception {
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        if (intent == null) {
            fail("no activity was started");
        }
        return start(intent);
    }

    /**
     * The next activity started through Utils' application context: that of the first test in
     * this JVM, whose own activity thread records it.
     */
    protected static Intent nextStartedByUtils() throws Exception {
        Object base = ((Application) getStatic(Utils.class, "sAppContext")).getBaseContext();
        Field thread = base.getClass().getDeclaredField("mMainThread");
        thread.setAccessible(true);
        Method next = ShadowInstrumentation.class.getDeclaredMethod("getNextStartedActivity");
        next.setAccessible(true);
        return (Intent) next.invoke(Shadow.extract(((ActivityThread) thread.get(base)).getInstrumentation()));
    }

    /**
     * Follows the activities the app asks for, one after another, and returns the last.
     */
    protected Activity follow(Activity activity) throws Exception {
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStartedActivity()) != null) {
            activity = start(intent);
        }
        return activity;
    }

    /**
     * A user the server knows, signed in on this device as the sign-in screens leave it.
     */
    protected long signIn(String phone) {
        long id = sServer.addUser(phone, null, "Anna", "Smirnova");
        PreferenceHelper prefs = VideApplication.getInstance().getPreferenceHelper();
        prefs.storeUsedId(id);
        prefs.storeUserPhone(phone);
        prefs.storeToken(sServer.token(id));
        prefs.setUserLoggedIn();
        shadowOf(mApp).clearNextStartedActivities();
        return id;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the jobs run and their events reach the main thread until the condition holds.
     */
    protected void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Like waitUntil, but lets the clock run too: Picasso hands its results over in delayed batches.
     */
    protected void waitWithClock(String what, final Callable<Boolean> condition) throws Exception {
        waitUntil(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return condition.call();
        });
    }

    /**
     * A picture of one color, as the bytes of a JPEG file.
     */
    protected static byte[] picture(int color) {
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    protected static boolean shown(View view) {
        return view != null && view.isShown();
    }
}
