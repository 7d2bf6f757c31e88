/*
 * Stand-in for the WeChat SDK (sign-in and share service, not served under this package).
 * WeChat is not installed here: requests are recorded, handed to no app, and sendReq answers false.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class SendAuth {
    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }

    public static class Resp extends BaseResp {
        public String code;
    }
}
