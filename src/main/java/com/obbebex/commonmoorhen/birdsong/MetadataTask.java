package com.obbebex.commonmoorhen.birdsong;

import android.os.AsyncTask;

/**
 * A track info lookup that runs in the background; the screen keeps it so it can cancel it.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
