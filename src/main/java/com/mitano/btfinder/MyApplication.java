/*
 * Application subclass that, when the process starts, stores itself as the static instance, starts
 * MonitorService and then binds to it, so the service is both started and bound for the life of
 * the app. It also builds one Volley RequestQueue on demand; activities reach it through
 * getInstance() and send requests to paths appended to SERVER_URL.
 */
package com.mitano.btfinder;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.mitano.btfinder.service.MonitorService;
import com.mitano.btfinder.util.LogUtil;

/**
 * customer application
 *
 */
public class MyApplication extends Application {
    private static final String TAG = MyApplication.class.getName();
    /**
     * Assigned in onCreate, so getInstance returns null if called before that callback runs.
     */
    private static MyApplication myApplication;
    /**
     * The "btfinder.server" system property overrides the default base URL. Endpoint names such as
     * "insertBleDevInfo" are appended directly, so the value must end with a slash.
     */
    public static final String SERVER_URL = System.getProperty("btfinder.server", "http://203.0.113.10:8080/blefindServer/");

    /**
     * Mutable counter shared across the app; ConnectingActivity adds 1000 to it to make a new
     * device ID.
     */
    public static int deviceCount = 0;
    private RequestQueue requestQueue;

    public static MyApplication getInstance() {
        return myApplication;
    }

    /**
     * 全应用共用一个请求队列（及其工作线程）
     */
    public RequestQueue getRequestQueue() {
        // Built on the first call and reused after that, so every request shares the same queue
        // and its worker threads.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.i(TAG, "++++++ onCreate");
        myApplication = this;
        // The service is started before it is bound, so it keeps running after unbindService,
        // because a started service outlives its bindings.
        startService();
        connect();

    }

    @Override
    public void onTerminate() {
        LogUtil.i(TAG, "++++++ onTerminate");

        stopService();
        disconnect();

        super.onTerminate();
    }

    private void startService() {
        Intent intent = new Intent(this, MonitorService.class);
        startService(intent);
    }

    private void stopService() {
        Intent intent = new Intent(this, MonitorService.class);
        stopService(intent);
    }

    /**
     * Both callbacks only log, and the IBinder is not kept, so nothing here calls into the
     * service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.i(TAG, "<-----onServiceDisconnected---->");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.i(TAG, "onServiceConnected---->");
        }
    };

    private void connect() {
        LogUtil.i(TAG, "++++++ connect");
        Intent intent = new Intent(this, MonitorService.class);
        bindService(intent, mConnection, BIND_AUTO_CREATE);
    }

    private void disconnect() {
        // unbindService needs the same connection object that connect() bound.
        unbindService(mConnection);
    }


}
