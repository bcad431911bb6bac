// Stand-in for the Geetest captcha SDK (a captcha service, not rebuilt here): what the captcha reports to its caller.
package com.geetest.sdk.Bind;

import org.json.JSONObject;

import java.util.Map;

public interface GT3GeetestBindListener {
    void gt3CloseDialog(int num);

    Map<String, String> gt3CaptchaApi1();

    void gt3FirstResult(JSONObject jsonObject);

    void gt3DialogReady();

    void gt3GeetestStatisticsJson(JSONObject jsonObject);

    boolean gt3SetIsCustom();

    void gt3GetDialogResult(boolean success, String result);

    void gt3GetDialogResult(String result);

    Map<String, String> gt3SecondResult();

    void gt3DialogSuccessResult(String result);

    void gt3DialogOnError(String error);
}
