/*
 * Displays an alert message passed in the "content" extra in a title-less window and lets the user
 * dismiss it. On creation it registers with BTActivitysManager and binds to MonitorService,
 * keeping the binder from onServiceConnected in mLocalBinder. Pressing the acknowledge text, and
 * also destruction, calls stop on that binder when connected. onDestroy then unbinds and
 * unregisters from the manager.
 */
package com.mitano.btfinder.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.mitano.btfinder.BTActivitysManager;
import com.mitano.btfinder.R;
import com.mitano.btfinder.service.MonitorService;
import com.mitano.btfinder.util.LogUtil;

public class MyNotificationActivity extends Activity {

    private static final String TAG = MyNotificationActivity.class.getName() + "tiger";

    private TextView tvIKnow;
    private TextView tvContent;

    /**
     * Defaults to empty so a missing extra leaves the layout's own text in place.
     */
    private String content = "";

    //服务
    private MonitorService.LocalBinder mLocalBinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BTActivitysManager.getInstance().addActivity(this);
        // Window features must be requested before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_notification);
        Intent i = getIntent();
        if (i != null) {
            content = i.getExtras().getString("content", "");
        }
        initView();
        connect();
    }

    private void initView() {
        tvIKnow = (TextView) findViewById(R.id.tv_iknow);
        tvContent = (TextView) findViewById(R.id.tv_content);
        if (!"".equals(content)) {
            tvContent.setText(content);
        }

        tvIKnow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.i(TAG, "<-----onClick---->");
                // Binding completes asynchronously, so a tap before onServiceConnected finds null
                // and finishes without stopping.
                if (mLocalBinder != null) {
                    mLocalBinder.stop();
                }
                finish();
            }
        });
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.i(TAG, "<-----onServiceDisconnected---->");
            // Cleared on an unexpected disconnect so later taps and onDestroy skip stop.
            mLocalBinder = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            LogUtil.i(TAG, "onServiceConnected---->");
            mLocalBinder = (MonitorService.LocalBinder) (service);
        }
    };

    private void connect() {
        Intent intent = new Intent(this, MonitorService.class);
        // BIND_AUTO_CREATE starts the service if needed; the binding lasts until disconnect in
        // onDestroy.
        bindService(intent, mConnection, // ServiceConnection对象
                Context.BIND_AUTO_CREATE);
    }

    private void disconnect() {
        unbindService(mConnection);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {

        // Reached after a tap too, since finish leads here, so stop can be called a second time.
        if (mLocalBinder != null) {
            mLocalBinder.stop();
        }
        disconnect();
        BTActivitysManager.getInstance().finishActivity(this);
        super.onDestroy();
    }
}
