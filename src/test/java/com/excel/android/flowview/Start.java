/*
 * Starts the app at an 800 by 1280 dp screen with native graphics, clicks each tab in turn and
 * draws the window into a PNG. Each file is named by the tab's index and fragment tag.
 */
package com.excel.android.flowview;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TabWidget;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: starts the app as Android does and saves a picture of each tab under
 * target/start/. Run with: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class Start extends AppTestBase {

    /**
     * Uses a test method only to get Robolectric's started app and graphics.
     */
    @Test
    public void saveEachTab() throws Exception {
        start();
        File dir = new File("target/start");
        dir.mkdirs();
        TabWidget tabs = activity.findViewById(android.R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabs.getChildTabViewAt(i).performClick();
            idle();
            View root = activity.getWindow().getDecorView();
            // The bitmap matches the laid-out decor view, so the whole window is drawn, not just
            // the tab content.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The index keeps the files in tab order, and the tag names the tab shown.
            File png = new File(dir, i + "-" + activity.getSupportFragmentManager()
                    .findFragmentById(R.id.realtabcontent).getTag() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
            }
            System.out.println("saved " + png);
        }
    }
}
