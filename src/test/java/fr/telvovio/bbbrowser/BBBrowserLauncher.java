package fr.telvovio.bbbrowser;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import fr.telvovio.bbbrowser.activities.BBMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, with Robolectric as the host: from the launcher, or with
 * -Durl=... as another app's link. Prints what the main screen shows and writes a screenshot into
 * target/. Left out of the normal test run; run it by name (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BBBrowserLauncher {

    @Test
    public void start() throws Exception {
        String url = System.getProperty("url", "");
        Intent intent = url.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        BBMainActivity activity = Robolectric.buildActivity(BBMainActivity.class, intent).setup().get();

        // The first tab is posted at once, the banner a second after start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        EditText address = activity.findViewById(R.id.toolbarUrlEditText);
        LinearLayout tabRows = activity.findViewById(R.id.menuTabsLayout);
        ViewGroup content = activity.findViewById(R.id.mainContentLayout);
        View dashboard = activity.findViewById(R.id.mainDashboardView);
        WebView page = null;
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof WebView && content.getChildAt(i).getVisibility() == View.VISIBLE) {
                page = (WebView) content.getChildAt(i);
            }
        }
        System.out.println("address field: \"" + address.getText() + "\"");
        System.out.println("open tabs: " + tabRows.getChildCount());
        System.out.println("page: " + (page == null ? "none (new tab page)" : page.getUrl()));
        // A page's web view lies over the dashboard; Robolectric's web view draws nothing.
        System.out.println("shortcut dashboard: " + (dashboard.isShown() && page == null ? "shown" : "covered by the page"));

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File screenshot = new File("target", "bbbrowser-screen.png");
        try (FileOutputStream out = new FileOutputStream(screenshot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + screenshot.getAbsolutePath());
    }
}
