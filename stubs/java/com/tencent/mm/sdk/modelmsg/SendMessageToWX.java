/*
 * Stand-in for the WeChat SDK (sign-in and share service, not served under this package).
 * WeChat is not installed here: requests are recorded, handed to no app, and sendReq answers false.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class SendMessageToWX {
    public static class Req extends BaseReq {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;
    }
}
