// Stand-in for the Geetest captcha SDK (a captcha service, not rebuilt here): runs once the dialog has closed.
package com.geetest.sdk;

public interface GTCallBack {
    void onCallBack();
}
