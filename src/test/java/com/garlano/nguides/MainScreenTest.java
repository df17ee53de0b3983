/*
 * Robolectric tests of Main's on-screen bridges: the edit box placed over the engine view, the
 * alert and OK/cancel dialogs, and Log. startMain builds Main, finds the overlay layout inside the
 * content view, and hides the splash so the overlay starts empty; this lets the helpers treat its
 * first child as the edit box. Each test then checks the views and the callbacks recorded in
 * ShadowMainActivity.calls.
 */
package com.garlano.nguides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Looper;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.EditText;

import com.garlano.drinkappeal.Main;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private ActivityController<Main> controller;
    private Main main;
    private ViewGroup overlay;

    @Before
    public void startMain() {
        ShadowMainActivity.calls.clear();
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        ViewGroup engineView = main.findViewById(android.R.id.content);
        // The overlay is the first child of the first child of the content view. StartTest shows
        // that it holds the splash images until hide_splash_screen runs.
        overlay = (ViewGroup) ((ViewGroup) engineView.getChildAt(0)).getChildAt(0);
        main.hide_splash_screen();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private EditText openEdit(String text, int inputType) {
        main.edit(text, 10, 20, 200, 40, inputType, true);
        idle();
        // The box appears only after the main looper runs, as the overlay's first child.
        return (EditText) overlay.getChildAt(0);
    }

    private static void press(EditText box, int action, int keyCode) {
        box.dispatchKeyEvent(new KeyEvent(action, keyCode));
    }

    @Test
    public void editFromAnotherThreadShowsOneBoxAndEnterSendsTheTypedTextOnce() throws Exception {
        // edit is called from a thread other than the main one and still yields a box once the
        // main looper runs.
        Thread nativeSide = new Thread(() -> main.edit("old", 10, 20, 200, 40, 0, true));
        nativeSide.start();
        nativeSide.join();
        idle();
        EditText box = (EditText) overlay.getChildAt(0);
        assertEquals("old", box.getText().toString());
        AbsoluteLayout.LayoutParams position = (AbsoluteLayout.LayoutParams) box.getLayoutParams();
        assertEquals(Arrays.asList(10, 20), Arrays.asList(position.x, position.y));

        // A second edit while one is open adds no second box.
        main.edit("second", 0, 0, 10, 10, 0, true);
        idle();
        assertEquals(1, overlay.getChildCount());

        box.setText("typed");
        // Only the key-down of Enter ends the edit; the key-up leaves the box in place.
        press(box, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER);
        assertEquals(1, overlay.getChildCount());
        press(box, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
        assertEquals(0, overlay.getChildCount());
        // The callback carries the text typed into the box, not the initial text and not the
        // second edit's text.
        assertEquals(Collections.singletonList("edit_callback(typed)"), ShadowMainActivity.calls);
    }

    @Test
    public void backRequestCloseAndConfigurationChangeEachEndAnEditOnce() {
        EditText password = openEdit("secret", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The password variation of the input type hides the text with a
        // PasswordTransformationMethod.
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        press(password, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back down and back up together yield a single callback.
        press(password, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);

        openEdit("closed", 0);
        main.request_close();
        idle();
        // A second request_close with no edit open adds no callback.
        main.request_close();
        idle();

        openEdit("rotated", 0);
        Configuration landscape = new Configuration(main.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // Two configuration changes in a row end the open edit once and leave the overlay empty.
        controller.configurationChange(main.getResources().getConfiguration());

        assertEquals(0, overlay.getChildCount());
        assertEquals(Arrays.asList("edit_callback(secret)", "edit_callback(closed)", "edit_callback(rotated)"),
                ShadowMainActivity.calls);
    }

    private static AlertDialog latestDialog() {
        // Idles first, because the dialog appears only after the main looper runs.
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    @Test
    public void alertOkQuitsOnlyWhenAsked() {
        main.alert_dialog("stay", false);
        AlertDialog stay = latestDialog();
        assertEquals("stay", shadowOf(stay).getMessage().toString());
        click(stay, DialogInterface.BUTTON_POSITIVE);
        assertFalse(stay.isShowing());
        // With false, OK only closes the dialog; with true, it also sends request_quit_callback.
        assertEquals(Collections.emptyList(), ShadowMainActivity.calls);

        main.alert_dialog("bye", true);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Collections.singletonList("request_quit_callback()"), ShadowMainActivity.calls);
    }

    @Test
    public void okCancelDialogCannotBeCancelledAndAnswersItsButton() {
        main.ok_cancel_dialog("Title", "Sure?", "Yes", "No");
        AlertDialog first = latestDialog();
        assertFalse(shadowOf(first).isCancelable());
        assertEquals("Yes", first.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(first, DialogInterface.BUTTON_POSITIVE);

        main.ok_cancel_dialog("Title", "Sure?", "Yes", "No");
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        // The positive button reports 1 and the negative button reports 2.
        assertEquals(Arrays.asList("ok_cancel_callback(1)", "ok_cancel_callback(2)"), ShadowMainActivity.calls);
    }

    @Test
    public void logWritesUnderFromJava() {
        main.Log("from native");
        assertTrue(ShadowLog.getLogsForTag("FromJava").stream().anyMatch(entry -> entry.msg.equals("from native")));
    }
}
