/*
 * Runs one screen as a program: TestHost.start prepares the application, then the activity named
 * by the screen property is built and brought to the resumed state. It prints the toolbar title,
 * the visible text of each laid-out list row and of the player bar, and draws the decor view into
 * a PNG under target/. findList and texts walk the view tree depth-first; texts turns a missing
 * view into an empty string.
 */
package com.vellano.g.ade.offline;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: runs one screen as the launcher would (the manifest's Application, then the
 * activity), prints what it shows and writes a screenshot to target/. Pick the screen with
 * -Dscreen=Audio480385|Audio489992|Audio489994 (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenLauncher {
    @Test
    public void start() throws Exception {
        TestHost.start();
        final String screen = System.getProperty("screen", "Audio480385");
        // The property holds only the simple name, and the package is taken from this class; an
        // unknown name throws ClassNotFoundException, and a class that is not an Activity throws
        // ClassCastException.
        final Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + screen)
                .asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible; idling the main looper then
        // runs posted work, so the list has rows attached.
        final Activity activity = Robolectric.buildActivity(type).setup().get();
        shadowOf(getMainLooper()).idle();
        final View root = activity.getWindow().getDecorView();
        final Toolbar toolbar = root.findViewById(R.id.toolbar);
        System.out.println("Screen:  " + screen + " (application " + activity.getApplication().getClass().getSimpleName() + ")");
        // Screens without an R.id.toolbar view fall back to the activity title.
        System.out.println("Toolbar: " + (toolbar == null ? activity.getTitle() : toolbar.getTitle()));
        final RecyclerView list = findList(root);
        if (list != null) {
            // getChildCount counts only the row views currently attached, not every item in the
            // adapter.
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("Row " + (i + 1) + ":   " + texts(list.getChildAt(i)));
            }
        }
        // If the screen has no music_controls view, findViewById returns null and texts prints
        // nothing, because null fails every instanceof check.
        System.out.println("Player:  " + texts(root.findViewById(R.id.music_controls)));
        // The decor view must already be laid out: a zero width or height makes createBitmap
        // throw.
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must exist, or FileOutputStream throws FileNotFoundException.
        final File png = new File("target", screen + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Returns the first RecyclerView in depth-first child order, or null; once a match is found,
     * its own children are not searched.
     */
    private static RecyclerView findList(final View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final RecyclerView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String texts(final View view) {
        if (view instanceof TextView) {
            final CharSequence text = ((TextView) view).getText();
            // A TextView counts only when visible and non-empty, so a visible total of "0:00"
            // gives "[0:00] " and a hidden label gives "".
            return view.getVisibility() == View.VISIBLE && text.length() > 0 ? "[" + text + "] " : "";
        }
        final StringBuilder builder = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                builder.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return builder.toString();
    }
}
