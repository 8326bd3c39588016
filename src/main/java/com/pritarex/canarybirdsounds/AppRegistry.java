package com.pritarex.canarybirdsounds;

/**
 * Process-wide singleton, created when the Application starts.
 */
public final class AppRegistry
{
    public static final class Holder
    {
        public static final AppRegistry INSTANCE = new AppRegistry();
    }

    private AppRegistry()
    {
    }
}
