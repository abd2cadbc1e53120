/*
 * Base screen that wires an AppCompat activity to an ActivityDelegate and builds its UI in a fixed
 * order. onCreate builds the delegate, applies the saved orientation, calls super, may finish a
 * brought-to-front relaunch, registers for EventBus, builds the content, applies window flags and
 * optional immersive or blurred status bar modes, restores plugin state, records the page title,
 * then calls initView and initData. Subclasses supply the layout, initView and initData and switch
 * behaviour through boolean hooks. The lifecycle overrides are final; when AppFlags.enabled is
 * set, delegate exceptions propagate, otherwise they are printed and the framework call still
 * runs.
 */
package app.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.config.AppFlags;
import app.dialog.AlertDialogBuilder;
import app.event.OrientationEvent;
import app.list.PercentLoadingView;
import app.list.ProgressCallback;
import app.list.ViewComponent;
import app.locale.TextFixInterceptor;
import app.locale.ThemeContextFactory;
import app.res.ids.ActionLabelIds;
import app.util.AppContext;
import app.util.ImmersiveHelper;
import app.util.ResultTask;
import app.util.SnackbarHelper;
import app.util.StatusBarHelper;

import activity.ActivityRegistry;

import io.github.inflationx.viewpump.ViewPump;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseActivity extends AppCompatActivity {
   /**
    * Time window in milliseconds in which a second back press exits.
    */
   private static final Long BACK_PRESS_INTERVAL = 2000L;

   protected Activity activity;

   /**
    * The FrameLayout made by inflateContentView; replaced each time the content is rebuilt.
    */
   protected View rootView;

   public String simpleName = getClass().getSimpleName();

   protected ActivityDelegate delegate;

   /**
    * Becomes true when onConfigurationChanged rebuilds the content; this class only ever sets it
    * to true.
    */
   protected boolean configChanging;

   /**
    * Zero means no back press has been recorded yet.
    */
   private long lastBackPressTime = 0;

   /**
    * Loading overlay created in inflateContentView; null until the content view is built.
    */
   private PercentLoadingView controller;

   /**
    * Static so the anonymous callbacks below can reach the private field.
    */
   static PercentLoadingView getController(BaseActivity baseActivity) {
      return baseActivity.controller;
   }

   private int getSavedOrientation() {
      // Falls back to SCREEN_ORIENTATION_USER when no orientation has been stored.
      return AppContext.getPrefs("sp_orientation").getInt("orientation", ActivityInfo.SCREEN_ORIENTATION_USER);
   }

   protected boolean useImmersiveMode() {
      return false;
   }

   protected boolean useStatusBarBlur() {
      return false;
   }

   protected boolean hideStatusBar() {
      return false;
   }

   /**
    * Follows hideStatusBar unless a subclass overrides it.
    */
   protected boolean isFullScreen() {
      return hideStatusBar();
   }

   protected boolean keepScreenOn() {
      return false;
   }

   /**
    * Checked before shouldShowExitDialog in onBackPressed, so it wins when both are true.
    */
   protected boolean shouldConfirmExit() {
      return false;
   }

   protected boolean allowRotation() {
      return true;
   }

   protected boolean shouldShowExitDialog() {
      return false;
   }

   protected boolean isSingleTaskRelaunch() {
      return false;
   }

   protected boolean useLocaleWrapper() {
      return true;
   }

   /**
    * The activity leaves EventBus before the delegate runs its own destroy steps.
    */
   protected void releaseResources() {
      EventBus.getDefault().unregister(this);
      this.delegate.dispatchDestroy(this);
   }

   protected void pauseDelegate() {
      this.delegate.dispatchPause();
   }

   protected void resumeDelegate() {
      this.delegate.dispatchResume();
   }

   protected void startDelegate() {
      this.delegate.dispatchStart();
   }

   protected void stopDelegate() {
      this.delegate.dispatchStop();
   }

   protected boolean shouldRefresh() {
      return true;
   }

   /**
    * Hops to the main thread, so callers on any thread may use it; the overlay must already exist.
    */
   public void onLoadingChanged(boolean loading) {
      AppContext.runOnMainThread(new ResultTask() {
         @Override
         public void execute() {
            getController(BaseActivity.this).setLoading(loading);
         }
      });
   }

   /**
    * Sets the title before the loading state in one main-thread task.
    */
   public void onStatusChanged(boolean loading, String message) {
      AppContext.runOnMainThread(new ResultTask() {
         @Override
         public void execute() {
            getController(BaseActivity.this).setTitle(message);
            getController(BaseActivity.this).setLoading(loading);
         }
      });
   }

   public String getPageTitle() {
      return "";
   }

   /**
    * Override to supply a different root view; both onCreate and onConfigurationChanged call it.
    */
   protected View createContentView() {
      return inflateContentView();
   }

   /**
    * Runs before onCreate, so the delegate field is still null; getDelegate here is AppCompat's
    * delegate. With the locale wrapper, the base context is wrapped with a ViewPump that holds
    * TextFixInterceptor; otherwise AppCompat prepares it through attachBaseContext2.
    */
   @Override
   protected void attachBaseContext(Context base) {
      Context appliedContext = null;
      if (useLocaleWrapper()) {
         appliedContext = ThemeContextFactory.createThemedContext(
                 ViewPump.builder().addInterceptor(new TextFixInterceptor()).build(), base);
      } else {
         appliedContext = this.getDelegate().attachBaseContext2(base);
      }
      super.attachBaseContext(appliedContext);
   }

   public ActivityDelegate getActivityDelegate() {
      return this.delegate;
   }

   public abstract void initData();

   protected abstract void initView();

   /**
    * The layout is inflated straight into a full-size FrameLayout, the frame is shared with the
    * delegate so snackbars work, and a new loading overlay bound to the delegate is created in the
    * same frame.
    */
   protected View inflateContentView() {
      FrameLayout rootView = new FrameLayout(this);
      ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT);
      rootView.setLayoutParams(layoutParams);
      LayoutInflater.from(this).inflate(getLayoutId(), rootView);
      this.rootView = rootView;
      delegate.rootView = rootView;
      controller = ViewComponent.createAndAddView(PercentLoadingView.class, rootView, true, delegate);
      return rootView;
   }

   public abstract int getLayoutId();

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      this.delegate.dispatchActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {

      // A showing or animating bottom sheet uses up the press before any exit logic.
      if (!this.delegate.handleBackPressed()) {
         return;
      }

      if (shouldConfirmExit()) {
         // Example with confirm exit on: a press at 1000 ms stores the time and shows the hint; a
         // press at 2500 ms is 1500 ms later, within 2000, so the activity finishes; a press at
         // 3500 ms instead would be 2500 ms later, so it shows the hint again and resets the time.
         if (lastBackPressTime > 0 && System.currentTimeMillis() - lastBackPressTime <= BACK_PRESS_INTERVAL) {
            finish();
         } else {
            lastBackPressTime = System.currentTimeMillis();
            SnackbarHelper.showSnackbarRes(rootView, ActionLabelIds.EXIT_HINT);
         }
      } else if (shouldShowExitDialog()) {
         // Not cancelable, so only a button closes it; Cancel has no listener and just dismisses.
         new AlertDialogBuilder(delegate.getActivity())
                 .setTitle(AppContext.getString(ActionLabelIds.EXIT_TITLE))
                 .setPositiveButton(AppContext.getString(ActionLabelIds.CONFIRM),
                         new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                               dialog.dismiss();
                               finish();
                            }
                         })
                 .setNegativeButton(AppContext.getString(ActionLabelIds.CANCEL), null).setCancelable(false).show();
      } else {
         super.onBackPressed();
      }

   }

   /**
    * When shouldRefresh is true, the UI steps of onCreate are repeated: new content and overlay,
    * onContentReady, immersive and blur modes, title, initView and initData. Window flags are not
    * set again; they stay on the window.
    */
   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      if (shouldRefresh()) {
         configChanging = true;
         setContentView(createContentView());
         onContentReady();
         if (useImmersiveMode()) {
            ImmersiveHelper.apply(this);
         }
         if (useStatusBarBlur()) {
            StatusBarHelper.applyBlur(this);
         }
         ActivityRegistry.getInstance().putValue(this.getClass().getName(), getPageTitle());
         initView();
         initData();
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {

      // Created first, since setup below and the lifecycle callbacks need it; the overrides route
      // loading and status changes to this activity's overlay.
      this.delegate = new ActivityDelegate(this) {
         @Override
         public void onLoadingChanged(boolean loading) {
            BaseActivity.this.onLoadingChanged(loading);
         }

         @Override
         public void onStatusChanged(boolean loading, String status) {
            BaseActivity.this.onStatusChanged(loading, status);
         }

         @Override
         public ProgressCallback getHolder() {
            return getController(BaseActivity.this);
         }
      };

      this.activity = this;

      if (allowRotation()) {
         // Applied before super.onCreate so the stored orientation takes effect from the start.
         setRequestedOrientation(getSavedOrientation());
      }

      super.onCreate(savedInstanceState);

      // Drop instances that were only brought to the front of an existing task
      if (isSingleTaskRelaunch() && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
         // The return skips the content view, EventBus registration and the rest of setup.
         finish();
         return;
      }

      // Needed for onOrientationEvent; undone in releaseResources.
      EventBus.getDefault().register(this);

      // Content is built before the window flags and onContentReady.
      setContentView(createContentView());

      if (isFullScreen()) {
         getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      }

      if (keepScreenOn()) {
         getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }

      onContentReady();

      if (useImmersiveMode()) {
         ImmersiveHelper.apply(this);
      }

      if (useStatusBarBlur()) {
         StatusBarHelper.applyBlur(this);
      }

      // The only restore path here, since onRestoreInstanceState below is empty.
      delegate.restoreState(savedInstanceState);

      ActivityRegistry.getInstance().putValue(this.getClass().getName(), getPageTitle());

      // Views are set up before data is loaded.
      initView();
      initData();
   }

   @Override
   protected final void onDestroy() {
      // With the flag on, a delegate exception escapes before super.onDestroy; with it off, the
      // exception is printed and super.onDestroy, which Android requires, still runs.
      if (AppFlags.enabled) {
         this.releaseResources();
         super.onDestroy();
         ActivityRegistry.getInstance().dispatchEventTo(this, this.toString());
      } else {
         try {
            this.releaseResources();
         } catch (Exception ex) {
            ex.printStackTrace();
         }
         super.onDestroy();
      }
   }

   protected void onContentReady() {

   }

   @Override
   protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      // Makes getIntent, here and through the delegate, return the latest intent.
      setIntent(intent);
   }

   /**
    * The event's orientation is a plain int, so the lint check on orientation constants is
    * silenced.
    */
   @SuppressLint("WrongConstant")
   @Subscribe(threadMode = ThreadMode.MAIN)
   public void onOrientationEvent(OrientationEvent event) {
      if (allowRotation()) {
         setRequestedOrientation(event.getOrientation());
      }
   }

   @Override
   protected final void onPause() {
      if (AppFlags.enabled) {
         this.pauseDelegate();
         super.onPause();
      } else {
         try {
            this.pauseDelegate();
         } catch (Exception ex) {
            ex.printStackTrace();
         }
         super.onPause();
      }
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      this.delegate.dispatchPermissionResult(requestCode, permissions, grantResults);
   }

   /**
    * Without a super call, the platform's view state restore is skipped; plugins are restored in
    * onCreate.
    */
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {

   }

   @Override
   protected final void onResume() {
      // The delegate resumes, re-pointing the registry at this activity, before the platform
      // resume.
      if (AppFlags.enabled) {
         this.resumeDelegate();
         super.onResume();
      } else {
         try {
            this.resumeDelegate();
         } catch (Exception ex) {
            ex.printStackTrace();
         }
         super.onResume();
      }
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      // The platform writes its state first, then plugins add theirs to the same bundle.
      super.onSaveInstanceState(outState);
      this.delegate.dispatchSaveState(outState);
   }

   @Override
   protected final void onStart() {
      // Same pattern as onPause: the delegate runs before super, and its errors are printed only
      // when the flag is off.
      if (AppFlags.enabled) {
         this.startDelegate();
         super.onStart();
      } else {
         try {
            this.startDelegate();
         } catch (Exception ex) {
            ex.printStackTrace();
         }
         super.onStart();
      }
   }

   @Override
   protected final void onStop() {
      if (AppFlags.enabled) {
         this.stopDelegate();
         super.onStop();
      } else {
         try {
            this.stopDelegate();
         } catch (Exception ex) {
            ex.printStackTrace();
         }
         super.onStop();
      }
   }
}
