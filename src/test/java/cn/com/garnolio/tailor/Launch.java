/*
 * Resolves the package's launcher activity, builds it with Robolectric and follows each activity
 * it starts next, printing each screen's visible texts. The last screen reached is drawn into
 * target/home.png. Native graphics mode lets the decor view render real pixels into that bitmap.
 */
package cn.com.garnolio.tailor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationBarView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way a launcher does (README "Run": mvn -q test -Prun; the default run leaves it out): the
 * manifest's MAIN/LAUNCHER activity, then each activity it starts. Prints every screen with its texts and draws the
 * last one into target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // resolveActivity finds the activity matching MAIN plus LAUNCHER within this package, and
        // its class name then drives Class.forName in the loop.
        ActivityInfo info = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
        intent.setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        System.out.println("Application: " + app.getClass().getName());
        Activity screen = null;
        // The loop ends when no activity was started, or when the started intent names no explicit
        // component; the second case is printed as not followed.
        while (intent != null && intent.getComponent() != null) {
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            // Idling the main looper runs the work posted during setup, so texts set late and
            // activities started from posted code are seen.
            shadowOf(Looper.getMainLooper()).idle();
            List<String> texts = new ArrayList<>();
            collectTexts(screen.getWindow().getDecorView(), texts);
            System.out.println(screen.getClass().getSimpleName() + ": " + texts);
            // getNextStartedActivity takes the oldest intent the screen started, or null when
            // there is none. At most one next screen is followed from each.
            intent = shadowOf(screen).getNextStartedActivity();
        }
        if (intent != null) {
            System.out.println("Not followed (outside the app): " + intent);
        }
        // The last activity built is drawn at the size its decor view was laid out to.
        View decor = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream("target/home.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/home.png (" + decor.getWidth() + "x" + decor.getHeight() + ")");
    }

    /** Texts of the TextViews on screen, and the item titles of a bottom navigation. */
    private static void collectTexts(View view, List<String> texts) {
        // A view that is not shown, or has no visible rectangle on screen, is skipped together
        // with its whole subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // A bottom navigation adds its menu item titles and returns, so its child views are not
        // visited.
        if (view instanceof NavigationBarView) {
            Menu menu = ((NavigationBarView) view).getMenu();
            for (int i = 0; i < menu.size(); i++) {
                texts.add(String.valueOf(menu.getItem(i).getTitle()));
            }
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
