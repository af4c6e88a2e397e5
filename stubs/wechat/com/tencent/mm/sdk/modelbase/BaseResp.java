// Stand-in for the WeChat SDK's BaseResp (the real SDK is its maker's and ships with the game):
// the result that WeChat hands back, with its error code and its type.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    /**
     * The WeChat SDK's ErrCode also names the failure codes, such as ERR_USER_CANCEL (-2) and
     * ERR_AUTH_DENIED (-4); only ERR_OK is kept here.
     */
    public interface ErrCode {
        int ERR_OK = 0;
    }

    public int errCode;

    public abstract int getType();
}
