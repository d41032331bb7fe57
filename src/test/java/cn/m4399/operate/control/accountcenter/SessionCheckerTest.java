package cn.m4399.operate.control.accountcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.core.SdkEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class SessionCheckerTest {

    @Test
    public void aSessionTheServerRefusesIsClearedAndInitStillFinishes() {
        RuntimeEnvironment.getApplication().getSharedPreferences("device", Context.MODE_PRIVATE)
                .edit().putString("state", "20001|dead").commit();
        Sdk.startGame();
        assertEquals("", SdkEnvironment.getInstance().getUserInfo().getState());
        assertFalse(OperateCenter.getInstance().isLogin());
    }
}
