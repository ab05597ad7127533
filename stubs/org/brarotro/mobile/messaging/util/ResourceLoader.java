/* Stand-in for the push-messaging SDK (its maker's library is not to be fetched): written from the app's calls. */
package org.brarotro.mobile.messaging.util;

import android.content.Context;

public class ResourceLoader {
    /** The resource id, or 0 when the app has no such resource. */
    public static int loadResourceByName(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
