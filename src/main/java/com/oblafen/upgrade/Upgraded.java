package com.oblafen.upgrade;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.mitano.btfinder.R;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Upgraded extends ActionBarActivity {

	static final String TAG = "Upgraded";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upgraded);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.upgraded, menu);
		return true;
	}
	public static void updatemeng(Context mContext) {
		UmengUpdateAgent.update(mContext);
		/**只在WiFi环境下更新*/
		UmengUpdateAgent.setUpdateOnlyWifi(true);
		/**自动弹出更新提示*/
		UmengUpdateAgent.setUpdateAutoPopup(true);
		/**不设置下载监听器*/
		UmengUpdateAgent.setDownloadListener(null);
		/**设置对话框按钮的点击监听器*/
		UmengUpdateAgent.setDialogListener(null);
	}
	  /**
	   * Copies an asset at filename to the same relative path under external storage.
	   * AssetManager.list() returns an empty array for a plain file, so a non-empty listing is
	   * treated as a directory.
	   */
	  public static void CopyFile(String filename,String path,Boolean ret,Context mContext){
		  String FROMPATH = filename;
		  String TOPATH = 
				  Environment.getExternalStorageDirectory()
				  + File.separator+FROMPATH;
				String path2;
				if (ret) {
					// ret true starts child paths from filename; otherwise the given path is the
					// prefix.
					path2 = FROMPATH;
				} else {
					path2 = path;
				}
				try {
					AssetManager am = mContext.getAssets();
					String[] files = am.list(FROMPATH);
					if (files.length > 0) {
			              Log.e(TAG, "onClick..........11111111");
						File file = new File(TOPATH);
						// mkdirs() returns false when the directory already exists; that result is
						// ignored.
						file.mkdirs();// 如果文件夹不存在，则递归

						for (String file1 : files) {
							String path3 = path2 + "/" + file1;
							CopyFile(path3, path3, false,mContext);
							int lengths = path3.lastIndexOf('/');
							String patha = path3.substring(0, lengths);
						}
					} else {
			              Log.e(TAG, "onClick.........222222222222.");
						// An existing file at TOPATH is overwritten. Both streams are closed, also on an error.
						try (InputStream is = mContext.getAssets().open(FROMPATH);
							FileOutputStream fos = new FileOutputStream(new File(TOPATH))) {
							byte[] buffer = new byte[1024];
							int count = 0;
							// Copies in 1024-byte chunks until read() returns -1 at end of stream.
							while (true) {
								count++;
								int len = is.read(buffer);
								if (len == -1) {
									break;
								}
								fos.write(buffer, 0, len);
							}
						}catch(Exception exception){
							Log.e(TAG, "复制单个文件操作出错222222222222");
						}

					}
				} catch (IOException e) {
					Log.e(TAG, "复制单个文件操作出错33333333");
					e.printStackTrace();
				}
		  
	  }
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		if (id == 2131296319) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
