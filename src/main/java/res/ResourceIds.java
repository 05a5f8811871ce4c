package res;

import org.cocos2dx.cpp.R;

/**
 * An id of the app's own resources, whose package names the app's resource package; it cannot be
 * instantiated.
 */
public abstract class ResourceIds {
    public static final int packageResourceId = R.string.app_name;
}
