// Stand-in for React Native's ReactActivityDelegate: mounts the main component in a root view and
// passes the activity's lifecycle, results and back button to the application's React host.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

public class ReactActivityDelegate {
  private final Activity mActivity;
  private final @Nullable String mMainComponentName;

  public ReactActivityDelegate(Activity activity, @Nullable String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  public @Nullable String getMainComponentName() {
    return mMainComponentName;
  }

  protected ReactHost getReactHost() {
    return ((ReactApplication) mActivity.getApplication()).getReactHost();
  }

  public void onCreate(@Nullable Bundle savedInstanceState) {
    // The root view stays empty: unlike React Native's delegate, nothing starts the main component
    // in it.
    mActivity.setContentView(new ReactRootView(mActivity, getMainComponentName()));
  }

  public void onResume() {
    getReactHost().onHostResume(mActivity, (DefaultHardwareBackBtnHandler) mActivity);
  }

  public void onDestroy() {
    getReactHost().onHostDestroy(mActivity);
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    getReactHost().onActivityResult(mActivity, requestCode, resultCode, data);
  }

  public boolean onBackPressed() {
    return getReactHost().onBackPressed();
  }
}
