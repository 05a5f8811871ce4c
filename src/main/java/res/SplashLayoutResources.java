package res;

import org.cocos2dx.cpp.R;

/**
 * Layout ids of the splash screen; it cannot be instantiated.
 */
public abstract class SplashLayoutResources {
    public static final int splashLayout = R.layout.splash;
}
