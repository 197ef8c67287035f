/*
 * Shows a dialog that turns the web view's current page into a home-screen shortcut, using as icon
 * either the page favicon or a scaled screenshot of the visible region. The constructor wires the
 * buttons and then calls reloadDatas, which fills in the URL and title, captures the screenshot at
 * once and gets the favicon from a given bitmap or a Picasso download. selectedIcon, favIcon,
 * iconBitmap and imageLoaded are shared between the click listeners, the Picasso callbacks and
 * saveAction. saveAction requests a pinned shortcut from Android O on, or sends an
 * install-shortcut broadcast before it, and then dismisses the dialog.
 */
package fr.telvovio.bbbrowser.views;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import fr.telvovio.bbbrowser.R;
import fr.telvovio.bbbrowser.activities.BBMainActivity;
import fr.telvovio.bbbrowser.utils.BBUtils;

import java.util.ArrayList;
import java.util.List;

public class BBAddHomeScreenDialog extends Dialog {

    /**
     * Selects which of the two candidate bitmaps saveAction uses, and which highlight background
     * updateSelectedIcon shows.
     */
    public enum HomeScreenIcon {
        HomeScreenIconFav,
        HomeScreenIconScreenshot;
    }

    // Model

    private HomeScreenIcon selectedIcon;
    private final String favIconUrl;
    /**
     * Starts as the caller's bitmap and is replaced by the downloaded one on success; after a
     * failed download the caller's bitmap stays here.
     */
    private Bitmap favIcon;
    /**
     * Screenshot icon built once by getIconBitmap in reloadDatas; null when there is no web view
     * or the capture returned nothing.
     */
    private Bitmap iconBitmap;
    /**
     * Becomes true once the favicon path settles, on success or failure, or at once when only a
     * ready bitmap is given; the favicon tile's listener reads it to allow or block saving.
     */
    private boolean imageLoaded;
    // Picasso holds its target weakly, so the dialog keeps the pending one.
    private Target faviconTarget;

    // Views

    private final View addHomeScreenFaviconBackgroundView;
    private final ImageButton addHomeScreenFaviconImageButton;
    private final ProgressBar addHomeScreenFaviconLoader;
    private final View addHomeScreenIconBackgroundView;
    private final ImageButton addHomeScreenIconImageButton;
    private final TextView addHomeScreenUrlTextView;
    private final EditText addHomeScreenTitleEditText;
    private final BBCustomButton addHomeScreenSaveButton;

    private final Context context;
    private final WebView webView;

    /**
     * favIconUrl and favIcon may be null. setContentView must run before the findViewById lookups
     * below, because they search the inflated layout.
     */
    public BBAddHomeScreenDialog(final Context context, final WebView webView, final String favIconUrl, final Bitmap favIcon) {
        super(context);

        setContentView(R.layout.dialog_add_home_screen);

        this.context = context;
        this.webView = webView;
        this.favIconUrl = favIconUrl;
        this.favIcon = favIcon;
        this.imageLoaded = false;

        this.addHomeScreenFaviconBackgroundView = findViewById(R.id.addHomeScreenFaviconBackgroundView);
        this.addHomeScreenFaviconImageButton = findViewById(R.id.addHomeScreenFaviconImageButton);
        // Choosing the favicon keeps saving blocked until the favicon load has settled, since
        // favIcon may still be null or only the caller's bitmap.
        this.addHomeScreenFaviconImageButton.setOnClickListener(view -> {
            selectedIcon = HomeScreenIcon.HomeScreenIconFav;
            updateSelectedIcon();
            if (imageLoaded) {
                activateSaveButton();
            } else {
                disableSaveButton();
            }
        });
        this.addHomeScreenFaviconLoader = findViewById(R.id.addHomeScreenFaviconLoader);
        this.addHomeScreenIconBackgroundView = findViewById(R.id.addHomeScreenIconBackgroundView);
        this.addHomeScreenIconImageButton = findViewById(R.id.addHomeScreenIconImageButton);
        // The screenshot exists as soon as reloadDatas has run, so this choice enables saving
        // right away; the favicon spinner is shown again if that load is still pending.
        this.addHomeScreenIconImageButton.setOnClickListener(view -> {
            selectedIcon = HomeScreenIcon.HomeScreenIconScreenshot;
            updateSelectedIcon();
            activateSaveButton();
            if (!imageLoaded) {
                addHomeScreenFaviconLoader.setVisibility(View.VISIBLE);
            }
        });
        this.addHomeScreenUrlTextView = findViewById(R.id.addHomeScreenUrlTextView);
        this.addHomeScreenTitleEditText = findViewById(R.id.addHomeScreenTitleEditText);

        final BBCustomImageButton addHomeScreenDeleteImageButton = findViewById(R.id.addHomeScreenDeleteImageButton);
        addHomeScreenDeleteImageButton.setOnClickListener(view -> addHomeScreenTitleEditText.setText(""));

        final BBCustomButton addHomeScreenCancelButton = findViewById(R.id.addHomeScreenCancelButton);
        addHomeScreenCancelButton.setOnClickListener(view -> {
            BBUtils.hideKeyboard(context, addHomeScreenTitleEditText);
            dismiss();
        });

        this.addHomeScreenSaveButton =findViewById(R.id.addHomeScreenSaveButton);
        this.addHomeScreenSaveButton.setOnClickListener(view -> {
            BBUtils.hideKeyboard(context, addHomeScreenTitleEditText);
            saveAction();
        });

        // Runs last because it uses every view looked up above.
        reloadDatas();
    }

