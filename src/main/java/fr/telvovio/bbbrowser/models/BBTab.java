/*
 * Mutable state for one browser tab: the web view and icon bitmap attached to it, its title,
 * current URL, icon URL and forward URL, a set of boolean flags, and the dashboard item view
 * currently linked to it. It has no behaviour beyond getters and setters, so every field changes
 * only when outside code calls a setter. String fields start empty and object fields start null,
 * so callers must check the web view, icon and dashboard view for null before use.
 */
package fr.telvovio.bbbrowser.models;

import android.graphics.Bitmap;

import fr.telvovio.bbbrowser.views.BBCustomWebView;
import fr.telvovio.bbbrowser.views.BBDashboardItemView;

public class BBTab
{
    /**
     * Null until setWebView is called; the tab neither creates nor releases the view itself.
     */
    private BBCustomWebView webView = null;
    private Bitmap icon = null;

    private String title = "";
    private String urlString = "";
    private String iconUrlString = "";
    /**
     * Starts empty and is only changed through its setter; nothing in this class reads it or
     * clears it again.
     */
    private String forwardUrlString = "";
    /**
     * These flags all start false and are plain stored values; this class derives none of them
     * from the URL or the web view.
     */
    private boolean sslError = false;
    private boolean privateBrowsing = false;
    private boolean unread = false;
    private boolean fromExternal = false;
    private boolean desktopMode = false;
    /**
     * The field name matches the getter's name; the setter parameter of the same name is stored
     * here through the explicit this reference.
     */
    private boolean isMediaPlaying = false;
    /**
     * Null by default; replacing it through the setter drops the tab's reference to the previous
     * view, and nothing here detaches that view.
     */
    private BBDashboardItemView currentDashboardItemView = null;

    public BBCustomWebView getWebView()
    {
        return this.webView;
    }

    public void setWebView(BBCustomWebView webView)
    {
        this.webView = webView;
    }

    public Bitmap getIcon()
    {
        return this.icon;
    }

    public void setIcon(Bitmap icon)
    {
        this.icon = icon;
    }

    public String getTitle()
    {
        return this.title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getUrlString()
    {
        return this.urlString;
    }

    public void setUrlString(String urlString)
    {
        this.urlString = urlString;
    }

    public String getIconUrlString()
    {
        return this.iconUrlString;
    }

    public void setIconUrlString(String iconUrlString)
    {
        this.iconUrlString = iconUrlString;
    }

    public String getForwardUrlString()
    {
        return this.forwardUrlString;
    }

    public void setForwardUrlString(String forwardUrlString)
    {
        this.forwardUrlString = forwardUrlString;
    }

    public boolean isSslError()
    {
        return this.sslError;
    }

    public void setSslError(boolean sslError)
    {
        this.sslError = sslError;
    }

    public boolean isPrivateBrowsing()
    {
        return this.privateBrowsing;
    }

    public void setPrivateBrowsing(boolean privateBrowsing)
    {
        this.privateBrowsing = privateBrowsing;
    }

    public boolean isUnread()
    {
        return this.unread;
    }

    public void setUnread(boolean unread)
    {
        this.unread = unread;
    }

    public boolean isFromExternal()
    {
        return this.fromExternal;
    }

    public void setFromExternal(boolean fromExternal)
    {
        this.fromExternal = fromExternal;
    }

    public boolean isDesktopMode() {
        return this.desktopMode;
    }

    public void setDesktopMode(boolean desktopMode) {
        this.desktopMode = desktopMode;
    }

    public boolean isMediaPlaying() {
        return this.isMediaPlaying;
    }

    public void setMediaPlaying(boolean isMediaPlaying) {
        this.isMediaPlaying = isMediaPlaying;
    }

    public BBDashboardItemView getCurrentDashboardItemView() {
        return this.currentDashboardItemView;
    }

    public void setCurrentDashboardItemView(BBDashboardItemView currentDashboardItemView) {
        this.currentDashboardItemView = currentDashboardItemView;
    }
}
