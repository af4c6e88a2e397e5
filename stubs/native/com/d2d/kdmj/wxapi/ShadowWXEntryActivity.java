// Stand-in for the game's native library: SetAccountInfo and ShareSuccess are C++ in the game,
// which this project does not hold. Under Robolectric this shadow records what they are handed.
package com.d2d.kdmj.wxapi;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(WXEntryActivity.class)
public class ShadowWXEntryActivity extends ShadowActivity {
    public static final List<String> accountInfos = new ArrayList<String>();
    public static int shareSuccesses = 0;

    @Implementation
    protected static void SetAccountInfo(String s) {
        accountInfos.add(s);
    }

    @Implementation
    protected static void ShareSuccess() {
        shareSuccesses++;
    }
}
