/*
 * Runs Invoker's Handle with the task's arguments on AsyncTask's background thread and returns its
 * result.
 */
package cn.ralsavik.meisu;

import android.os.AsyncTask;

/**
 * 在后台线程执行 Invoker 操作，参数依次为：操作、目标、成员名、成员参数...
 */
class BgTask extends AsyncTask<Object, Void, Object> {
    @Override
    protected Object doInBackground(Object... objs) {
        return new Invoker().Handle(objs);
    }
}
