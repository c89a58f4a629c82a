/*
 * Opens one screen, chosen by the system property screen, in Robolectric, prints its title and
 * visible rows, and draws its window into a PNG. Without the property it opens Audio275844.
 */
package com.velvalin.ringtonessamsung;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): opens the screen named by -Dscreen as the launcher does, prints its
 * title and its rows and saves a screenshot of it as target/SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        String name = System.getProperty("screen", "Audio275844");
        // The simple name is resolved in this test's own package. asSubclass throws
        // ClassCastException if that class is not an Activity.
        Activity screen = new ScreenRunner().open(Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class)).get();
        System.out.println(screen.getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        // getChildCount counts only rows the RecyclerView has laid out, not every item of its
        // adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.title)).getText() + " - " + ((TextView) row.findViewById(R.id.description)).getText());
        }
        View root = screen.getWindow().getDecorView();
        // NATIVE graphics mode makes draw produce real pixels. The bitmap takes the decor view's
        // laid-out size.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // FileOutputStream does not create folders, so the target directory must already exist.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
