/*
 * Holds one drawer entry: a fixed title, icon resource id and MenuAction, plus a mutable subtitle,
 * enabled flag and badge fields that SlidingMenuAdapter reads on each render. The three
 * constructors add first the subtitle and enabled flag, then the badge settings.
 */
package app.ui.drawer;

import app.model.enums.MenuAction;

public class SlidingMenuItem {
    public final String title;
    /**
     * Null makes SlidingMenuAdapter hide the subtitle view.
     */
    public String subtitle;
    public final int iconResId;
    public final MenuAction action;
    public boolean enabled = true;
    public boolean isBadged = false;
    /**
     * Shown as the badge text only while isBadged is true; defaults to 0.
     */
    public int badgeCount;

    public SlidingMenuItem(String title, int iconResId, MenuAction action) {
        this.title = title;
        this.iconResId = iconResId;
        this.action = action;
    }

    public SlidingMenuItem(String title, int iconResId, MenuAction action, String subtitle, boolean enable) {
        this.title = title;
        this.iconResId = iconResId;
        this.action = action;
        this.subtitle = subtitle;
        this.enabled = enable;
    }

    public SlidingMenuItem(String title, int iconResId, MenuAction action, String subtitle,boolean enable,boolean badged, int badgeCount) {
        this.title = title;
        this.iconResId = iconResId;
        this.action = action;
        this.subtitle = subtitle;
        this.enabled = enable;
        this.isBadged = badged;
        this.badgeCount = badgeCount;
    }
}
