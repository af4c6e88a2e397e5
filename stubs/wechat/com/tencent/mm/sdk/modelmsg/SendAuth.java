// Stand-in for the WeChat SDK's SendAuth (the real SDK is its maker's and ships with the game):
// a login result, type 1, carrying the code that the game's server exchanges for the account.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendAuth {
    /**
     * Only code is kept. The SDK's Resp also carries state, lang and country, and SendAuth there
     * has a Req class as well.
     */
    public static class Resp extends BaseResp {
        public String code;

        @Override
        public int getType() {
            return 1;
        }
    }
}
