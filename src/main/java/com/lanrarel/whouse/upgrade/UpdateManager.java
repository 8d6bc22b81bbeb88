/*
 * Compares a server version code with the installed one and, when the server's is higher, offers a
 * download. Confirming opens a progress dialog and starts a thread that streams the file at the
 * saved "url" preference into the app's external files directory. The thread reports through
 * mHandler, which moves the bar and, after the last byte, closes the dialog and opens the package
 * installer.
 */
package com.lanrarel.whouse.upgrade;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lanrarel.slab.util.MySharedPreference;
import com.lanrarel.whouse.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 版本更新：服务器版本号比本机新时提示更新，下载安装包（地址为登录页保存的 "url"）并安装
 */
public class UpdateManager {
	private static final int DOWNLOAD = 1;
	private static final int DOWNLOAD_FINISH = 2;

	private Context mContext;
	private int serviceCode;
	private File apkFile;
	private int progress;
	/**
	 * Set on the UI thread by the cancel button and read by the download thread on every loop,
	 * hence volatile.
	 */
	private volatile boolean cancelUpdate = false;
	private ProgressBar mProgress;
	private Dialog mDownloadDialog;

	/**
	 * Handler() binds to the looper of the thread that constructs UpdateManager, so the manager
	 * must be built on the main thread for these UI calls.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD:
				mProgress.setProgress(progress);
				break;
			case DOWNLOAD_FINISH:
				mDownloadDialog.dismiss();
				installApk();
				break;
			}
		}
	};

	public UpdateManager(Context context, int serviceCode) {
		this.mContext = context;
		this.serviceCode = serviceCode;
	}

	/**
	 * 检测软件更新
	 */
	public void checkUpdate(int serviceCode) {
		this.serviceCode = serviceCode;
		// Strictly greater: server 7 over installed 6 offers the update, while 6 against 6 only
		// shows the no-update toast.
		if (serviceCode > getVersionCode()) {
			showNoticeDialog();
		} else {
			Toast.makeText(mContext, R.string.soft_update_no, Toast.LENGTH_LONG).show();
		}
	}

	private int getVersionCode() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			// A failed lookup counts as version 0, so any positive server code then looks newer.
			return 0;
		}
	}

	private void showNoticeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.soft_update_title);
		builder.setMessage(R.string.soft_update_info);
		builder.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showDownloadDialog();
			}
		});
		builder.setNegativeButton(R.string.soft_update_later, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.soft_updating);
		mProgress = (ProgressBar) LayoutInflater.from(mContext).inflate(R.layout.softupdate_progress, null);
		builder.setView(mProgress);
		builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				cancelUpdate = true;
			}
		});
		mDownloadDialog = builder.create();
		mDownloadDialog.show();
		// Named by the offered version, e.g. serviceCode 12 gives whouse_12.apk; the download
		// thread writes here and installApk reads it.
		apkFile = new File(mContext.getExternalFilesDir(null), "whouse_" + serviceCode + ".apk");
		new Thread(downloadApk).start();
	}

	/** 下载安装包，按已读字节更新进度；取消后停止 */
	private Runnable downloadApk = new Runnable() {
		public void run() {
			try {
				String url = new MySharedPreference(mContext).find("url");
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.connect();
				// -1 when the server sends no length; progress then stays 0 and only the finish
				// message moves the dialog on.
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();
				FileOutputStream fos = new FileOutputStream(apkFile);
				int count = 0;
				byte[] buf = new byte[1024];
				int numread;
				// Cancel is checked before every read; a cancelled download sends no
				// DOWNLOAD_FINISH, so nothing is installed and the partial file stays.
				while (!cancelUpdate && (numread = is.read(buf)) > 0) {
					fos.write(buf, 0, numread);
					count += numread;
					// Percent of bytes read, e.g. 512000 of 1024000 gives 50; the long multiply
					// keeps count*100 from overflowing int past about 21 MB.
					progress = length > 0 ? (int) (count * 100L / length) : 0;
					mHandler.sendEmptyMessage(DOWNLOAD);
				}
				fos.close();
				is.close();
				if (!cancelUpdate) {
					mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private void installApk() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(i);
	}
}
