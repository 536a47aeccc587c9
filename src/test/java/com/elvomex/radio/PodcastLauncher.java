/*
 * Opens the package's launcher activity as a home screen would and dumps its first screen as
 * indented text. launch() registers the service, then resolves and sets up the activity. It pumps
 * the main looper until the list frame shows, then prints the title, the tabs and, through the
 * recursive print(), the content tree.
 */
package com.elvomex.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Starts the app under Robolectric, its host here: the launcher activity as the package names
 * it, with the system's part (creating the service on bind) done here, then prints what the
 * screen shows. Run with `mvn -q test -Dtest=PodcastLauncher` while the feed is served.
 */
public class PodcastLauncher extends TestSupport {

    @Test
    public void launch() throws Exception {
        // Done before setup() so that a bind made while the activity starts finds this service
        // instance.
        bindableService();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        // setup() takes the activity through create, start, resume and visible; asSubclass throws
        // if the resolved class is not an Activity.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        // Null when the layout has no such list; the wait below then ends on its first check.
        ListView list = activity.findViewById(android.R.id.list);
        // The list's frame shows once the first load is delivered.
        waitFor(() -> list == null || ((View) list.getParent()).getVisibility() == View.VISIBLE);
        System.out.println("== " + activity.getTitle() + " ==");
        TabHost tabs = activity.findViewById(android.R.id.tabhost);
        if (tabs != null) {
            // Robolectric keeps the tabs in its TabHost shadow rather than in the TabWidget.
            List<TabHost.TabSpec> specs = ReflectionHelpers.getField(shadowOf(tabs), "tabSpecs");
            for (TabHost.TabSpec spec : specs) {
                // Only the spec whose tag equals the current tab tag gets the " (shown)" suffix.
                String mark = spec.getTag().equals(tabs.getCurrentTabTag()) ? " (shown)" : "";
                System.out.println("[tab] " + shadowOf(spec).getIndicatorLabel() + mark);
            }
        }
        print(activity.findViewById(android.R.id.content), "");
    }

    private static void print(View view, String indent) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Tested before ViewGroup, since a ListView is one; rows are built from the adapter with
        // no recycled view, so every item prints, not just the rows laid out, numbered from 1 and
        // indented two more spaces.
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                System.out.println(indent + "- row " + (i + 1));
                print(list.getAdapter().getView(i, null, list), indent + "  ");
            }
        } else if (view instanceof ViewGroup) {
            // Plain groups add no indent, so nested layouts come out flattened.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String kind = view.isClickable() ? "[button] " : "";
            System.out.println(indent + kind + ((TextView) view).getText());
        } else if (!(view instanceof TextView) && view.getId() != View.NO_ID) {
            System.out.println(indent + "(" + view.getResources().getResourceEntryName(view.getId()) + ")");
        }
    }
}
