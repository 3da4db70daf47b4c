/*
 * Callbacks for app start, pause and resume, each receiving a Context.
 */
package de.daltalix.lib;

import android.content.Context;

interface LifecycleListener {

  void onAppStart(Context context);

  void onAppPause(Context context);

  void onAppResume(Context context);

}
