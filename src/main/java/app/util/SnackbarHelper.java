/*
 * Shows a long Snackbar with a fixed action label, posting the work to the view's message queue so
 * it runs on the UI thread.
 */
package app.util;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import app.res.ids.ActionLabelIds;

public class SnackbarHelper
{

	public static void showSnackbarRes(View v, int resourceId)
	{
		showSnackbar(v, AppContext.getString(resourceId));
	}

	public static void showSnackbar(View view,String content)
	{
		view.post(new ResultTask()
		{

			@Override
			public void execute()
			{
				Snackbar.make(view, content, Snackbar.LENGTH_LONG).setAction(AppContext.getString(ActionLabelIds.snackbarAction), new View.OnClickListener()
				{
					// The listener is empty, so tapping the action only dismisses the Snackbar.
					@Override
					public void onClick(View view)
					{

					}
				}).show();

			}
		});

	}
}
