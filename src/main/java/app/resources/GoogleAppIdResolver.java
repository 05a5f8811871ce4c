/*
 * Reads the google_app_id string resource, using the requested package when one is given and
 * otherwise the package that holds the app's resources.
 */
package app.resources;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.common.internal.Preconditions;

public abstract class GoogleAppIdResolver {
    public static String getGoogleAppId(Context context, String packageName, String requestedPackageName) {
        Preconditions.checkNotNull(context);
        if (!TextUtils.isEmpty(requestedPackageName)) {
            packageName = requestedPackageName;
        } else {
            packageName = ResourceUtils.getPackageNameForResources(context);
        }
        // The result is null when that package has no such string.
        return ResourceUtils.getStringResourceByName("google_app_id", context.getResources(), packageName);
    }
}
