/*
 * Lazily created singleton over Firebase Remote Config. fetchConfig installs defaults from an XML
 * resource and starts a fetch-and-activate, and getString reads whichever values are active at
 * that moment.
 */
package app.util;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

public class RemoteConfigHelper
{
    private static volatile RemoteConfigHelper instance;

    public static RemoteConfigHelper getInstance()
    {
        // Double-checked locking; the volatile field makes the new instance visible to other
        // threads once it is published.
        if (instance == null)
        {
            synchronized (RemoteConfigHelper.class)
            {
                if (instance == null)
                {
                    instance = new RemoteConfigHelper();
                }
            }
        }

        return instance;
    }


    public String getString(String key)
    {
        return FirebaseRemoteConfig.getInstance().getString(key);
    }

    public void fetchConfig(int defaultsResId)
    {
        FirebaseRemoteConfig instance = FirebaseRemoteConfig.getInstance();

        // Values fetched less than 3600 seconds (one hour) ago are reused from the cache instead
        // of fetched again.
        instance.setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(3600L).build());
        instance.setDefaultsAsync(defaultsResId);


        // Runs asynchronously, and getString returns defaults or earlier activated values until it
        // completes.
        instance.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>()
        {
            @Override
            public void onComplete(Task<Boolean> task)
            {
                // the result is not used
            }
        });

    }

    private RemoteConfigHelper()
    {
    }

}
