/*
 * Preference fragment that adds no preferences; its final onCreatePreferences does nothing, so
 * subclasses cannot override it.
 */
package com.obbebex.commonmoorhen.birdsong;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		// Noop
	}
}
