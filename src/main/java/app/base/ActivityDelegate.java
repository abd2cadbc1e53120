/*
 * Holds the per-screen state and lifecycle fan-out that every BaseActivity shares. The constructor
 * registers the delegate with ActivityRegistry and EventBus, and creates a PluginHost and
 * PermissionHelper for the activity. BaseActivity then forwards its lifecycle, result and
 * permission callbacks here, and most of them pass straight to the plugin host. Registered tasks,
 * plugins and language listeners are torn down in dispatchDestroy, which nulls the activity,
 * plugin host and permission helper, so it has to be the last lifecycle call. The extras map gives
 * loosely typed key-value storage with defaulting getters.
 */
package app.base;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import cn.com.garnolio.base.widget.BaseBottomSheetView;

import activity.ActivityRegistry;

import app.event.LanguageSwitchEvent;
import app.lifecycle.ActivityStateListener;
import app.list.ProgressCallback;
import app.locale.BaseAction;
import app.plugin.PluginHost;
import app.util.PermissionHelper;
import app.util.ResultTask;
import app.util.SnackbarHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ActivityDelegate {
   /**
    * Set in the constructor and cleared in dispatchDestroy.
    */
   private Activity activity;

   /**
    * Optional; when set, a back press closes it before the activity handles the press.
    */
   private BaseBottomSheetView bottomSheet;

   private Map<String, Object> extras;

   /**
    * Left null here; BaseActivity assigns it after inflating, and snackbars and postToUi post
    * through it.
    */
   protected View rootView;

   private Bundle savedState;

   private PermissionHelper permissionHelper;

   private PluginHost pluginHost;

   /**
    * Callbacks to be finished when the activity is destroyed; every method touching it is
    * synchronized on this delegate.
    */
   private List<ActivityRegistry.Callback> tasks;

   /**
    * A HashSet, so actions that compare equal hold one slot.
    */
   private Set<BaseAction> languageListeners;

   public ActivityDelegate(Activity targetActivity) {
      this.activity = targetActivity;
      this.extras = new HashMap<>();
      // The current activity is set before the delegate itself is registered.
      ActivityRegistry.getInstance().setActivity(activity);
      ActivityRegistry.getInstance().register(this);
      this.tasks = new LinkedList<>();
      this.pluginHost = new PluginHost(activity);
      this.permissionHelper = new PermissionHelper(activity);
      this.languageListeners= new HashSet<>();

      // Matched by the unregister call at the end of dispatchDestroy.
      EventBus.getDefault().register(this);
   }

   /**
    * Each callback gets onFinished and then an event under the activity's name, in insertion
    * order; the list is then dropped. Only dispatchDestroy calls this, while the activity is still
    * set.
    */
   private synchronized void releaseTasks() {
      // Read once, so every callback gets the same key.
      String stackName = activity.toString();
      for (ActivityRegistry.Callback callback : tasks) {
         callback.onFinished();
         ActivityRegistry.getInstance().dispatchEventTo(callback, stackName);
      }
      tasks.clear();
      tasks = null;
   }

   public void addPlugin(ActivityStateListener plugin) {
      pluginHost.addPlugin(plugin);
   }

   public void setBottomSheet(BaseBottomSheetView bottomSheet) {
      this.bottomSheet = bottomSheet;
   }

   /**
    * Empty hook; BaseActivity's subclass forwards it to its loading view, as it does for
    * onStatusChanged.
    */
   public void onLoadingChanged(boolean loading) {

   }

   public void onStatusChanged(boolean loading, String status) {

   }

   /**
    * Needs rootView, which stays null until BaseActivity inflates its content.
    */
   public void showMessageRes(int id) {
      SnackbarHelper.showSnackbarRes(rootView, id);
   }

   public void showMessage(String message) {
      SnackbarHelper.showSnackbar(rootView, message);
   }

   /**
    * Outside the main process a file is sent to the web by the main process, which has the
    * server; what arrives here is the tip it answered with, and it is shown.
    */
   public void sendFileToWeb(String tips) {
      showMessage(tips);
   }

   /**
    * A null task is ignored.
    */
   public synchronized void addTask(ActivityRegistry.Callback task) {
      if (task == null) {
         return;
      }
      this.tasks.add(task);
   }

   public void removePlugin(ActivityStateListener plugin) {
      pluginHost.removePlugin(plugin);
   }

   /**
    * onFinished runs even when the task was never added.
    */
   public synchronized void removeTask(ActivityRegistry.Callback task) {
      if (task == null) {
         return;
      }
      task.onFinished();
      this.tasks.remove(task);
   }

   /**
    * Returns true when the caller may go on with normal back handling and false when the press was
    * used up. While the sheet is animating the press is dropped; while it is showing the press
    * hides it.
    */
   public boolean handleBackPressed() {

      if (bottomSheet != null) {
         if (bottomSheet.isAnimating()) {
            return false;
         } else if (bottomSheet.isShowing()) {
            bottomSheet.hideIfShown();
            return false;
         }
      }
      return true;
   }

   /**
    * Does nothing once dispatchDestroy has nulled the helper.
    */
   public void requestPermissions(int reqCode, PermissionHelper.PermissionCallback callback, String... permissions) {
      if (permissionHelper != null) {
         permissionHelper.requestPermissions(reqCode, callback, permissions);
      }
   }

   public Activity getActivity() {
      return activity;
   }

   /**
    * Missing keys and values of another type give false; after putExtra("k", 1), getBoolean("k")
    * is false but getInt("k") is 1.
    */
   public boolean getBoolean(String key) {
      Object value = extras.get(key);
      if (value != null && value instanceof Boolean) {
         return (boolean) value;
      }
      return false;
   }

   /**
    * Resolves the color against the activity's current theme.
    */
   public int getColor(int id) {
      return activity.getResources().getColor(id, getTheme());
   }

   /**
    * Null here; BaseActivity's subclass returns its loading view.
    */
   public ProgressCallback getHolder() {
      return null;
   }

   /**
    * Returns -1 when the key is missing or holds a non-Integer, so a stored -1 looks the same as
    * no value.
    */
   public int getInt(String key) {
      Object value = extras.get(key);
      if (value != null && value instanceof Integer) {
         return (int) value;
      }
      return -1;
   }

   public Intent getIntent() {
      return activity.getIntent();
   }

   public Object getExtra(String key) {
      return extras.get(key);
   }

   public View getRootView() {
      return rootView;
   }

   public Bundle getSavedState() {
      return savedState;
   }

   /**
    * Missing or non-String values give an empty string rather than null.
    */
   public String getString(String key) {
      Object value = extras.get(key);
      if (value != null && value instanceof String) {
         return (String) value;
      }
      return "";
   }

   public Resources.Theme getTheme() {
      return activity.getTheme();
   }

   public WindowManager getWindowManager() {
      return activity.getWindowManager();
   }

   /**
    * On a first launch Android passes null, and the plugin host gets the same null.
    */
   public void restoreState(Bundle savedInstanceState) {
      savedState = savedInstanceState;
      pluginHost.restoreState(savedState);
   }

   /**
    * Runs on the main thread. Each listener runs in turn; an exception from one is printed and the
    * rest still run.
    */
   @Subscribe(threadMode = ThreadMode.MAIN)
   public synchronized void onSwitchLanguageEventEvent(LanguageSwitchEvent event) {
      Iterator<BaseAction> iterator = languageListeners.iterator();
      while (iterator.hasNext()) {
         try {
            iterator.next().perform();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   public void dispatchActivityResult(int reqCode, int resultCode, Intent data) {
      pluginHost.dispatchActivityResult(reqCode, resultCode, data);
   }

   /**
    * Tasks are released first, while the activity is still set, then plugins get destroy before
    * their resources are released, and only then are references nulled.
    */
   public void dispatchDestroy(Activity activity) {
      releaseTasks();

      ActivityRegistry.getInstance().unregister(this);

      pluginHost.dispatchDestroy();
      pluginHost.releaseResources();
      languageListeners.clear();
      pluginHost = null;
      this.activity = null;
      permissionHelper = null;

      EventBus.getDefault().unregister(this);
   }

   public void dispatchPause() {
      pluginHost.dispatchPause();
   }

   public void dispatchPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
      if (permissionHelper != null) {
         permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
   }


   /**
    * Re-points the registry at this activity each time it returns to the front.
    */
   public void dispatchResume() {
      ActivityRegistry.getInstance().setActivity(activity);
      pluginHost.dispatchResume();
   }

   public void dispatchSaveState(Bundle outState) {
      pluginHost.dispatchSaveState(outState);
   }

   public void dispatchStart() {
      pluginHost.dispatchStart();
   }

   public void dispatchStop() {
      pluginHost.dispatchStop();
   }

   /**
    * The runnable runs on the view's thread after work already queued on it; rootView must be set
    * by then.
    */
   public void postToUi(Runnable runnable) {
      rootView.post(new ResultTask() {
         @Override
         public void execute() {
            runnable.run();
         }
      });
   }

   public synchronized void addLanguageListener(BaseAction action) {
      // A later action for the same view or menu replaces the earlier one.
      languageListeners.remove(action);
      languageListeners.add(action);
   }

   /**
    * Overwrites any earlier value for the key.
    */
   public void putExtra(String key, Object extra) {
      extras.put(key, extra);
   }
}
