/*
 * Runs the app's launch path under Robolectric with native graphics, so the window draws into a
 * real bitmap. The launcher activity is looked up through the package manager rather than named,
 * and the cast to TopDownloads fails if the manifest points elsewhere. Control waits on the looper
 * until the grid is ready, then prints the item titles to standard output and writes the drawn
 * window out as a PNG.
 */
package com.bradavo.miband5;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradavo.miband5.views.TopDownloads;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start (see README): Android's part only. Starts the server stand-in, launches the
 * manifest's launcher activity (create, start, resume), waits for the fetch, prints the grid's
 * titles and saves the window as target/top-downloads.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        Server.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        TopDownloads screen = (TopDownloads) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        RecyclerView grid = screen.findViewById(R.id.topList);
        // Both conditions are waited for because items can be in the grid before their images are,
        // and the saved picture should show both.
        Server.idleUntil(() -> grid.getChildCount() > 0 && TopDownloadsTest.imagesShown(grid));
        for (int i = 0; i < grid.getChildCount(); i++)
        {
            System.out.println(((TextView) grid.getChildAt(i).findViewById(R.id.face_title)).getText());
        }
        View window = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. ARGB_8888 saved as PNG is lossless, and
        // PNG ignores the quality argument. The target directory must already exist or the
        // FileOutputStream throws.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/top-downloads.png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
