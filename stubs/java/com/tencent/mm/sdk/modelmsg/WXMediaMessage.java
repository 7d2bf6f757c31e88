/*
 * Stand-in for the WeChat SDK (sign-in and share service, not served under this package).
 * WeChat is not installed here: requests are recorded, handed to no app, and sendReq answers false.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
    public String title;
    public String description;
    public byte[] thumbData;
    public WXWebpageObject mediaObject;

    public WXMediaMessage(WXWebpageObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
