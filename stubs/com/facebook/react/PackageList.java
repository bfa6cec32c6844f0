// Stand-in for the PackageList that React Native's build generates from the app's native
// dependencies: Nitro's own package and the Nitro Google sign-in package.
package com.facebook.react;

import android.app.Application;
import com.jalderix.nitro.NitroModulesPackage;
import com.jalderix.nitro.nitrogooglesignin.NitroGoogleSigninPackage;
import java.util.ArrayList;
import java.util.Arrays;

public class PackageList {
  private final Application application;

  public PackageList(Application application) {
    this.application = application;
  }

  public ArrayList<ReactPackage> getPackages() {
    // No MainReactPackage here, unlike React Native's generated list.
    return new ArrayList<>(Arrays.asList(new NitroModulesPackage(), new NitroGoogleSigninPackage()));
  }
}
