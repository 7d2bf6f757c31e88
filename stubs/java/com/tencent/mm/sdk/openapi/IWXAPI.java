/*
 * Stand-in for the WeChat SDK (sign-in and share service, not served under this package).
 * WeChat is not installed here: requests are recorded, handed to no app, and sendReq answers false.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean sendReq(BaseReq req);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
