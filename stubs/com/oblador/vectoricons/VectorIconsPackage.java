package com.oblador.vectoricons;

import com.facebook.react.shell.MainReactPackage;

/**
 * Stand-in for the React Native package com.oblador.vectoricons: it is served only as sources
 * written against the real React Native runtime. The app only creates it, so, like
 * MainReactPackage here, it gives no modules or views.
 */
public class VectorIconsPackage extends MainReactPackage {
}
