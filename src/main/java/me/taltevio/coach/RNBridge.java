/*
 * Exposes native operations to JavaScript as a React Native module: privacy-consent flags, a
 * persisted device id, uploading and restoring the database file, launching an Alipay payment, and
 * opening the store listing. The promise-based methods check their arguments on the calling
 * thread, then move network or file work onto a background task and settle the promise from there.
 * Restore downloads into a temp cache file and lets DBHelper migrate it. The temp file replaces
 * the live database file only when migration reports it has finished. The payment outcome reaches
 * JavaScript as the RN_EVENT_ALIPAY_FINISH event sent through sendEvent, not through the promise.
 */
package me.taltevio.coach;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.entity.mime.content.FileBody;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RNBridge extends ReactContextBaseJavaModule {
    protected RNBridge(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Exports the event name as a constant so JavaScript can subscribe with the same string that
     * sendEvent emits after a payment.
     */
    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap<>();
        constants.put("RN_EVENT_ALIPAY_FINISH", "RN_EVENT_ALIPAY_FINISH");
        return constants;
    }

    @Override
    public String getName() {
        // JavaScript looks the module up under this name.
        return "RNBridge";
    }

    @ReactMethod
    public void exitApp(Promise promise) {
        // Kills the current process outright, so the promise is never settled.
        android.os.Process.killProcess(android.os.Process.myPid());
    }


    @ReactMethod
    public void setPrivacyAgreed(Promise promise) {
        try {
            MyHelper.setPrivacyAgreed(this.getReactApplicationContext());
            promise.resolve("true");
        } catch (Exception e) {
            promise.reject("RNBridge", e);
        }
    }
    @ReactMethod
    public void getIfPrivacyAgreed(Promise promise) {
        try {
            String result = MyHelper.getIfPrivacyAgreed(this.getReactApplicationContext());
            // A null or empty stored flag is normalised to an empty string, so JavaScript gets a
            // string either way.
            if (MyHelper.stringIsEmptyOrNull(result)) {
                promise.resolve("");
            } else {
                promise.resolve(result);
            }
        } catch (Exception e) {
            promise.reject("RNBridge", e);
        }
    }

    @ReactMethod
    public void getDeviceId(Promise promise) {
        try {
            // The id is generated once and stored in default shared preferences under SPKEY_UUID,
            // so later calls return the same value until app data is cleared.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getReactApplicationContext());
            String id = sp.getString("SPKEY_UUID", null);
            if (MyHelper.stringIsEmptyOrNull(id)) {
                // A random UUID with its dashes removed, giving 32 hex characters.
                id = UUID.randomUUID().toString().replace("-", "");
                SharedPreferences.Editor e = sp.edit();
                e.putString("SPKEY_UUID", id);
                // commit writes synchronously, so the id is persisted before the promise resolves.
                e.commit();
            }
            promise.resolve(id);
        } catch (Exception e) {
            promise.reject("RNBridge", e);
        }
    }

    @ReactMethod
    public void backup(String uniwebToken, Promise promise) {
        // Rejecting here means no network work starts without a token.
        if (MyHelper.stringIsEmptyOrNull(uniwebToken)) {
            promise.reject("RNBridge", "uniwebToken should not be null or empty");
            return;
        }
        // The upload is a blocking HTTP call, so it runs on the shared AsyncTask executor rather
        // than the bridge thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpClient client = new DefaultHttpClient();
                    HttpPost post = new HttpPost("https://api.service.example/api/v1/backup_db_file");
                    MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                    builder.addTextBody("uniwebToken", uniwebToken);
                    // The live database file from DBHelper is sent as the multipart part dbFile,
                    // next to the token as a text field.
                    builder.addPart("dbFile", new FileBody(DBHelper.getDBFile(getReactApplicationContext())));
                    post.setEntity(builder.build());
                    HttpResponse response = client.execute(post);
                    BufferedReader rd = new BufferedReader(new InputStreamReader(
                            response.getEntity().getContent(), "UTF-8"));
                    // Only the first line of the body is read, so the reply is expected to be a
                    // single-line JSON object.
                    String responseStr = rd.readLine();
                    rd.close();
                    client.getConnectionManager().shutdown();
                    JSONObject backupResult = new JSONObject(responseStr);
                    // getString throws if error is missing, which lands in the catch and rejects.
                    // An empty error value means success, and the whole reply is handed to
                    // JavaScript as a map.
                    String err = backupResult.getString("error");
                    if (MyHelper.stringIsEmptyOrNull(err)) {
                        WritableMap result = MyHelper.convertJsonToMap(backupResult);
                        promise.resolve(result);
                    } else {
                        promise.reject("RNBridge", "数据文件备份失败，请检查网络或稍后再试");
                    }
                } catch (Exception e) {
                    promise.reject("RNBridge", "数据文件备份失败，请检查网络或稍后再试");
                }
            }
        });
    }

    @ReactMethod
    public void recovery(String uniwebToken, Promise promise) {
        if (MyHelper.stringIsEmptyOrNull(uniwebToken)) {
            promise.reject("RNBridge", "uniwebToken should not be null or empty");
            return;
        }
        // The downloaded backup goes to a temporary file in the cache directory, so the live
        // database stays untouched until migration finishes.
        File dir = getReactApplicationContext().getCacheDir();
        File tmpDb;
        try {
            // Creates a uniquely named file starting with tmp_coach and ending in db. If it cannot
            // be created, the method rejects before any network call.
            tmpDb = File.createTempFile("tmp_coach", "db", dir);
        } catch (IOException e) {
            promise.reject("RNBridge", "创建临时文件失败，请检查存储空间是否已满以及倒爷的权限");
            return;
        }
        // The download runs on its own thread, off the bridge thread.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MySyncHttpClient syncHttpClient = new MySyncHttpClient();
                    syncHttpClient.addHeader("content-type", "application/x-www-form-urlencoded");
                    // The token is URL-encoded into the form body, so characters such as & or = in
                    // it cannot break the key=value pair.
                    StringEntity params = new StringEntity(String.format("uniwebToken=%s", URLEncoder.encode(uniwebToken, "UTF-8")), ContentType.APPLICATION_FORM_URLENCODED);
                    // The binary handler accepts only application/octet-stream responses; a reply
                    // with any other content type goes to onFailure.
                    String[] allowedTypes = {"application/octet-stream"};
                    syncHttpClient.post(getReactApplicationContext(), "https://api.service.example/api/v1/retrive_db_file", params, "application/x-www-form-urlencoded", new BinaryHttpResponseHandler(allowedTypes) {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                            try {
                                // The payload is written to the temp file first, and DBHelper then
                                // migrates that copy.
                                FileUtils.writeByteArrayToFile(tmpDb, binaryData);
                                final DBHelper helper = new DBHelper(getReactApplicationContext());
                                // Only migrationFinish does any work; the start and progress
                                // callbacks are left empty.
                                helper.setMigrationListener(new DBHelper.MigrationListener() {
                                    @Override
                                    public void migrationStart(String targetVer, String ourVer) {

                                    }

                                    @Override
                                    public void migrationFinish(String finalVer) {
                                        try {
                                            // The old database file is deleted first because
                                            // moveFile fails when the destination already exists.
                                            if (DBHelper.getDBFile(getReactApplicationContext()).exists()) {
                                                FileUtils.forceDelete(DBHelper.getDBFile(getReactApplicationContext()));
                                            }
                                            FileUtils.moveFile(tmpDb, DBHelper.getDBFile(getReactApplicationContext()));
                                            WritableMap res = Arguments.createMap();
                                            res.putString("status", "ok");
                                            // data carries the final version reported by the
                                            // migration.
                                            res.putString("data", finalVer);
                                            promise.resolve(res);
                                        } catch (Exception e) {
                                            promise.reject("RNBridge", "重写\ufe0f数据库失败");
                                        }
                                    }

                                    @Override
                                    public void migrationProgress(String currentVer, int currentStep, int totalSteps) {

                                    }
                                });
                                helper.migrateDB(getReactApplicationContext(), tmpDb);
                            } catch (Exception e) {
                                // On any write or migration error, the temp file is removed so
                                // failed restores do not pile up in the cache.
                                FileUtils.deleteQuietly(tmpDb);
                                promise.reject("RNBridge", "还原失败");
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                            // A non-success status, a disallowed content type or a network error
                            // all end here, with a message saying no earlier backup was found.
                            FileUtils.deleteQuietly(tmpDb);
                            promise.reject("RNBridge", "还原失败，未找到之前的备份。如确定之前备份成功，请检查网络或稍后再试，或者尝试登陆其他账号再试");
                        }
                    });
                } catch (Exception e) {

                }
            }
        });
        t.start();
    }

    @ReactMethod
    public void startAlipay(String uniwebToken, final Promise promise) {
        if (MyHelper.stringIsEmptyOrNull(uniwebToken)) {
            promise.reject("RNBridge", "uniwebToken should not be null or empty");
            return;
        }
        // The order request runs on the AsyncTask executor, off the bridge thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    MySyncHttpClient syncHttpClient = new MySyncHttpClient();
                    RequestParams params = new RequestParams();
                    params.put("uniwebToken", uniwebToken);
                    // The product id is fixed to coach_annually, and the reply's data field holds
                    // the order string passed to the payment SDK.
                    params.put("productId", "coach_annually");
                    syncHttpClient.post("https://api.service.example/api/v1/get_membership_alipay_url", params, new JsonHttpResponseHandler() {
                        // All three failure overloads reject with the same server-error message,
                        // whatever form the error body takes.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            promise.reject("RNBridge", "500 服务器错误");
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            promise.reject("RNBridge", "500 服务器错误");
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                            promise.reject("RNBridge", "500 服务器错误");
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            try {
                                // getString throws when data is absent, which rejects the promise
                                // below.
                                final String payInfo = response.getString("data");
                                Runnable payRunnable = new Runnable() {

                                    @Override
                                    public void run() {
                                        // payV2 blocks until the user leaves the payment screen,
                                        // so it runs on its own thread rather than inside the HTTP
                                        // callback.
                                        PayTask alipay = new PayTask(getCurrentActivity());
                                        Map<String, String> result = alipay.payV2(payInfo, true);
                                        WritableMap resWM = Arguments.createMap();
                                        // Every entry of the Alipay result map is copied as a
                                        // string into the event payload.
                                        for (Map.Entry<String, String> entry : result.entrySet()) {
                                            resWM.putString(entry.getKey(), entry.getValue());
                                        }
                                        // JavaScript receives the payment outcome by listening for
                                        // this event.
                                        sendEvent("RN_EVENT_ALIPAY_FINISH", resWM);
                                    }
                                };
                                Thread alipayThread = new Thread(payRunnable);
                                alipayThread.start();
                            } catch (Exception e) {
                                Log.d("===>", e.getMessage());
                                promise.reject("RNBridge", e);
                            }
                        }
                    });
                } catch (Exception e) {
                    promise.reject("RNBridge", e);
                }
            }
        });
    }

    @ReactMethod
    public void goRank() {
        // Starting an activity is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The market scheme opens this app's listing in whichever store app handles
                    // it. If none does, startActivity throws and the error is only printed.
                    Uri uri = Uri.parse("market://details?id=" + getCurrentActivity().getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getCurrentActivity().startActivity(goToMarket);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Emits obj to JavaScript under eventName from the AsyncTask executor, so it can be called
     * from payment threads.
     */
    public void sendEvent(final String eventName, final Object obj) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, obj);
            }
        });
    }
}
