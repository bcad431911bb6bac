/*
 * Runs every module method once, in the order the app would, and prints what comes back instead of
 * asserting it. It borrows host, settled and idleUntil from CoachModulesTest, so modules are built
 * and driven as in the tests; the event receiver prints each event and bumps a counter that
 * awaitEvents waits on. Promise-based calls go through call, which prints either the resolved
 * value or the rejection message.
 */
package me.taltevio.coach;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import server.AppServer;

/**
 * Plays React Native's part: makes the modules through the project's ReactPackage and calls each method as the
 * app's JavaScript would, printing every result and event. Run: mvn -q test -Dtest=CoachExample
 */
@RunWith(RobolectricTestRunner.class)
public class CoachExample {
    /**
     * Counts every event since the run began, so awaitEvents takes a running total, not a count
     * per step.
     */
    private final AtomicInteger events = new AtomicInteger();

    @Test
    public void run() throws Exception {
        AppServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // The receiver lambda implements emit; each event's data is cast to WritableMap so it can
        // be printed as a HashMap.
        Map<String, NativeModule> modules = CoachModulesTest.host(context, activity, (name, data) -> {
            System.out.println("event " + name + " " + ((WritableMap) data).toHashMap());
            events.incrementAndGet();
        });
        RNBridge bridge = (RNBridge) modules.get("RNBridge");
        RNGeetest geetest = (RNGeetest) modules.get("RNGeetest");

        System.out.println("getConstants -> " + bridge.getConstants());
        // Read before and after setPrivacyAgreed to show the stored flag change.
        call("getIfPrivacyAgreed", bridge::getIfPrivacyAgreed);
        call("setPrivacyAgreed", bridge::setPrivacyAgreed);
        call("getIfPrivacyAgreed", bridge::getIfPrivacyAgreed);
        // Called twice: the second call should print the same id, as deviceIdIsCreatedOnceAs32Hex
        // asserts.
        call("getDeviceId", bridge::getDeviceId);
        call("getDeviceId", bridge::getDeviceId);

        File dbFile = DBHelper.getDBFile(context);
        // The databases folder may not exist yet, and opening a file in a missing folder fails.
        dbFile.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        db.execSQL("CREATE TABLE plan (day INTEGER, exercise TEXT)");
        db.execSQL("INSERT INTO plan VALUES (1, 'squat'), (2, 'run')");
        db.close();
        call("backup", p -> bridge.backup("user-token", p));
        // Changes day 2 after the backup, so the rows printed after recovery show whether the
        // backed-up 'run' came back.
        db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE plan SET exercise = 'rest' WHERE day = 2");
        db.close();
        call("recovery", p -> bridge.recovery("user-token", p));
        db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor rows = db.rawQuery("SELECT day, exercise FROM plan ORDER BY day", null)) {
            while (rows.moveToNext()) {
                System.out.println("row after recovery: " + rows.getInt(0) + " " + rows.getString(1));
            }
        }
        db.close();
        // An empty token rejects, so this prints a rejection line instead of a reply.
        call("backup with empty token", p -> bridge.backup("", p));

        // The payment result arrives as an event, not through this promise, so the run waits for
        // the first event.
        bridge.startAlipay("user-token", new CoachModulesTest.TestPromise());
        awaitEvents(1);
        bridge.goRank();
        // Runs what is queued on the main looper before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(activity).getNextStartedActivity();
        System.out.println("goRank started " + market.getAction() + " " + market.getDataString()
                + " flags=0x" + Integer.toHexString(market.getFlags()));

        geetest.setDebugMode(true);
        geetest.initManager(AppServer.CAPTCHA_API1, AppServer.CAPTCHA_API2);
        geetest.startCaptcha("login-1");
        // Two in total: the Alipay event was the first, so this waits for the captcha's.
        awaitEvents(2);

        bridge.exitApp(new CoachModulesTest.TestPromise());
        // Robolectric records killProcess instead of ending the JVM, so the run can print whether
        // it happened.
        System.out.println("exitApp: process killed = " + ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    private static void call(String name, Consumer<Promise> method) throws InterruptedException {
        try {
            // A rejection surfaces as an ExecutionException from get, whose cause holds the
            // message.
            Object value = CoachModulesTest.settled(method).get();
            System.out.println(name + " -> " + (value instanceof WritableMap ? ((WritableMap) value).toHashMap() : value));
        } catch (ExecutionException e) {
            System.out.println(name + " rejected: " + e.getCause().getMessage());
        }
    }

    private void awaitEvents(int count) {
        CoachModulesTest.idleUntil(() -> events.get() >= count);
    }
}
