package com.obbebex.commonmoorhen.birdsong;

import android.widget.AdapterView;

/**
 * This abstract activity class provides a simple dashboard interface with an ActionBar
 */
public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener
{
}
