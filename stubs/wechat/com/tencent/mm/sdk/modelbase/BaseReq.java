// Stand-in for the WeChat SDK's BaseReq (the real SDK is its maker's and ships with the game):
// a request from WeChat, which the activity receives but does not act on.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
