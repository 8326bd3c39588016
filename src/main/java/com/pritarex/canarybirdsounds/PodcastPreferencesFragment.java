package com.pritarex.canarybirdsounds;

import android.os.Bundle;

/**
 * The podcast preference screen: the default play mode.
 */
public class PodcastPreferencesFragment extends AndromoPreferencesFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }
}
