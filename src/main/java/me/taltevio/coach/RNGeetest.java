/*
 * Wraps the Geetest captcha SDK as a React Native module. JavaScript may set debug mode, calls
 * initManager once with two endpoints, then calls startCaptcha with a messageId for each
 * challenge. initManager must run first, because startCaptcha uses the shared SDK instance and the
 * endpoints it stores. The captcha dialog is driven on the main looper. Its listener turns the
 * dialog's outcome into a GeetestValidationFinished event tagged with the caller's messageId,
 * carrying result 0 and the token on success or result 1 and an empty token otherwise.
 */
package me.taltevio.coach;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.geetest.sdk.Bind.GT3GeetestBindListener;
import com.geetest.sdk.Bind.GT3GeetestUtilsBind;
import com.geetest.sdk.GTCallBack;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RNGeetest extends ReactContextBaseJavaModule {
    private String TAG = "RNGeetest";
    private Boolean debug = false;
    /**
     * Created once by initManager and reused by every startCaptcha call.
     */
    private GT3GeetestUtilsBind gt3GeetestUtils = null;
    /**
     * Passed as the SDK's api1 and api2 arguments on each startCaptcha.
     */
    private String mApi1 = null;
    private String mApi2 = null;


    public RNGeetest(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return TAG;
    }

    @ReactMethod
    public void setDebugMode(Boolean v) {
        // Read only when initManager builds the SDK instance, so changing it afterwards has no
        // effect on that instance.
        debug = v;
    }

    @ReactMethod
    public void initManager(String api1, String api2) {
        // Repeat calls return early, so the endpoints, activity and debug flag from the first call
        // stay in force.
        if (gt3GeetestUtils != null) {
            return;
        }
        // The SDK is bound to whichever activity is current at this moment.
        Activity context = getCurrentActivity();
        gt3GeetestUtils = new GT3GeetestUtilsBind(context);
        gt3GeetestUtils.setDialogTouch(true);

        gt3GeetestUtils.setDebug(debug);


        // 设置加载webview超时时间，单位毫秒
        gt3GeetestUtils.setTimeout(5000);

        // 设置webview请求超时，单位毫秒
        gt3GeetestUtils.setWebviewTimeout(5000);

        mApi1 = api1;
        mApi2 = api2;


    }

    @ReactMethod
    public void startCaptcha(String messageId) {
        Context ctx = getCurrentActivity();
        GT3GeetestUtilsBind utils = gt3GeetestUtils;
        // The dialog is shown from the main looper because it is UI work.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                utils.getGeetest(ctx, mApi1, mApi2, "", new GT3GeetestBindListener() {
                    @Override
                    public void gt3CloseDialog(int i) {
                        Log.i(TAG, "gt3CloseDialog-->num: " + i);
                    }

                    @Override
                    public Map<String, String> gt3CaptchaApi1() {
                        Log.i(TAG, "gt3CaptchaApi1");
                        Map<String, String> map = new HashMap<>();
                        // The returned map holds a time field with the current epoch milliseconds
                        // as a string.
                        map.put("time", System.currentTimeMillis() + "");
                        return map;

                    }

                    @Override
                    public void gt3FirstResult(JSONObject jsonObject) {
                        Log.i(TAG, "gt3FirstResult-->" + jsonObject);

                    }

                    @Override
                    public void gt3DialogReady() {
                        Log.i(TAG, "gt3DialogReady");
                    }

                    @Override
                    public void gt3GeetestStatisticsJson(JSONObject jsonObject) {
                        Log.i(TAG, "gt3GeetestStatisticsJson-->" + jsonObject);
                    }

                    @Override
                    public boolean gt3SetIsCustom() {
                        Log.i(TAG, "gt3SetIsCustom");
                        return false;
                    }

                    @Override
                    public void gt3GetDialogResult(boolean success, String result) {
                    }

                    @Override
                    public void gt3GetDialogResult(String result) {
                        Log.i(TAG, "gt3GetDialogResult-->" + result);
                    }

                    @Override
                    public Map<String, String> gt3SecondResult() {
                        Log.i(TAG, "gt3SecondResult");
                        Map<String, String> map = new HashMap<>();
                        map.put("test", "test");
                        return map;
                    }

                    @Override
                    public void gt3DialogSuccessResult(String result) {
                        Log.i(TAG, "gt3DialogSuccessResult-->" + result);
                        // An empty result counts as a failure and closes the dialog.
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                JSONObject res_json = new JSONObject(result);
                                String status = res_json.getString("status");
                                // Only a status of success yields a token. Any other status, or
                                // JSON lacking status or token, reports result 1 through the
                                // branches below or the catch.
                                if ("success".equals(status)) {
                                    final String token = res_json.getString("token");
                                    gt3GeetestUtils.gt3TestFinish();

                                    // The token is sent only when the SDK's finish callback fires,
                                    // so JavaScript hears of success after the dialog has wrapped
                                    // up.
                                    gt3GeetestUtils.setGtCallBack(new GTCallBack() {
                                        @Override
                                        public void onCallBack() {
                                            sendGeetestResult2RN(0, token, messageId);
                                        }
                                    });
                                } else {
                                    gt3GeetestUtils.gt3TestClose();
                                    sendGeetestResult2RN(1, "", messageId);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                sendGeetestResult2RN(1, "", messageId);
                            }
                        } else {
                            gt3GeetestUtils.gt3TestClose();
                            sendGeetestResult2RN(1, "", messageId);
                        }
                    }

                    @Override
                    public void gt3DialogOnError(String error) {
                        Log.i(TAG, "gt3DialogOnError-->" + error);
                        // SDK errors are reported as a failure under the same messageId.
                        sendGeetestResult2RN(1, "", messageId);
                    }
                });
            }
        });
    }

    /**
     * For example, a failed challenge with messageId m7 emits {result: 1, token: "", messageId:
     * "m7"} from the AsyncTask executor.
     */
    protected void sendGeetestResult2RN(final int result, final String token, final String messageId) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                WritableMap resultMap = Arguments.createMap();
                resultMap.putInt("result", result);
                resultMap.putString("token", token);
                resultMap.putString("messageId", messageId);
                getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("GeetestValidationFinished", resultMap);
            }
        });
    }


}
