/*
 * The start: does the host's part under Robolectric and no more. It asks the package manager for the
 * app's launch intent, takes that activity through its lifecycle, prints the text of each visible
 * text view and saves the whole window as target/screen.png. The README's command runs it; surefire's
 * default patterns skip it, and the tests start the app through fromLauncher().
 */
package com.bellebex.voice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    /** Starts the manifest's MAIN/LAUNCHER activity and takes it to the resumed, visible state. */
    static ActivityController<? extends Activity> fromLauncher() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** The visible text views under v, in layout order. */
    static List<TextView> shown(View v) {
        List<TextView> out = new ArrayList<>();
        if (!v.isShown()) return out;
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(shown(g.getChildAt(i)));
        }
        return out;
    }

    @Test
    public void start() throws Exception {
        View decor = fromLauncher().get().getWindow().getDecorView();
        for (TextView t : shown(decor)) System.out.println(t.getText());
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
