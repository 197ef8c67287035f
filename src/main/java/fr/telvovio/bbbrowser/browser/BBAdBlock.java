package fr.telvovio.bbbrowser.browser;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import fr.telvovio.bbbrowser.utils.BBUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Tells ad requests apart: a URL is an ad when its host, or a domain the host belongs to, is in
 * the app's ad host list (assets/ad_hosts.txt), unless one of those domains is in RecordHelper's
 * WHITELIST table.
 */
public class BBAdBlock {

    private static final String AD_HOSTS_FILE = "ad_hosts.txt";

    private final Set<String> adHosts = new HashSet<>();
    private final RecordHelper recordHelper;

    public BBAdBlock(Context context) {
        this.recordHelper = new RecordHelper(context);

        // One host a line; blank lines and lines starting with # are skipped.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(AD_HOSTS_FILE)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim().toLowerCase(Locale.ROOT);
                if (line.length() > 0 && !line.startsWith("#")) {
                    adHosts.add(line);
                }
            }
        } catch (Exception e) {
            BBUtils.log("BBAdBlock", "Error reading ad hosts : " + e.getMessage());
        }
    }

    public boolean isAd(String url) {
        String host = url == null ? null : Uri.parse(url).getHost();
        if (host == null || host.length() == 0) {
            return false;
        }

        // "ads.example.com" is checked as itself, then as "example.com" and "com".
        List<String> domains = new ArrayList<>();
        String domain = host.toLowerCase(Locale.ROOT);
        domains.add(domain);
        while (domain.contains(".")) {
            domain = domain.substring(domain.indexOf('.') + 1);
            domains.add(domain);
        }

        if (isWhitelisted(domains)) {
            return false;
        }
        for (String candidate : domains) {
            if (adHosts.contains(candidate)) {
                return true;
            }
        }
        return false;
    }

    private boolean isWhitelisted(List<String> domains) {
        try {
            SQLiteDatabase database = recordHelper.getReadableDatabase();
            for (String domain : domains) {
                if (DatabaseUtils.queryNumEntries(database, "WHITELIST", "DOMAIN = ?", new String[]{domain}) > 0) {
                    return true;
                }
            }
        } catch (Exception e) {
            BBUtils.log("BBAdBlock", "Error isWhitelisted : " + e.getMessage());
        }
        return false;
    }
}
