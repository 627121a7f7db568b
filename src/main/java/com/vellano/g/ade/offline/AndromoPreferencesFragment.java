package com.vellano.g.ade.offline;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Overrides onCreatePreferences as final with an empty body, so subclasses cannot override it.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
    }
}
