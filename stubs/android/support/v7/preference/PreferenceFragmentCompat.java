/*
 * Stand-in for the support library's PreferenceFragmentCompat, under the member name this app
 * calls: a fragment that shows a list of preferences, where a() is the hook that adds them.
 */
package android.support.v7.preference;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public abstract class PreferenceFragmentCompat extends Fragment
{
	/** Adds the preferences. */
	public abstract void a();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		a();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ListView list = new ListView(inflater.getContext());
		list.setId(android.R.id.list);
		return list;
	}
}
