/*
 * Stand-in for the WeChat SDK (sign-in and share service, not served under this package).
 * WeChat is not installed here: requests are recorded, handed to no app, and sendReq answers false.
 */
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
    public int errCode;
    public String transaction;

    public static class ErrCode {
        public static final int ERR_OK = 0;
        public static final int ERR_USER_CANCEL = -2;
        public static final int ERR_AUTH_DENIED = -4;
    }
}
