/*
 * Tests each module method end to end on Robolectric against the local AppServer, which is started
 * once for the class. setUp builds a fresh context and activity and gets the modules through host,
 * which does what React Native would; emitted events are queued as name and data pairs for
 * nextEvent. Methods that settle a promise are driven by settled, which idles the main looper
 * until the promise is done; call unwraps the value and rejection unwraps the rejection message.
 */
package me.taltevio.coach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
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
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import server.AppServer;

/** Each job through the modules that the project's ReactPackage gives React Native. */
@RunWith(RobolectricTestRunner.class)
public class CoachModulesTest {
    /**
     * Each entry is {event name, data as HashMap}; a blocking queue can be filled from any thread.
     */
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    private ReactApplicationContext context;
    private Activity activity;
    private RNBridge bridge;
    private RNGeetest geetest;

    /** A promise as JavaScript holds it: resolved with a value, or rejected with a message. */
    static class TestPromise extends CompletableFuture<Object> implements Promise {
        public void resolve(Object value) { complete(value); }

        /**
         * The code is dropped and the message is wrapped in an Exception, so
         * getCause().getMessage() gives back exactly the text the module rejected with.
         */
        public void reject(String code, String message) { completeExceptionally(new Exception(message)); }

        public void reject(String code, Throwable throwable) { completeExceptionally(throwable); }
    }

    /** Calls a module method and runs the main looper until its promise settles. */
    static TestPromise settled(Consumer<Promise> method) {
        TestPromise promise = new TestPromise();
        method.accept(promise);
        // The method may settle at once or later from a posted task; the loop fails with "timed
        // out" after 20 seconds if it never does.
        idleUntil(promise::isDone);
        return promise;
    }

    @BeforeClass
    public static void startServer() throws Exception {
        AppServer.start();
    }

    @Before
    public void setUp() {
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Map<String, NativeModule> modules = host(context, activity,
                (name, data) -> events.add(new Object[]{name, ((WritableMap) data).toHashMap()}));
        bridge = (RNBridge) modules.get("RNBridge");
        geetest = (RNGeetest) modules.get("RNGeetest");
    }

