package res;

import org.cocos2dx.cpp.R;

/**
 * String ids of the splash screen's alert dialog; it cannot be instantiated.
 */
public abstract class StringResources {
    public static final int alertTitle = R.string.alert_title;
    public static final int alertMessage = R.string.alert_message;
    public static final int alertButton = R.string.alert_button;
}
