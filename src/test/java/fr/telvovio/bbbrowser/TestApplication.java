package fr.telvovio.bbbrowser;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import org.robolectric.Robolectric;

/**
 * Robolectric registers the manifest's providers but creates one only when a ContentResolver
 * call reaches its authority; Android creates them all before Application.onCreate. Init
 * providers such as Picasso's PicassoProvider rely on that, so do it here
 * (named by application= in robolectric.properties).
 */
public class TestApplication extends Application {
    @Override
    public void onCreate() {
        installManifestProviders();
        super.onCreate();
    }

    private void installManifestProviders() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS);
            if (info.providers == null) {
                return;
            }
            for (ProviderInfo provider : info.providers) {
                Class<? extends ContentProvider> type = Class.forName(provider.name).asSubclass(ContentProvider.class);
                Robolectric.buildContentProvider(type).create(provider);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
