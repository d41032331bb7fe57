package cn.m4399.operate.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import cn.m4399.operate.OperateCenter;
import cn.m4399.recharge.utils.common.ResourceUtils;

import demo.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class NameAuthenticationDialogTest {
    /**
     * Eighteen characters ending in X.
     */
    private static final String ADULT_ID = "11010119900101123X";
    /**
     * The birth year is always ten years before the current year, so this holder stays a minor
     * whenever the test runs.
     */
    private static final String MINOR_ID = "110101" + (java.time.LocalDate.now().getYear() - 10) + "01011234";
    /**
     * Every value passed to the callback, in order.
     */
    private final List<Integer> states = new ArrayList<>();

    private static View view(Dialog dialog, String id) {
        return dialog.findViewById(ResourceUtils.getId(id));
    }

    private Dialog openForm() {
        // not yet checked, whatever an earlier test sent
        Sdk.server().state.accounts.get("tank01").remove("id_checked");
        Sdk.server().state.accounts.get("tank01").remove("idcard_state");
        // Sign-in comes after clearing the flags, so the client sees an unchecked account.
        MainActivity activity = Sdk.startGameSignedIn("tank01");
        OperateCenter.getInstance().nameAuthentication(activity, states::add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof NameAuthenticationDialog);
        return dialog;
    }

    private static void fill(Dialog dialog, String name, String id) {
        ((EditText) view(dialog, "id_bind_realname")).setText(name);
        ((EditText) view(dialog, "id_bind_identify")).setText(id);
        view(dialog, "id_bind_submit").performClick();
    }

    @Test
    public void anAdultIsAuthenticatedOnTheServer() {
        Dialog dialog = openForm();
        fill(dialog, "张三", ADULT_ID);
        Sdk.await("auth answered", () -> !states.isEmpty(), 5000);
        assertEquals("[1]", states.toString());
        // Success closes the form, and the account object reports the check.
        assertFalse(dialog.isShowing());
        assertTrue(OperateCenter.getInstance().getCurrentAccount().isIdChecked());
    }

    @Test
    public void aMinorSeesTheUnderAgeDialogAndMayGoOn() {
        // After cancelling the under-age dialog, 1 is still reported.
        fill(openForm(), "李四", MINOR_ID);
        Dialog underAge = ShadowDialog.getLatestDialog();
        assertTrue(underAge instanceof UnderAgeDialog);
        view(underAge, "id_bind_cancel").performClick();
        Sdk.await("auth answered", () -> !states.isEmpty(), 5000);
        assertEquals("[1]", states.toString());
    }

    @Test
    public void cancellingShowsTheTipWhichReopensTheForm() {
        Dialog dialog = openForm();
        ((EditText) view(dialog, "id_bind_realname")).setText("王五");
        // cancel(), not dismiss(), is what brings up the tip; the 10 ms idle lets it show.
        dialog.cancel();
        Sdk.idleFor(10);
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip instanceof UnPerfectTipDialog);
        view(tip, "m4399_ope_id_tv_write").performClick();
        Sdk.idleFor(10);
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again instanceof NameAuthenticationDialog && again.isShowing());
        // The reopened form keeps what was typed before cancelling.
        assertEquals("王五", ((EditText) view(again, "id_bind_realname")).getText().toString());
    }

    @Test
    public void theFormKeepsToItsInputRules() {
        Dialog dialog = openForm();
        EditText name = (EditText) view(dialog, "id_bind_realname");
        // Characters that are not Chinese are dropped as they are set: "张a1" keeps only "张".
        name.setText("张a1");
        assertEquals("张", name.getText().toString());
        // All 40 digits are dropped, leaving only the two Chinese characters.
        name.setText("1234567890123456789012345678901234567890张三");
        assertEquals("张三", name.getText().toString());
        EditText id = (EditText) view(dialog, "id_bind_identify");
        // The ID field keeps the first 18 of these 22 digits.
        id.setText("1101011990010112345678");
        assertEquals("110101199001011234", id.getText().toString());
        // Latin letters are filtered as above, so submit sees no usable name and shows the
        // Chinese-only toast.
        fill(dialog, "Tom", ADULT_ID);
        Sdk.idleFor(50);
        assertEquals(ResourceUtils.getString("m4399_ope_bind_id_real_name_limit_chinese"), ShadowToast.getTextOfLatestToast());

        // This checks the keyboard path. After 16 digits a letter is refused and a digit is taken
        // as the 17th character. Y is refused and X is taken as the 18th. Nothing fits after 18.
        InputConnection idInput = id.onCreateInputConnection(new EditorInfo());
        id.setText("1101011990010112");
        id.setSelection(16);
        assertFalse(idInput.commitText("a", 1));
        assertTrue(idInput.commitText("3", 1));
        assertFalse(idInput.commitText("Y", 1));
        assertTrue(idInput.commitText("X", 1));
        assertFalse(idInput.commitText("1", 1));
        // The name's own input connection refuses "a1" as well.
        assertFalse(name.onCreateInputConnection(new EditorInfo()).commitText("a1", 1));
    }

    @Test
    public void notSignedInGivesOnlyAToast() {
        MainActivity activity = Sdk.startGame();
        OperateCenter.getInstance().nameAuthentication(activity, states::add);
        Sdk.idleFor(50);
        assertEquals(ResourceUtils.getString("m4399_ope_error_unlogin"), ShadowToast.getTextOfLatestToast());
        // Without sign-in there is only the toast and no form.
        assertFalse(ShadowDialog.getLatestDialog() instanceof NameAuthenticationDialog);
    }
}
