/*
 * Abstract base activity that adds list item-click handling to AndromoActivity.
 */
package com.obbebex.commonmoorhen.birdsong;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener
{
}