    /** Does React Native's part: makes activity current, hands in the event receiver, gives the modules by name. */
    static Map<String, NativeModule> host(ReactApplicationContext context, Activity activity,
                                          DeviceEventManagerModule.RCTDeviceEventEmitter receiver) {
        // Must run before the modules are made, so getCurrentActivity gives activity; the emitter
        // registered next is where module events land.
        context.onHostResume(activity);
        context.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, receiver);
        Map<String, NativeModule> modules = new HashMap<>();
        for (NativeModule module : new MyReactPackage().createNativeModules(context)) {
            // Keyed by getName, which is how the tests look up "RNBridge" and "RNGeetest".
            modules.put(module.getName(), module);
        }
        return modules;
    }

    static void idleUntil(BooleanSupplier done) {
        // Deadline of 20000 ms; each pass first idles the main looper, running tasks posted from
        // background threads, then parks 10 ms so those threads can progress.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(10_000_000);
        }
    }

    private Object[] nextEvent() {
        idleUntil(() -> !events.isEmpty());
        // poll takes the oldest event, so events are read in the order they were emitted.
        return events.poll();
    }

    private static Object call(Consumer<Promise> method) throws Exception {
        return settled(method).get();
    }

    private static String rejection(Consumer<Promise> method) {
        // Fails unless get throws; the returned text is the message passed to reject.
        return assertThrows(ExecutionException.class, settled(method)::get).getCause().getMessage();
    }

    /** Writes the app's database with one row, as the JavaScript side would. */
    private File writeDatabase(String row) {
        File file = DBHelper.getDBFile(context);
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // IF NOT EXISTS plus DELETE make repeated calls leave exactly one row, the latest, in the
        // table.
        db.execSQL("CREATE TABLE IF NOT EXISTS note (text TEXT)");
        db.execSQL("DELETE FROM note");
        db.execSQL("INSERT INTO note VALUES (?)", new Object[]{row});
        db.close();
        return file;
    }

    @Test
    public void privacyConsentIsStoredAndReadBack() throws Exception {
        // Before consent the bridge resolves an empty string, not null; this relies on the test
        // starting with no stored consent.
        assertEquals("", call(bridge::getIfPrivacyAgreed));
        assertEquals("true", call(bridge::setPrivacyAgreed));
        assertEquals("true", call(bridge::getIfPrivacyAgreed));
    }

    @Test
    public void deviceIdIsCreatedOnceAs32Hex() throws Exception {
        Object id = call(bridge::getDeviceId);
        // Lowercase hex only, exactly 32 characters; the second call must return the same value.
        assertTrue(String.valueOf(id), String.valueOf(id).matches("[0-9a-f]{32}"));
        assertEquals(id, call(bridge::getDeviceId));
    }

    @Test
    public void goRankOpensTheStorePage() {
        bridge.goRank();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=me.taltevio.coach", intent.getDataString());
        // Masked so other flags may be set too; only NEW_TASK is required.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void exitAppKillsTheProcess() {
        bridge.exitApp(new TestPromise());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void backupUploadsTheDatabase() throws Exception {
        File db = writeDatabase("kept");
        // The reply nests data as a map, which toHashMap gives as a HashMap; size must equal the
        // file length in bytes.
        Map<?, ?> reply = ((WritableMap) call(p -> bridge.backup("token-backup", p))).toHashMap();
        assertEquals("", reply.get("error"));
        assertEquals(Map.of("size", (int) db.length()), reply.get("data"));
    }

    @Test
    public void recoveryRestoresTheBackup() throws Exception {
        File db = writeDatabase("backed up");
        call(p -> bridge.backup("token-recovery", p));
        // Overwrites the row after the backup, so reading "backed up" later proves the file came
        // from the server.
        writeDatabase("changed later");
        Map<?, ?> reply = ((WritableMap) call(p -> bridge.recovery("token-recovery", p))).toHashMap();
        // Map equality: the reply must have exactly these two keys, with data as the string "0".
        assertEquals(Map.of("status", "ok", "data", "0"), reply);
        SQLiteDatabase restored = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = restored.rawQuery("SELECT text FROM note", null)) {
            cursor.moveToFirst();
            assertEquals("backed up", cursor.getString(0));
        }
        restored.close();
    }

    @Test
    public void startAlipayEmitsThePaymentResult() {
        bridge.startAlipay("token-alipay", new TestPromise());
        Object[] event = nextEvent();
        // The event name is taken from getConstants instead of being written out here.
        assertEquals(bridge.getConstants().get("RN_EVENT_ALIPAY_FINISH"), event[0]);
        assertEquals("6001", ((Map<?, ?>) event[1]).get("resultStatus"));
    }

    @Test
    public void captchaEmitsItsToken() {
        geetest.setDebugMode(true);
        geetest.initManager(AppServer.CAPTCHA_API1, AppServer.CAPTCHA_API2);
        geetest.startCaptcha("message-1");
        Object[] event = nextEvent();
        assertEquals("GeetestValidationFinished", event[0]);
        Map<?, ?> result = (Map<?, ?>) event[1];
        // 0 marks a passed captcha and 1 a failed one, as the two failure tests check; the
        // messageId given to startCaptcha is echoed back.
        assertEquals(0, result.get("result"));
        assertEquals("message-1", result.get("messageId"));
        assertTrue(!((String) result.get("token")).isEmpty());
    }

    @Test
    public void serverJobsRejectWithoutTokenOrBackup() throws Exception {
        String noToken = "uniwebToken should not be null or empty";
        // All three server jobs reject an empty token with the same message.
        assertEquals(noToken, rejection(p -> bridge.backup("", p)));
        assertEquals(noToken, rejection(p -> bridge.recovery("", p)));
        assertEquals(noToken, rejection(p -> bridge.startAlipay("", p)));
        // A token never used for a backup rejects with the fixed text checked here.
        assertTrue(rejection(p -> bridge.recovery("token-never-backed-up", p)).contains("未找到之前的备份"));
        // writeDatabase returns the file, whose bytes are then replaced with plain text.
        Files.write(writeDatabase("x").toPath(), "not a database".getBytes());
        // call fails the test on rejection, so uploading the broken file must still succeed; only
        // recovery rejects.
        call(p -> bridge.backup("token-not-a-database", p));
        assertEquals("还原失败", rejection(p -> bridge.recovery("token-not-a-database", p)));
    }

    @Test
    public void captchaWithUnreachableApiReportsFailure() {
        // The request to port 1 fails, so the captcha reports result 1 with an empty token.
        geetest.initManager("https://localhost:1/register", AppServer.CAPTCHA_API2);
        geetest.startCaptcha("message-2");
        Map<?, ?> result = (Map<?, ?>) nextEvent()[1];
        assertEquals(1, result.get("result"));
        assertEquals("", result.get("token"));
        assertEquals("message-2", result.get("messageId"));
    }

    @Test
    public void captchaRefusedByTheServerReportsFailure() throws Exception {
        // The first API gives a challenge that the captcha server never issued, so its validation fails.
        HttpServer api1 = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every request with the same JSON, status 200 and the reply's exact length.
        api1.createContext("/", exchange -> {
            byte[] reply = "{\"success\":1,\"challenge\":\"never-issued\"}".getBytes();
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        api1.start();
        // Port 0 at create took a free port, read back here to build the URL.
        geetest.initManager("http://127.0.0.1:" + api1.getAddress().getPort() + "/register", AppServer.CAPTCHA_API2);
        geetest.startCaptcha("message-3");
        Map<?, ?> result = (Map<?, ?>) nextEvent()[1];
        api1.stop(0);
        assertEquals(1, result.get("result"));
        assertEquals("message-3", result.get("messageId"));
    }
}
