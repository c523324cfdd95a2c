package cz.d2s.goldlover;

/**
 * An app button of a cache page: the package to open (null: any app, "chooser": the system
 * chooser), the URI to view, the icon (-1: the installed package's own icon) and whether the
 * opened app stays out of the recent apps.
 */
public class AvailableApplication {

    public String packageName;
    public String intent;
    public int resource;
    public boolean excludeFromRecents;

    public AvailableApplication(String packageName, String intent) {
        this(packageName, intent, -1);
    }

    public AvailableApplication(String packageName, String intent, int resource) {
        this(packageName, intent, resource, false);
    }

    public AvailableApplication(String packageName, String intent, int resource, boolean excludeFromRecents) {
        this.packageName = packageName;
        this.intent = intent;
        this.resource = resource;
        this.excludeFromRecents = excludeFromRecents;
    }
}
