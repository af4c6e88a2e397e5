/*
 * Receives callbacks from the WeChat SDK and passes their results to native code. onCreate creates
 * and registers the API object and hands it the launching intent, and onNewIntent does the same
 * for later intents, so the SDK calls onReq and onResp with this activity as handler. onResp
 * passes the authorization code to the native SetAccountInfo, calls the native ShareSuccess after
 * a successful send, and finishes the activity in every branch.
 */
package com.d2d.kdmj.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{

	private IWXAPI api;
	private final String APP_ID = "YOUR_WECHAT_APP_ID"; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, APP_ID, false);
		api.registerApp(APP_ID); 
		api.handleIntent(getIntent(), this);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so that getIntent returns the latest one rather than the intent
		// that first started the activity.
		setIntent(intent);
		api.handleIntent(intent, this);
	}
	
	@Override
	public void onReq(BaseReq req) {
		
	}

	@Override
	public void onResp(BaseResp resp) {
		switch(resp.getType()){
		case 1: // authorization response
			switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				SendAuth.Resp newResp = (SendAuth.Resp) resp;
				// Only the authorization code goes to native code, and only when errCode is
				// ERR_OK.
				SetAccountInfo(newResp.code);
				finish();
				break;

			default:
				finish();
				break;
			}
		break;
		case 2: // message sent to WeChat
			if(resp.errCode == BaseResp.ErrCode.ERR_OK){
				ShareSuccess();
			}
		// Case 2 has no break, so it falls through to here, and the activity finishes whether or
		// not the send succeeded.
		default:
			finish();
		}
		
	}

	private static native void SetAccountInfo(String s);
	private static native void ShareSuccess();
}
