/*
 * Combines seven constraint controllers for battery, storage and network state into one
 * eligibility test for work specs and forwards their changes to a single callback. When a
 * controller reports constraints met, only the ids that no controller still constrains are passed
 * on. A not-met report is passed on unfiltered. Every public method and both callbacks hold the
 * same lock, so replacing specs, checking eligibility and reporting do not interleave.
 */
package work.constraints;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import androidx.work.impl.constraints.controllers.BatteryChargingController;
import androidx.work.impl.constraints.controllers.BatteryNotLowController;
import androidx.work.impl.constraints.controllers.ConstraintController;
import androidx.work.impl.constraints.controllers.NetworkConnectedController;
import androidx.work.impl.constraints.controllers.NetworkMeteredController;
import androidx.work.impl.constraints.controllers.NetworkNotRoamingController;
import androidx.work.impl.constraints.controllers.NetworkUnmeteredController;
import androidx.work.impl.constraints.controllers.StorageNotLowController;

import androidx.work.impl.model.WorkSpec;

import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import androidx.work.Logger;
import androidx.work.impl.constraints.WorkConstraintsCallback;

public class WorkConstraintsTracker implements ConstraintController.OnConstraintUpdatedCallback {

    private static final String TAG = Logger.tagWithPrefix("WorkConstraintsTracker");

    private final WorkConstraintsCallback callback;

    private final ConstraintController<?>[] controllers;

    private final Object lock;

    public WorkConstraintsTracker(
            Context context,
            TaskExecutor taskExecutor,
            WorkConstraintsCallback callback) {

        // Controllers receive the application context, so a short-lived context passed in is not
        // kept by them.
        Context appContext = context.getApplicationContext();
        this.callback = callback;
        this.controllers = new ConstraintController[]{
                new BatteryChargingController(appContext, taskExecutor),
                new BatteryNotLowController(appContext, taskExecutor),
                new StorageNotLowController(appContext, taskExecutor),
                new NetworkConnectedController(appContext, taskExecutor),
                new NetworkUnmeteredController(appContext, taskExecutor),
                new NetworkNotRoamingController(appContext, taskExecutor),
                new NetworkMeteredController(appContext, taskExecutor)
        };

        lock = new Object();
    }

    @Override
    public void onConstraintMet(List<String> workSpecIds) {
        // Java monitors are reentrant, so the isEligible calls below take the same lock again
        // without blocking.
        synchronized (lock) {
            List<String> eligibleIds = new ArrayList<>();
            // For example, if a and b are reported met but a network controller still constrains
            // b, the callback receives only [a]. If no id qualifies, the callback still gets an
            // empty list.
            for (String workSpecId : workSpecIds) {
                if (isEligible(workSpecId)) {
                    Logger.get().debug(TAG,
                            String.format("Constraints met for %s", workSpecId));
                    eligibleIds.add(workSpecId);
                }
            }
            if (callback != null) {
                callback.onAllConstraintsMet(eligibleIds);
            }
        }
    }

    @Override
    public void onConstraintNotMet(List<String> workSpecIds) {
        // Not-met ids skip the eligibility filter, since one failing constraint is enough to hold
        // the work back.
        synchronized (lock) {
            if (callback != null) {
                callback.onAllConstraintsNotMet(workSpecIds);
            }
        }
    }

    /**
     * @param workSpecId The id of the work to check.
     * @return {@code true} if no controller constrains the given work.
     */
    public boolean isEligible(String workSpecId) {
        synchronized (lock) {
            // Stops at the first controller in array order that constrains the work, so only that
            // controller is logged.
            for (ConstraintController<?> controller : controllers) {
                if (controller.isWorkSpecConstrained(workSpecId)) {
                    Logger.get().debug(TAG, String.format("Work %s constrained by %s",
                            workSpecId, controller.getClass().getSimpleName()));
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Updates the currently tracked {@link WorkSpec}s.
     *
     * @param workSpecs the {@link WorkSpec}s to track.
     */
    public void replaceWorkSpecs(Iterable<WorkSpec> workSpecs) {
        synchronized (lock) {
            // Detaching every callback before any replace keeps updates from reaching this tracker
            // while the controllers hold a mix of old and new specs.
            for (ConstraintController<?> controller : controllers) {
                controller.setCallback(null);
            }

            for (ConstraintController<?> controller : controllers) {
                controller.replace(workSpecs);
            }

            // Now, re-add all the constraint callbacks.
            for (ConstraintController<?> controller : controllers) {
                controller.setCallback(this);
            }
        }
    }

    /**
     * Resets the tracker.
     */
    public void reset() {
        synchronized (lock) {
            // Each controller is reset in turn under the same lock that replaceWorkSpecs uses.
            for (ConstraintController<?> controller : controllers) {
                controller.reset();
            }
        }
    }

}
