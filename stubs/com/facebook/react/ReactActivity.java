// Stand-in for React Native's ReactActivity (no registry serves React Native for the JVM): it
// builds the activity's delegate and hands it the lifecycle, and sends Back to
// invokeDefaultOnBackPressed, whose default finishes the activity.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public abstract class ReactActivity extends Activity {
  private ReactActivityDelegate delegate;

  protected String getMainComponentName() {
    return null;
  }

  protected abstract ReactActivityDelegate createReactActivityDelegate();

  public ReactActivityDelegate getReactActivityDelegate() {
    return delegate;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    delegate = createReactActivityDelegate();
    delegate.onCreate(savedInstanceState);
  }

  @Override
  protected void onDestroy() {
    delegate.onDestroy();
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    // Back goes straight to the default here; React Native's ReactActivity first offers it to its
    // delegate and to JavaScript.
    invokeDefaultOnBackPressed();
  }

  public void invokeDefaultOnBackPressed() {
    finish();
  }
}
