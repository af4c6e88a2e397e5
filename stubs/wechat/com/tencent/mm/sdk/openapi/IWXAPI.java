// Stand-in for the WeChat SDK's IWXAPI (the real SDK is its maker's and ships with the game).
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

/**
 * Only two methods. The SDK's IWXAPI also has sendReq, sendResp and isWXAppInstalled, among
 * others.
 */
public interface IWXAPI {
    boolean registerApp(String appId);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
