package net.mivorio.dev353832.app351666;

import android.os.AsyncTask;

/**
 * A track or stream information lookup: runs in the background, calls its listener on the main
 * thread, and calls nothing once cancelled.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
