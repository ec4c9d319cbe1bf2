/*
 * Launches Audio550584 the same way the tests do and prints the toolbar title, each row's title
 * and description, the now-playing line, and the play and pause visibility. It then renders the
 * whole window into a PNG. It asserts nothing, so it fails only if launching, drawing or writing
 * the file throws.
 */
package com.torbero.JustinBieber.SongMusic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not part of the test run): starts Audio550584 from its launcher
 * intent as the host does, prints what the screen shows and writes target/app-window.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        Audio550584 activity = new Host().launch(null).get();
        View root = activity.getWindow().getDecorView();
        RecyclerView recycler = Host.rows(activity);
        System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            View row = recycler.findViewHolderForAdapterPosition(i).itemView;
            System.out.println("Row " + i + ": " + ((TextView) row.findViewById(R.id.row_title)).getText()
                    + " - " + ((TextView) row.findViewById(R.id.row_description)).getText());
        }
        System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText()
                + "  " + ((TextView) activity.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText());
        System.out.println("Play " + visibility(activity, R.id.play) + ", pause " + visibility(activity, R.id.pause));
        // The bitmap takes the decor view's laid-out size, which follows the 360x640 dp screen set
        // by the Config qualifiers. NATIVE graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory. FileOutputStream does not
        // create the target folder, so that folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/app-window.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window: target/app-window.png (" + root.getWidth() + "x" + root.getHeight() + ")");
    }

    private static String visibility(Audio550584 activity, int id) {
        // GONE and INVISIBLE both print as hidden.
        return activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
