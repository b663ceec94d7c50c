/*
 * Registers every subclass with BTActivitysManager when it is created and removes it when it is
 * destroyed, so the manager's list follows the activities that are alive.
 */
package com.mitano.btfinder.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.mitano.btfinder.BTActivitysManager;

/**
 * 界面基类: 打开时加入 BTActivitysManager, 销毁时移出
 */
public class BaseActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BTActivitysManager.getInstance().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		BTActivitysManager.getInstance().finishActivity(this);
		super.onDestroy();
	}
}
