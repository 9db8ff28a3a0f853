package com.obbebex.commonmoorhen.birdsong;

/**
 * Base for dashboard screens.
 */
public abstract class DashboardActivity extends AndromoActivity
{
}
