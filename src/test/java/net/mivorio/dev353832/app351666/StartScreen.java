/*
 * Launches each named screen, or every launcher screen in the manifest, with a fresh ScreenRunner,
 * checks that its window has a size after settling, and writes what the decor view draws as a PNG.
 * When the screen property is absent or empty, the list comes from a package manager query for
 * this package's launcher activities, cut down to simple class names.
 */
package net.mivorio.dev353832.app351666;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts a screen the way the launcher does, lets it settle and saves what it draws to
 * target/screens/NAME.png: `mvn -B test -Dtest=StartScreen -Dscreen=Audio41078`. Without -Dscreen
 * it starts every launcher screen of the manifest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void startsAndDraws() throws Exception {
        List<String> screens = new ArrayList<>();
        String named = System.getProperty("screen");
        if (named != null && !named.isEmpty()) {
            screens.add(named);
        } else {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
                // Only the text after the last dot is kept, for example app351666.Audio41078 gives
                // Audio41078, and ScreenRunner.PREFIX puts the package back.
                screens.add(info.activityInfo.name.substring(info.activityInfo.name.lastIndexOf('.') + 1));
            }
        }
        assertFalse("no launcher screen", screens.isEmpty());
        File dir = new File("target/screens");
        dir.mkdirs();
        for (String name : screens) {
            // Each screen gets its own runner, and the finally block stops it, freeing port 8080
            // before the next one starts.
            ScreenRunner runner = new ScreenRunner();
            try {
                Activity screen = runner.start(Class.forName(ScreenRunner.PREFIX + name).asSubclass(Activity.class));
                View decor = screen.getWindow().getDecorView();
                assertTrue(name + " has no size", decor.getWidth() > 0 && decor.getHeight() > 0);
                // The bitmap matches the decor's size, and the class's NATIVE graphics mode makes
                // draw produce real pixels.
                Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                decor.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
                    // PNG is lossless, so the quality argument has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            } finally {
                runner.stop();
            }
        }
    }
}
