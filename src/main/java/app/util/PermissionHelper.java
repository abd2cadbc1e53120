/*
 * Wraps runtime permission requests for one Activity. requestPermissions asks only for permissions
 * not yet granted and stores the callback. The Activity must forward its
 * onRequestPermissionsResult here so the outcome reaches that callback. Denied permissions are
 * split into those that can be asked again and those for which the system no longer shows a
 * prompt.
 */
package app.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper
{

	private Activity activity;
	private PermissionCallback callback;

	public PermissionHelper(Activity act)
	{
		this.activity = act;
	}

	public void requestPermissions(int requestCode, PermissionCallback callback, String... permissions)
	{
		// Only one callback is kept, so a second request replaces the first before its result
		// arrives.
		this.callback = callback;


		List<String> list = new ArrayList();
		for (String permission : permissions)
		{
			if (ContextCompat.checkSelfPermission(AppContext.getContext(), permission) == PackageManager.PERMISSION_DENIED)
			{
				list.add(permission);
			}

		}

		if (!list.isEmpty())
		{
			String[] permissionsToRequest = list.toArray(new String[list.size()]);
			ActivityCompat.requestPermissions(activity, permissionsToRequest, requestCode);
		}
		else
		{
			// When everything is already granted, onGranted fires at once and no system dialog
			// appears.
			callback.onGranted(requestCode);
		}

	}


	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (callback == null)
		{
			return;
		}
		// Nothing to report without any permissions
		if (permissions == null || permissions.length == 0)
		{
			return;
		}

		//拒绝列表
		List<String> deniedList = new ArrayList<>();
		//永久拒绝列表
		List<String> permanentlyDenied = new ArrayList<>();

		for (int i = 0, size = permissions.length; i < size; i++)
		{
			if (grantResults[i] == PackageManager.PERMISSION_DENIED)
			{
				deniedList.add(permissions[i]);

				// User permanently denied permission
				if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i]))
				{
					// A denial with no rationale to show means the prompt is now suppressed, so
					// the permission goes into both lists.
					permanentlyDenied.add(permissions[i]);
				}
			}
		}

		int deniedSize = deniedList.size();
		int permanentlyDeniedSize = permanentlyDenied.size();
		if (deniedSize > 0 || permanentlyDeniedSize > 0)
		{
			callback.onDenied(requestCode, StringArrays.toArray(deniedList), StringArrays.toArray(permanentlyDenied));
		}
		else
		{

			callback.onGranted(requestCode);
		}

	}


	public interface PermissionCallback
	{
		void onGranted(int requestCode);

		//当onDenied触发后，需要检查permanentlyDenied是否为空，为空则可以重新请求，否则了需要打开权限设置
		void onDenied(int requestCode, String[] deniedList, String[] permanentlyDenied);

	}
}
