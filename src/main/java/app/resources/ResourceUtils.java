/*
 * Resolves resources by name: one helper finds which package holds the app's resources, the other
 * reads a named string from a given package.
 */
package app.resources;

import res.ResourceIds;

import android.content.Context;
import android.content.res.Resources;

public abstract class ResourceUtils {
    public static String getPackageNameForResources(Context context) {
        String packageName;
        try {
            // Uses the package that owns this known resource id, and falls back to the context's
            // own package name when the id is not found.
            packageName = context.getResources().getResourcePackageName(ResourceIds.packageResourceId);
        } catch (Resources.NotFoundException e) {
            packageName = context.getPackageName();
        }
        return packageName;
    }

    public static final String getStringResourceByName(String name, Resources resources, String packageName) {
        int identifier = resources.getIdentifier(name, "string", packageName);
        String value = null;
        // getIdentifier returns 0 when nothing matches, so the lookup is skipped and null is
        // returned.
        if (identifier != 0) {
            try {
                value = resources.getString(identifier);
            } catch (Resources.NotFoundException e) {
                // missing resource yields null
            }
        }
        return value;
    }
}
