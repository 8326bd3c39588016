/*
 * Preference fragment whose setup is final and adds no preferences.
 */
package com.pritarex.canarybirdsounds;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
    }
}
