/*
 * Hands the base context to AppInit as soon as it is attached, then gives AppContext the
 * application itself once onCreate runs.
 */
package app.base;

import android.app.Application;
import android.content.Context;

import app.startup.AppInit;
import app.util.AppContext;

public class BaseApplication extends Application {
   @Override
   protected void attachBaseContext(Context base) {
      super.attachBaseContext(base);
      AppInit.attach(base);
   }

   @Override
   public void onCreate() {
      super.onCreate();
      AppContext.init(this);
   }

   @Override
   public void onLowMemory() {
      super.onLowMemory();
   }
}
