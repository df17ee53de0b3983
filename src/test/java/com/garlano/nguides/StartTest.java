/*
 * Robolectric test that Main's overlay first holds a black background and a splash image 320
 * pixels wide, and that hide_splash_screen removes both.
 */
package com.garlano.nguides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garlano.drinkappeal.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void mainShowsTheSplashOverTheEngineViewUntilHidden() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ViewGroup engineView = main.findViewById(android.R.id.content);
        // The overlay is the first child of the first child of the content view.
        ViewGroup overlay = (ViewGroup) ((ViewGroup) engineView.getChildAt(0)).getChildAt(0);
        assertEquals(2, overlay.getChildCount());
        ImageView background = (ImageView) overlay.getChildAt(0);
        ImageView splash = (ImageView) overlay.getChildAt(1);
        assertEquals(Color.BLACK, ((ColorDrawable) background.getDrawable()).getColor());
        assertEquals(320, ((BitmapDrawable) splash.getDrawable()).getBitmap().getWidth());

        main.hide_splash_screen();
        // Hiding takes effect only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, overlay.getChildCount());
    }
}
