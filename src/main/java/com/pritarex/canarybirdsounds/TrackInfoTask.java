package com.pritarex.canarybirdsounds;

import android.os.AsyncTask;

/**
 * A background fetch of a track's details for the track info dialog; the screen keeps the running
 * one so that it can cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
