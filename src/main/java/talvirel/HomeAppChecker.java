/*
 * Lists the home-screen packages and sends the user home. getHomePackages joins the packages that
 * resolve a HOME intent with those from getSecondaryHomes. refresh launches home on the main
 * display and then calls launchTalviRel. In this class the secondary list is empty and
 * launchTalviRel does nothing, so both are hooks a subclass can override for other displays.
 */
package talvirel;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Knows the home apps and sends the user home. The base class knows the default display only.
 */
public class HomeAppChecker {
    private final Context context;

    public HomeAppChecker(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** Packages of the activities that resolve the intent; null when there are none and nullIfEmpty. */
    public List<String> queryPackageNames(Context context, Intent intent, int flags, boolean nullIfEmpty) {
        List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent, flags);
        List<String> names = new ArrayList<>();
        for (ResolveInfo info : infos) {
            // A package with several home activities is listed once, and entries without
            // activityInfo are skipped.
            if (info.activityInfo != null && !names.contains(info.activityInfo.packageName)) {
                names.add(info.activityInfo.packageName);
            }
        }
        // With nullIfEmpty false an empty list is returned, which getHomePackages relies on when
        // it calls addAll on the result.
        return names.isEmpty() && nullIfEmpty ? null : names;
    }

    public ResolveInfo resolveActivity(Context context, Intent intent) {
        return context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
    }

    /** Home apps of the other displays; none here. */
    public ArrayList<String> getSecondaryHomes() {
        return new ArrayList<>();
    }

    public ArrayList<String> getHomePackages() {
        ArrayList<String> homes = new ArrayList<>();
        // Flags 0 lists every home activity, not only those marked as default.
        List<String> names = queryPackageNames(context, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0, false);
        homes.addAll(names);
        for (String name : getSecondaryHomes()) {
            // Null and duplicate names from the other displays are dropped, so the list stays
            // unique.
            if (name != null && !homes.contains(name)) homes.add(name);
        }
        return homes;
    }

    public boolean isHomeApp(String appId) {
        // Queries the package manager again on every call.
        return getHomePackages().contains(appId);
    }

    public void launchOnPrimaryDisplay(Intent intent) {
        context.startActivity(intent);
    }

    /** Starts the home app of the other displays; there are none here. */
    public void launchTalviRel() {
    }

    /** Sends every display home. */
    public void refresh() {
        // NEW_TASK lets startActivity work when the stored context is not an activity; CLEAR_TOP
        // and NO_ANIMATION bring an existing home task forward without a transition.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        launchOnPrimaryDisplay(home);
        launchTalviRel();
    }
}
