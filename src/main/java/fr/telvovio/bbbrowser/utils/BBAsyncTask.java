/*
 * Base task with no parameters, progress or result; subclasses override doInBackground and
 * onPostExecute and call startTask instead of execute.
 */
package fr.telvovio.bbbrowser.utils;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

@SuppressLint("NewApi")
public class BBAsyncTask extends AsyncTask<Void, Void, Void>
{
    protected Void doInBackground(Void... args)
    {
        return null;
    }

    protected void onPostExecute(Void result)
    {

    }

    public void startTask()
    {
        // Starting with Honeycomb, plain execute runs tasks one at a time, so the thread-pool
        // executor is used there to let several tasks run in parallel; older versions fall back to
        // execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
        else
            execute();
    }
}
