package com.vellano.g.ade.offline;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Overrides a() as final with an empty body, so subclasses cannot override it.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{
    @Override
    public final void a()
    {
    }
}
