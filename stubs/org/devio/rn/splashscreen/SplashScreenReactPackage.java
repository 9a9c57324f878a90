package org.devio.rn.splashscreen;

import com.facebook.react.shell.MainReactPackage;

/**
 * Stand-in for the React Native package org.devio.rn.splashscreen: it is served only as sources
 * written against the real React Native runtime. The app only creates it, so, like
 * MainReactPackage here, it gives no modules or views.
 */
public class SplashScreenReactPackage extends MainReactPackage {
}