    /**
     * Picks the favicon source in order: a non-empty URL is downloaded, with the given bitmap as
     * fallback; else a given bitmap is used as is; else a favicon URL derived from the page URL is
     * downloaded. With a null web view it returns before touching any view.
     */
    private void reloadDatas() {
        if (this.webView == null) {
            return;
        }

        // Default selectedIcon

        this.selectedIcon = HomeScreenIcon.HomeScreenIconFav;
        updateSelectedIcon();

        // Favicon

        if (this.favIconUrl != null && this.favIconUrl.length() > 0) {

            // Both outcomes mark the favicon as settled and enable saving, so a failed download
            // cannot leave the dialog blocked; on failure the caller's bitmap, if any, is shown.
            faviconTarget = new Target() {

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    imageLoaded = true;
                    favIcon = bitmap;
                    addHomeScreenFaviconImageButton.setImageBitmap(bitmap);
                    activateSaveButton();
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    imageLoaded = true;
                    if (favIcon != null) {
                        addHomeScreenFaviconImageButton.setImageBitmap(favIcon);
                    }
                    activateSaveButton();
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };

            Picasso.get()
                    .load(this.favIconUrl)
                    .into(faviconTarget)
                    ;
        } else if (this.favIcon != null) {
            imageLoaded = true;
            addHomeScreenFaviconImageButton.setImageBitmap(this.favIcon);
            activateSaveButton();
        } else {
            // Same as above, but with no bitmap to fall back on: after a failure favIcon stays
            // null and saveAction uses the launcher icon.
            faviconTarget = new Target() {

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    imageLoaded = true;
                    favIcon = bitmap;
                    addHomeScreenFaviconImageButton.setImageBitmap(bitmap);
                    activateSaveButton();
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    imageLoaded = true;
                    activateSaveButton();
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };

            Picasso.get()
                    .load(BBUtils.getFaviconUrlString(this.webView.getUrl()))
                    .into(faviconTarget);
        }

        // iconBitmap

        this.iconBitmap = getIconBitmap();
        addHomeScreenIconImageButton.setImageBitmap(iconBitmap);

        // Url

        addHomeScreenUrlTextView.setText(this.webView.getUrl());

        // Title

        addHomeScreenTitleEditText.setText(this.webView.getTitle());
    }

