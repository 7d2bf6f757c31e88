/*
 * Stand-in for the WeChat SDK (sign-in and share service, not served under this package).
 * WeChat is not installed here: requests are recorded, handed to no app, and sendReq answers false.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {
    /** App ids registered with WeChat, in order. */
    public static final List<String> registeredApps = new ArrayList<String>();
    /** Requests handed to WeChat, in order. */
    public static final List<BaseReq> sentRequests = new ArrayList<BaseReq>();

    /** Extras of a reply intent: command type (1 sign-in, 2 share), error code, transaction, sign-in code. */
    public static final String EXTRA_COMMAND = "_wxapi_command_type";
    public static final String EXTRA_ERRCODE = "_wxapi_baseresp_errcode";
    public static final String EXTRA_TRANSACTION = "_wxapi_baseresp_transaction";
    public static final String EXTRA_CODE = "_wxapi_sendauth_resp_token";

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                registeredApps.add(id);
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                sentRequests.add(req);
                return false;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                Bundle extras = intent == null ? null : intent.getExtras();
                if (extras == null || !extras.containsKey(EXTRA_ERRCODE)) {
                    return false;
                }
                BaseResp resp;
                if (extras.getInt(EXTRA_COMMAND) == 1) {
                    SendAuth.Resp auth = new SendAuth.Resp();
                    auth.code = extras.getString(EXTRA_CODE);
                    resp = auth;
                } else {
                    resp = new BaseResp();
                }
                resp.errCode = extras.getInt(EXTRA_ERRCODE);
                resp.transaction = extras.getString(EXTRA_TRANSACTION);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
