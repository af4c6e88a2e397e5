/*
 * Checks how WXEntryActivity answers the result Intent it is started or resumed with, running it
 * under Robolectric with the game's native calls replaced by ShadowWXEntryActivity. Each test
 * builds an Intent carrying a result type, an error code and a login code, starts the activity
 * with it, and asserts that the activity finishes. It then reads the shadow's static recordings to
 * see what reached the game. Those recordings outlive each test, so they are cleared before every
 * one.
 */
package com.d2d.kdmj.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The activity as WeChat starts it, with the game's native calls recorded by the shadow. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWXEntryActivity.class)
public class WXEntryActivityTest {
    @Before
    public void clearNativeCalls() {
        // The shadow's fields are static and shared by every activity and test, so without this
        // reset a login recorded in one test would show up in the next test's list comparisons.
        ShadowWXEntryActivity.accountInfos.clear();
        ShadowWXEntryActivity.shareSuccesses = 0;
    }

    /**
     * Type 1 is a login result, the value SendAuth.Resp.getType returns, and the tests use type 2
     * for a share; errCode 0 is success.
     */
    static Intent result(int type, int errCode, String code) {
        return new Intent().putExtra(WXAPIFactory.EXTRA_TYPE, type).putExtra(WXAPIFactory.EXTRA_ERR_CODE, errCode)
                .putExtra(WXAPIFactory.EXTRA_CODE, code);
    }

    static WXEntryActivity start(Intent intent) {
        // setup() drives the activity through create, start and resume, so the Intent has already
        // been handled when the instance is returned.
        return Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
    }

    @Test
    public void aLoginHandsItsCodeToTheGameOnlyOnSuccess() {
        assertTrue(start(result(1, 0, "login-code")).isFinishing());
        assertEquals(Arrays.asList("login-code"), ShadowWXEntryActivity.accountInfos);
        // A refused login (errCode -4) still finishes the activity, but the list keeps only the
        // first code.
        assertTrue(start(result(1, -4, "refused-code")).isFinishing());
        assertEquals(Arrays.asList("login-code"), ShadowWXEntryActivity.accountInfos);
    }

    @Test
    public void aShareTellsTheGameOnlyOnSuccess() {
        assertTrue(start(result(2, 0, null)).isFinishing());
        assertEquals(1, ShadowWXEntryActivity.shareSuccesses);
        // A cancelled share (-2) does not add to the count, and neither share result passes
        // anything to SetAccountInfo.
        assertTrue(start(result(2, -2, null)).isFinishing());
        assertEquals(1, ShadowWXEntryActivity.shareSuccesses);
        assertEquals(Collections.emptyList(), ShadowWXEntryActivity.accountInfos);
    }

    @Test
    public void aResultDeliveredToTheRunningActivityIsHandled() {
        // Started with an empty Intent, the activity has no result to act on: it stays open and
        // calls nothing.
        ActivityController<WXEntryActivity> controller = Robolectric.buildActivity(WXEntryActivity.class, new Intent()).setup();
        assertFalse(controller.get().isFinishing());
        assertEquals(Collections.emptyList(), ShadowWXEntryActivity.accountInfos);
        Intent login = result(1, 0, "later-code");
        // newIntent hands the result to the already running activity. The assertSame below shows
        // that the activity adopts it as its own Intent before handling it.
        controller.newIntent(login);
        assertTrue(controller.get().isFinishing());
        assertSame(login, controller.get().getIntent());
        assertEquals(Arrays.asList("later-code"), ShadowWXEntryActivity.accountInfos);
    }
}
