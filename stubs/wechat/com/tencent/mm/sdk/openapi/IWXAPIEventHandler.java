// Stand-in for the WeChat SDK's IWXAPIEventHandler (the real SDK is its maker's and ships with the
// game): what handleIntent calls with the request or result it finds.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
