package com.melnetra.radio1077estrie;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * A preference fragment that adds no preferences of its own.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
	/**
	 * The empty override means this fragment adds no preferences itself.
	 */
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}
}
