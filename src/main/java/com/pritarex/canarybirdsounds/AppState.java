package com.pritarex.canarybirdsounds;

/**
 * Process-wide singleton, created when the Application starts.
 */
public final class AppState
{
    public static final class Holder
    {
        public static final AppState INSTANCE = new AppState();
    }

    private AppState()
    {
    }
}
