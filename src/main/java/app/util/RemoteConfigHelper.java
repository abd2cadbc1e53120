package app.util;

public class RemoteConfigHelper
{
    /**
     * Marked volatile so the double-checked lookup in getInstance never sees a half-built
     * instance.
     */
    private static volatile RemoteConfigHelper instance;

    public static RemoteConfigHelper getInstance()
    {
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
        return com.google.firebase.remoteconfig.a_2.l().o(key);
    }

    public void fetchConfig(int defaultsResId)
    {
        com.google.firebase.remoteconfig.a_2 instance = com.google.firebase.remoteconfig.a_2.l();

        instance.w(new pd.o_2.b_2().e(3600L).c());
        instance.y(defaultsResId);


        // The callback ignores the task, so callers get no signal that the fetch finished or
        // failed.
        instance.i().c(new ma.e_2<Boolean>()
        {
            @Override
            public void a(ma.j_2<Boolean> task)
            {
                // the result is not used
            }
        });

    }

    private RemoteConfigHelper()
    {
    }

}
