package com.renvera.visorbox.app.android;


import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.renvera.visorbox.stub.VisorBoxStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric creates the manifest's Application, then this launches the manifest's
 * MAIN/LAUNCHER activity, lets the app run, prints what the screen shows and saves it as a PNG.
 * Settings are system properties; see the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppStart {

    /**
     * Only the exact value "false" turns a setting off; an unset or any other value leaves it on.
     */
    private static boolean setting(String name) {
        return !"false".equals(System.getProperty("visorbox." + name));
    }

    @Test
    public void start() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // The four flags, in order, are BLE support, Bluetooth on, GPS on and permissions granted.
        Phone.setUp(app, setting("ble"), setting("bluetooth"), setting("gps"), setting("permissions"));
        VisorBoxStandIn devices = VisorBoxStandIn.fromFile(app, "stubs/visorboxes.json");
        devices.start();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first launcher activity in the app's own package; with none, get(0) throws.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(app, info.activityInfo.name);
        // setup drives the activity through create, start, resume and visible.
        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();

        // The run time is given in seconds and defaults to 15, so 15000 milliseconds; a value that
        // is not a number throws.
        Phone.run(Long.parseLong(System.getProperty("visorbox.seconds", "15")) * 1000);

        View screen = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(screen, "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was shown and then dismissed is not printed.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView(), "");
        }
        // The bitmap takes the decor view's laid-out size, which follows the screen qualifiers in
        // the class's Config annotation.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory of the run.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen saved to " + png.getAbsolutePath());
        devices.stop();
    }

    private static void print(View view, String indent) {
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty text falls back to the hint, and a view with neither prints nothing.
            if (textView.getText().length() > 0) {
                System.out.println(indent + textView.getText());
            } else if (textView.getHint() != null) {
                System.out.println(indent + "(hint: " + textView.getHint() + ")");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each level of depth adds two spaces.
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