    /**
     * Shows exactly one of the two highlight backgrounds; any value other than the favicon choice,
     * null included, highlights the screenshot tile.
     */
    private void updateSelectedIcon() {
        if (this.selectedIcon == HomeScreenIcon.HomeScreenIconFav) {
            addHomeScreenFaviconBackgroundView.setVisibility(View.VISIBLE);
            addHomeScreenIconBackgroundView.setVisibility(View.GONE);
        } else {
            addHomeScreenFaviconBackgroundView.setVisibility(View.GONE);
            addHomeScreenIconBackgroundView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Enabling saving also hides the favicon spinner.
     */
    private void activateSaveButton() {
        addHomeScreenFaviconLoader.setVisibility(View.GONE);
        addHomeScreenSaveButton.setEnabled(true);
    }

    private void disableSaveButton() {
        addHomeScreenSaveButton.setEnabled(false);
    }

    /**
     * Scales the capture to a width of 48 dp in pixels, keeping the aspect ratio, then crops
     * anything taller to a square from the top-left. Example: density 2.0 gives 96 px; a 1080x1920
     * capture scales to 96x170 (184320/1080 rounded down) and is cropped to 96x96, the top of the
     * page. A capture wider than tall ends up shorter than 96 and is not cropped.
     */
    private Bitmap getIconBitmap() {

        if (this.webView == null) {
            return null;
        }

        Bitmap icon = BBUtils.getBitmapForVisibleRegion(this.webView);

        if (icon != null) {
            DisplayMetrics displayMetrics = this.context.getResources().getDisplayMetrics();
            int targetIconSize = (int) (48 * displayMetrics.density);

            int targetIconHeight = icon.getHeight() * targetIconSize / icon.getWidth();

            // Passing false turns off bitmap filtering for the scale.
            Bitmap scaledIcon = Bitmap.createScaledBitmap(icon, targetIconSize, targetIconHeight, false);

            if (scaledIcon != null && scaledIcon.getHeight() > targetIconSize) {
                scaledIcon = Bitmap.createBitmap(scaledIcon, 0, 0, targetIconSize, targetIconSize);
            }

            icon = scaledIcon;
        }

        return icon;
    }

    /**
     * Builds the shortcut from the title field, the page URL and the chosen icon, then reports
     * success or error with a toast. Any exception thrown by the shortcut calls lands in the catch
     * and is logged.
     */
    private void saveAction() {

        if (this.webView == null) {
            return;
        }

        try {
            String label;
            // An empty field falls back to the page title, and a null title to an empty string.
            // The result is then cut to 25 characters, so a 30-character title keeps its first 25.
            if (addHomeScreenTitleEditText.getText().length() > 0) {
                label = addHomeScreenTitleEditText.getText().toString();
            } else {
                label = this.webView.getTitle();
            }
            if (label == null) {
                label = "";
            }
            if (label.length() > 25) {
                label = label.substring(0, 25);
            }

            // Pinned shortcuts need API 26; older releases use the launcher install-shortcut
            // broadcast below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                ShortcutManager shortcutManager = this.context.getSystemService(ShortcutManager.class);

                // When pinning is unsupported, nothing is requested and the flow goes on to the
                // success toast.
                if (shortcutManager != null && shortcutManager.isRequestPinShortcutSupported()) {

                    // Remove any dynamic shortcut for this URL

                    List<String> dynamicShortcutIds = new ArrayList<>();
                    // The page URL is also the shortcut ID below, so this removes a dynamic
                    // shortcut with that ID before pinning one under it.
                    dynamicShortcutIds.add(this.webView.getUrl());
                    shortcutManager.removeDynamicShortcuts(dynamicShortcutIds);

                    Icon icon;

                    // The chosen bitmap is used only if it is present; otherwise the app launcher
                    // icon is used.
                    if (this.favIcon != null && this.selectedIcon == HomeScreenIcon.HomeScreenIconFav) {
                        icon = Icon.createWithBitmap(this.favIcon);
                    } else if (this.iconBitmap != null && this.selectedIcon == HomeScreenIcon.HomeScreenIconScreenshot) {
                        icon = Icon.createWithBitmap(this.iconBitmap);
                    } else {
                        icon = Icon.createWithResource(this.context, R.mipmap.ic_launcher);
                    }

                    // This intent opens the page URL with whatever handles ACTION_VIEW, while the
                    // path before O targets BBMainActivity directly.
                    ShortcutInfo shortcutInfo =
                            new ShortcutInfo.Builder(this.context, this.webView.getUrl())
                                    .setShortLabel(label)
                                    .setLongLabel(label)
                                    .setIcon(icon)
                                    .setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(this.webView.getUrl())))
                                    .build();

                    Intent pinnedShortcutCallbackIntent = shortcutManager.createShortcutResultIntent(shortcutInfo);

                    // The system sends this broadcast once the user accepts the pin request.
                    shortcutManager.requestPinShortcut(shortcutInfo, PendingIntent.getBroadcast(this.context, 0, pinnedShortcutCallbackIntent, 0).getIntentSender());
                }

            } else {
                // The legacy shortcut launches BBMainActivity with the page URL as its data.
                Intent launchIntent = new Intent(this.context.getApplicationContext(), BBMainActivity.class);
                launchIntent.setData(Uri.parse(this.webView.getUrl()));

                Intent intent = new Intent();
                intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
                intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);

                if (this.favIcon != null && this.selectedIcon == HomeScreenIcon.HomeScreenIconFav) {
                    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, this.favIcon);
                } else if (this.iconBitmap != null && this.selectedIcon == HomeScreenIcon.HomeScreenIconScreenshot) {
                    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, this.iconBitmap);
                } else {
                    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this.context.getApplicationContext(), R.mipmap.ic_launcher));
                }

                // Launcher action that installs the shortcut described by the extras above.
                intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                this.context.getApplicationContext().sendBroadcast(intent);
            }

            Toast.makeText(this.context.getApplicationContext(),
                    this.context.getString(R.string.add_home_screen_message), Toast.LENGTH_SHORT).show();

        }catch(Exception e) {
            BBUtils.log("BBAddHomeScreenDialog","Error saveAction : " + e.getMessage());
            Toast.makeText(this.context.getApplicationContext(), this.context.getString(R.string.error), Toast.LENGTH_SHORT).show();
        }

        // Dismissal follows both success and failure, so the dialog closes after any save attempt
        // that passed the web view check.
        dismiss();
    }
}
