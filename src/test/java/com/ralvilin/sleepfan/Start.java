/*
 * Launches MainActivity through Robolectric with native graphics, draws its whole window into a
 * bitmap, writes that as a PNG under target and prints whether the application holds a sound
 * service.
 */
package com.ralvilin.sleepfan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ralvilin.sleepfan.application.AndroidApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** Starts the app as Android would (application, bound service, MainActivity) and saves its screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        // Sized from the decor view, which setup has laid out; a view with zero width or height
        // would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/sleepfan.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Sound service bound: " + (AndroidApplication.getInstance().mServer != null));
        System.out.println("Sleep Fan screen: " + png);
    }
}
