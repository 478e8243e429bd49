/*
 * Runs runInBackground on an AsyncTask worker thread, then hands the result on the main thread to
 * the callback, or to onResultWithoutCallback when no callback is set.
 */
package com.weltario.miaomubao.utils;

import android.os.AsyncTask;

public abstract class CallBackTask extends AsyncTask<Object, Object, Object> {
    private ResultCallback callback;

    @Override
    protected Object doInBackground(Object... objects) {
        return runInBackground();
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        // A null callback is not an error: the result goes to the overridable hook instead.
        if(null != callback){
            callback.onResult(o);
        }else{
            LogUtils.warn("callback is null, but it doesn't matter");
            onResultWithoutCallback(o);
        }
    }

    protected abstract Object runInBackground();

    protected void onResultWithoutCallback(Object o){

    }

    public interface ResultCallback{
        void onResult(Object object);
    }
}
