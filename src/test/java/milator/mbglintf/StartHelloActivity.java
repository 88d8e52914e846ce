/*
 * Launches the app the way the home screen does: it resolves the package's launcher intent, builds
 * HelloActivity from it under Robolectric, sets it up and makes it visible. After the main looper
 * is idled, it prints the window's view tree as an indented outline, and does the same for any
 * dialog still showing. It then draws the window into a bitmap and saves that as a PNG.
 */
package milator.mbglintf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, as a user starts the app: the launcher intent opens HelloActivity under Robolectric,
 * which is driven to resumed with the map ready; prints what the first screen shows and writes
 * target/start-screen.png. Run: mvn -q test -Dtest=StartHelloActivity
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartHelloActivity {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        HelloActivity activity = Robolectric.buildActivity(HelloActivity.class, launcher).setup().visible().get();
        // Runs the tasks the activity posted to the main thread during setup, so the printed tree
        // and the picture show the screen after that work rather than before it.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + activity.getClass().getName() + " resumed, title: " + activity.getTitle());
        View decor = activity.getWindow().getDecorView();
        print(decor, "");
        // The latest dialog may already have been dismissed, so it is printed only while it is
        // still showing; if no dialog was ever created this is null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog showing:");
            print(dialog.getWindow().getDecorView(), "");
        }
        // The bitmap takes the decor's laid-out size, and Bitmap.createBitmap rejects a zero width
        // or height, so this depends on setup having laid out the window.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: target/start-screen.png");
    }

    /**
     * Walks the tree depth first and adds two spaces of indent per level; an invisible or gone
     * view is skipped along with all of its children.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // A group is printed only when it carries text, so text-less containers vanish from the
        // outline while their children still appear at their real depth.
        if (!text.isEmpty() || !(view instanceof ViewGroup))
            System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
