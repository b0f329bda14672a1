/*
 * Runs after AppHarness.pointAppAtServer has aimed the app's server setting at the server
 * replacement. It resolves the launcher activity from the package manager, builds it with
 * Robolectric and waits for server answers with settle. It then prints the visible texts and tries
 * to draw the screen into a PNG. The screenshot step catches every failure, so only the printed
 * screen is sure to appear.
 */
package com.rensavo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): the server replacement runs, the app's server setting points at it, and the
 * manifest's launcher activity opens as the launcher would open it; its screen is printed and
 * drawn to target/start.png. Runs only when named: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppHarness {

    @Test
    public void start() throws Exception {
        // getLaunchIntentForPackage returns null when the manifest has no launcher activity, and
        // the next line would then throw.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is loaded by name from the intent's component, and the same intent is passed
        // in, so the activity starts with the action and category a launcher gives it; setup runs
        // create, start and resume.
        Activity first = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Server answers arrive on other threads; settle idles the main looper 16 times, 20 ms
        // apart, so their callbacks fill the screen before it is printed.
        settle();
        System.out.println("Server replacement: " + server.apiUrl());
        System.out.println("Screen: " + launch.getComponent().getShortClassName() + ", title \"" + first.getTitle() + "\"");
        // print never deepens the indent, so the output is a flat list in tree order.
        print(first.getWindow().getDecorView(), "  ");

        try {
            View root = first.getWindow().getDecorView();
            // EXACTLY specs force the decor view to 480 by 800 pixels, and layout at the same size
            // makes draw cover the whole bitmap.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            // The path is relative to the working directory, and any failure to open it is caught
            // below like a drawing failure.
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } catch (Throwable e) {
            // Catching Throwable also catches errors from the native graphics layer, so the start
            // never fails for want of a picture.
            System.out.println("No screenshot: native graphics do not draw here (" + e + ")");
        }
    }

    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText is tested before TextView because it is a TextView subclass; fields print their
        // hint and text even when the text is empty.
        if (v instanceof EditText) {
            System.out.println(indent + "[field] " + ((EditText) v).getHint() + " " + ((EditText) v).getText());
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // Clickable views such as buttons are tagged with their simple class name in brackets.
            System.out.println(indent + (v.isClickable() ? "[" + v.getClass().getSimpleName() + "] " : "")
                    + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), indent);
            }
        }
    }
}
