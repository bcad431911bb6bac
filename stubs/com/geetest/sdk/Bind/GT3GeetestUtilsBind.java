// Stand-in for the Geetest captcha SDK (a captcha service, not rebuilt here). It shows no dialog and no person
// solves a puzzle: getGeetest GETs api1, then POSTs the challenge it gave to api2 at once and hands on the reply.
// The listener is called on the main thread.
package com.geetest.sdk.Bind;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.geetest.sdk.GTCallBack;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class GT3GeetestUtilsBind {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean dialogTouch;
    private boolean debug;
    private int timeout = 10000;
    private int webviewTimeout = 10000;
    private GTCallBack gtCallBack;
    private GT3GeetestBindListener listener;

    public GT3GeetestUtilsBind(Context context) {
    }

    public void setDialogTouch(boolean dialogTouch) {
        this.dialogTouch = dialogTouch;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setWebviewTimeout(int webviewTimeout) {
        this.webviewTimeout = webviewTimeout;
    }

    public void setGtCallBack(GTCallBack gtCallBack) {
        this.gtCallBack = gtCallBack;
    }

    public void getGeetest(Context context, String api1, String api2, String lang, GT3GeetestBindListener listener) {
        this.listener = listener;
        Map<String, String> api1Params = listener.gt3CaptchaApi1();
        Map<String, String> second = listener.gt3SecondResult();
        new Thread(() -> {
            try {
                JSONObject first = new JSONObject(request(api1 + "?" + encode(api1Params), null));
                mainHandler.post(() -> {
                    listener.gt3FirstResult(first);
                    listener.gt3DialogReady();
                });
                second.put("challenge", first.getString("challenge"));
                String result = request(api2, encode(second));
                mainHandler.post(() -> listener.gt3DialogSuccessResult(result));
            } catch (Exception e) {
                mainHandler.post(() -> listener.gt3DialogOnError(String.valueOf(e)));
            }
        }).start();
    }

    /** Closes the dialog after a passed captcha, then runs the callback set by then. */
    public void gt3TestFinish() {
        gt3TestClose();
        mainHandler.post(() -> {
            if (gtCallBack != null) {
                gtCallBack.onCallBack();
            }
        });
    }

    public void gt3TestClose() {
        if (listener != null) {
            listener.gt3CloseDialog(0);
        }
    }

    private static String encode(Map<String, String> params) throws Exception {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return query.toString();
    }

    /** GETs url, or POSTs form when it is not null; an HTTP error throws, and the timeouts bound the call. */
    private String request(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(webviewTimeout);
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
