package com.calsario.xogame.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.calsario.xiaoaosdk.comm.XoStatisticsSdk;
import com.hf.tank.m4399.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void theFourButtonsReachTheStatisticsSdk() {
        int before = XoStatisticsSdk.events().size();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        activity.findViewById(R.id.action_menu_presenter).performClick();
        activity.findViewById(R.id.action_mode_bar).performClick();
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(login).getView()).setText("玩家一");
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String loginToast = ShadowToast.getTextOfLatestToast();

        activity.findViewById(R.id.action_mode_bar_stub).performClick();
        assertEquals("支付前", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.action_mode_close_button).performClick();
        assertEquals("支付后", ShadowToast.getTextOfLatestToast());
        controller.pause();

        List<String> events = XoStatisticsSdk.events();
        events = events.subList(before, events.size());
        assertEquals(6, events.size());
        assertEquals("session start " + MainActivity.class.getName(), events.get(0));
        assertEquals("login type switch=true", events.get(1));
        assertTrue(events.get(2).matches("login \\d+ 玩家一"));
        assertEquals("登录成功：" + events.get(2).split(" ")[1], loginToast);
        assertTrue(events.get(3).matches("recharge \\d+ 100 shop1"));
        assertTrue(events.get(4).matches("recharge success \\d+ 100 shop1"));
        assertEquals("session end " + MainActivity.class.getName(), events.get(5));
    }
}
