/*
 * Collects scanned or typed barcodes into a list, lets the user edit the count, weight and volume
 * of each row, and submits them as one JSON request to the server. In outbound mode it can also
 * send a separate loading-complete message. Barcodes come from two scanner broadcasts or the add
 * button. Each writes the shared field barCode and calls showData, which adds or reorders rows in
 * barList and posts to refreshHandler to redraw the list. Server replies come back to one of two
 * handlers, which read the last element of the response list passed with the request. The scanner
 * receivers are registered in setupView and unregistered only on the exit paths.
 */
package com.lanrarel.whouse.ui.intent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.jartest.connAsyncTask;
import com.lanrarel.slab.util.MySharedPreference;
import com.lanrarel.whouse.R;
import com.lanrarel.whouse.custom.ExtendedTextView;
import com.lanrarel.whouse.custom.MyProgressDialog;
import com.lanrarel.whouse.ui.intent.model.NoDataBarCode;
import com.lanrarel.whouse.util.GlobalConst;
import com.lanrarel.whouse.util.IsNetUtil;
import com.lanrarel.whouse.util.BaseApp;
import com.lanrarel.whouse.util.ToastCommon;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles the add, save and loading-complete buttons in one onClick, chosen by view id. The back
 * button has its own listener.
 */
public class UiIntentNoDataScanDetailActivity extends Activity implements
		OnClickListener {

	/* 扫描结果列表 */
	private ListView lvInfo;
	/**
	 * Reads the outer barList field on every call, so replacing that field is picked up by the
	 * next refresh.
	 */
	private ScanNoDataAdapter adp;
	private EditText barEt;
	/**
	 * The last scanned or typed code. Both receivers and the add button write it, and showData
	 * reads it.
	 */
	private String barCode = "";

	private TextView carTV;
	private TextView wareTV;
	private TextView title;

	private Button back;
	private TextView addBtn;
	private Button saveBtn;
	private Button startCar;

	private MySharedPreference msp;
	private String operateUserID, operateUserName;
	private String vehicleCode;
	/**
	 * Intent extra "TAG". Save sends actionType 0 when it equals "A" and 1 otherwise.
	 */
	private String titleTag;

	/* 提示音 */
	private MediaPlayer mediaPlayer;
	private boolean playBeep = true;
	/**
	 * Shown while a request runs. Each response handler dismisses it before anything else.
	 */
	private MyProgressDialog dialog;
	private int actionType;

	private Context context;
	/**
	 * Used by both save and send. It is given a URL list, an empty response list, a handler and a
	 * JSON body.
	 */
	private connAsyncTask conn;
	private ToastCommon toast;
	/* 已扫描条码列表 */
	private ArrayList<NoDataBarCode> barList = new ArrayList<NoDataBarCode>();

	private static final long VIBRATE_DURATION = 200L;
	private static final float BEEP_VOLUME = 0.10f;
	/**
	 * Action of the first scanner broadcast, which carries the code as the string extra
	 * "scannerdata".
	 */
	private static final String SCANACTION = "com.lanrarel.broadcast";
	private SoundPool soundpool;
	private int soundid;
	/**
	 * Action of the second scanner broadcast, which carries the code as a byte array plus a
	 * length.
	 */
	private static final String SCAN_ACTION = "urovo.rcv.message";

	/**
	 * True after a scan so the list jumps to the last row. It is set false after a deletion so the
	 * view stays where it was.
	 */
	private boolean isScroll = true;

	/**
	 * Must run after setContentView because it looks up views. It expects the intent extras
	 * "TITLE" and "TAG" to be present, since both are compared with equals.
	 */
	private void setupView() {
		context = this.getApplicationContext();
		msp = new MySharedPreference(context);
		toast = ToastCommon.createToastConfig();
		conn = new connAsyncTask(context);
		dialog = MyProgressDialog.createDialog(this);
		operateUserID = msp.find("Account");
		operateUserName = msp.find("UserName");

		// 操作类型标识
		titleTag = getIntent().getStringExtra("TAG");

		barEt = (EditText) findViewById(R.id.barcodeEt);

		addBtn = (TextView) findViewById(R.id.addBtn);
		addBtn.setOnClickListener(this);

		saveBtn = (Button) findViewById(R.id.button2);
		saveBtn.setOnClickListener(this);

		title = (TextView) findViewById(R.id.topbar_title);
		startCar = (Button) findViewById(R.id.button3);
		startCar.setOnClickListener(this);

		String scanType = getIntent().getStringExtra("TITLE");
		// Only the exact title "入库扫描(1)" selects inbound mode, which hides the loading-complete
		// button. Any other title is treated as outbound.
		if (scanType.equals("入库扫描(1)")) {
			title.setText("入库扫描");
			startCar.setVisibility(View.GONE);
		} else {
			title.setText("出库扫描");
		}

		back = (Button) findViewById(R.id.menuBtn);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both receivers were registered in setupView and onDestroy does not unregister
				// them, so each exit path does it before finish.
				unregisterReceiver(mNoScanReceiver);
				unregisterReceiver(mNoScanReceiver0);
				finish();
			}
		});

		carTV = (TextView) this.findViewById(R.id.carTextView);
		vehicleCode = getIntent().getStringExtra("CarCode");
		carTV.setText(vehicleCode);

		wareTV = (TextView) this.findViewById(R.id.wareTextView);
		// Shown as name(id), for example "Main(12)".
		wareTV.setText(msp.find("WareName") + "(" + msp.find("WareID") + ")");

		lvInfo = (ListView) findViewById(R.id.lvInfo);
		// 无调度单的扫描提示音
		soundpool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 100);
		// Loaded from a file path on the device, not from the app's resources.
		soundid = soundpool.load("/etc/Scan_new.ogg", 1);

		initBeepSound();
		adp = new ScanNoDataAdapter(context);

		IntentFilter filter = new IntentFilter();
		filter.addAction(SCANACTION);
		// The highest priority lets this receiver run before lower-priority receivers of the same
		// action.
		filter.setPriority(Integer.MAX_VALUE);
		registerReceiver(mNoScanReceiver, filter);
		// urovo扫描广播
		IntentFilter filter1 = new IntentFilter();
		filter1.addAction(SCAN_ACTION);
		registerReceiver(mNoScanReceiver0, filter1);
	}

	/**
	 * Prepares the beep player only once, from the raw resource at 10% volume. If an IOException
	 * occurs, mediaPlayer stays null and playBeepSoundAndVibrate then only vibrates.
	 */
	private void initBeepSound() {
		if (playBeep && mediaPlayer == null) {
			// Makes the hardware volume keys adjust the music stream that the beep uses.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				// The player has already taken the data source, so the descriptor can be closed
				// here.
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window feature request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		BaseApp.getInstance().addActivity(this);
		this.setContentView(R.layout.scan_nodata_detail);

		setupView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mediaPlayer can be null when preparing the beep failed, hence the check below.
		soundpool.release();
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
	}

	/**
	 * Second scanner broadcast. Unlike the first receiver, it plays no sound and does no
	 * whitespace or case clean-up.
	 */
	private BroadcastReceiver mNoScanReceiver0 = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			byte[] barocode = intent.getByteArrayExtra("barocode");
			int barocodelen = intent.getIntExtra("length", 0);
			byte barcodeType = intent.getByteExtra("barcodeType", (byte) 0);
			Log.i("debug", "----codetype--" + barcodeType);
			if (barocode == null) {
				return;
			}
			// Clamps a bad length to the array size. For example, length 20 with a 12-byte array
			// decodes 12 bytes.
			if (barocodelen < 0 || barocodelen > barocode.length) {
				barocodelen = barocode.length;
			}
			// Decodes with the platform default charset.
			barCode = new String(barocode, 0, barocodelen);
			barEt.setText(barCode);
			// An empty code still clears the input field but adds no row.
			if (barCode.length() == 0) {
				return;
			}
			showData();
		}
	};
	/* 条码扫描广播接收者 */
	private BroadcastReceiver mNoScanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Plays before the data is checked, so even a broadcast without data makes the sound.
			soundpool.play(soundid, 1.0f, 1.0f, 0, 0, 1.0f);
			String code = intent.getStringExtra("scannerdata");
			if (code == null) {
				return;
			}
			barEt.setText(code);
			barCode = barEt.getText().toString();
			// Normalizes in this order: remove spaces, upper-case q, then strip newlines. For
			// example, " q12 \n" becomes "q12\n", then "Q12\n", then "Q12".
			barCode = barCode.replaceAll(" +", "");
			barCode = barCode.replaceAll("q", "Q");
			barCode = barCode.replaceAll("\n", "");
			barEt.setText(barCode);
			System.out.println("走的东大广播");
			if (barCode.length() == 0) {
				return;
			}
			showData();
		}
	};

	/**
	 * The URL list and the response list for send(). mHandler reads mDataList when the reply
	 * arrives.
	 */
	private ArrayList<String> mList = null;
	private ArrayList<String> mDataList = null;
	/**
	 * Handles the reply to the loading-complete message. It only shows the server's "message"
	 * field and leaves barList unchanged.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			dialog.dismiss();
			if (!IsNetUtil.isConnected()) {
				playBeepSoundAndVibrate();
				toast.ToastShow(UiIntentNoDataScanDetailActivity.this, null,
						"请检查网络");
				return;
			}

			// No response in the list is treated as a failed send.
			if (mDataList.size() == 0) {
				playBeepSoundAndVibrate();
				toast.ToastShow(UiIntentNoDataScanDetailActivity.this, null,
						"信息发送异常，请重试");
				return;
			}

			try {
				// Only the last response in the list is used.
				String result = mDataList.get(mDataList.size() - 1);
				System.out.println("发送信息的返回值====" + result);
				JSONObject resObj = new JSONObject(result);
				String message = resObj.getString("message");
				toast.ToastShow(UiIntentNoDataScanDetailActivity.this, null,
						message);
			} catch (Exception e) {
				toast.ToastShow(UiIntentNoDataScanDetailActivity.this, null,
						"信息发送异常，请重试");
			}
		};
	};

	/* 对话框 */
	private AlertDialog exitDialog = null;
	/**
	 * Handles the reply to save. When "success" is true it clears the rows and the input. When it
	 * is false it shows the message and keeps the rows, so the user can save again.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			dialog.dismiss();
			if (!IsNetUtil.isConnected()) {
				playBeepSoundAndVibrate();
				toast.ToastShow(UiIntentNoDataScanDetailActivity.this, null,
						"请检查网络");
				return;
			}

			if (list.size() == 0) {
				toast.ToastShow(UiIntentNoDataScanDetailActivity.this, null,
						"发送失败，请稍候重试");
				return;
			}

			String reply = list.get(list.size() - 1);
			System.out.println("结果：" + reply);

			try {
				JSONObject json = new JSONObject(reply);
				boolean success = json.getBoolean("success");
				String message = json.getString("message");

				toast.ToastShow(UiIntentNoDataScanDetailActivity.this, null,
						message);
				if (success) {
					// Assigning a new list works because the adapter reads the field itself and
					// does not keep its own reference.
					barList = new ArrayList<NoDataBarCode>();
					barEt.setText("");
					refreshHandler.sendEmptyMessage(0);
				}
			} catch (Exception e) {
				toast.ToastShow(UiIntentNoDataScanDetailActivity.this, null,
						"发送失败，请稍候重试");
			}
		}
	};
	ArrayList<String> list = null;
	/**
	 * Setting the adapter again rebuilds every row view, which also reattaches the focus listeners
	 * with the current positions.
	 */
	private Handler refreshHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			lvInfo.setAdapter(adp);
			if (isScroll)
				lvInfo.setSelection(barList.size() - 1);
		};
	};

	/**
	 * Caches a row's views so a recycled row is not searched again with findViewById.
	 */
	class ViewHolder {
		ExtendedTextView eetName;
		EditText eetCount;
		EditText eetWeight;
		EditText eetVol;
		ImageView ivDele;
	}

	@SuppressWarnings("deprecation")
	private void playBeepSoundAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
		vibrator.vibrate(VIBRATE_DURATION);
	}

	/**
	 * Requires a non-empty barCode because of substring(0, 1); every caller returns on an empty
	 * code first. A code counts as "double" only with exactly two dashes, the first at index 10,
	 * and a leading Q or q. For example, "Q123456789-5-2" has dashes at 10 and 12 and middle
	 * "123456789", so its key is "Q123456789". Any other code is keyed by the whole string.
	 */
	private void showData() {
		isScroll=true;
		boolean isDouble = true;
		String head = barCode.substring(0, 1);
		ArrayList<Integer> line = new ArrayList<Integer>();
		for (int i = 0; i < barCode.length(); i++) {
			String o = String.valueOf(barCode.charAt(i));
			if (o.equals("-")) {
				line.add(i);
			}
		}
		System.out.println("东大广播01");
		if (line.size() == 2) {
			int one = line.get(0);
			// A code that starts with the dash has no middle part.
			String middle = one > 0 ? barCode.substring(1, one) : "";
			if (middle.length() != 9)
				isDouble = false;
			if (!head.equalsIgnoreCase("Q"))
				isDouble = false;
		} else {
			isDouble = false;
		}
		System.out.println("东大广播02=====" + isDouble);
		String[] strArr = new String[3];
		if (isDouble) {
			strArr = barCode.split("-");
			// split drops trailing empty parts. For example, "Q123456789-5-" yields two parts and
			// gets the format error.
			if (strArr.length != 3) {
				Toast.makeText(context, "条码号格式不正确", 1000).show();
				playBeepSoundAndVibrate();
				return;
			}
		} else {
			strArr[0] = barCode;
			strArr[1] = "0";
			strArr[2] = "0";
		}

		System.out.println("东大广播03");
		// Both branches add a new row with zero count, weight and volume. Only this one first
		// looks for a row with the same key.
		if (barList.size() != 0) {
			boolean isHave = false;
			int index = -1;
			// 条码
			for (int i = 0; i < barList.size(); i++) {
				if (barList.get(i).getBarCode().equals(strArr[0])) {
					isHave = true;
					index = i;
					break;
				}
			}

			if (!isHave) {
				NoDataBarCode goods = new NoDataBarCode();
				goods.setBarCode(strArr[0]);
				goods.setCount(0);
				goods.setWeight(0.0);
				goods.setVolum(0.0);
				barList.add(goods);
			} else {
				// A repeated code does not change the row's values. The row is moved to the end,
				// where the refresh scrolls to it.
				NoDataBarCode de = barList.get(index);
				barList.remove(index);
				barList.add(de);
			}
		} else {
			NoDataBarCode goods = new NoDataBarCode();
			goods.setBarCode(strArr[0]);
			goods.setCount(0);
			goods.setWeight(0.0);
			goods.setVolum(0.0);
			barList.add(goods);
		}

		System.out.println("东大广播04");
		refreshHandler.sendEmptyMessage(0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.addBtn:
			// Typed text gets spaces removed and q upper-cased, but newlines are not stripped as
			// they are in the first receiver.
			barCode = barEt.getText().toString();
			if (barCode == null || barCode.equals("")) {
				Toast.makeText(context, "请输入条码", 1000).show();
				playBeepSoundAndVibrate();
			} else {
				barCode = barCode.replaceAll(" +", "");
				barCode = barCode.replaceAll("q", "Q");
				barEt.setText(barCode);
				showData();
			}
			break;
		case R.id.button2:
			// 输入框失去焦点时才把数量、重量、体积写入该行：先让正在输入的框失去焦点
			View focused = getWindow().getDecorView().findFocus();
			if (focused != null) {
				focused.clearFocus();
			}
			// Runs after the focus is cleared, so the count being typed has been written into its
			// row before rows are checked.
			if (barList.size() == 0) {
				Toast.makeText(context, "请扫描条码", 1000).show();
				playBeepSoundAndVibrate();
				return;
			} else {
				// 检查每条货物的数量是否大于0

				boolean countIsAllRight = true;
				for (int k = 0; k < barList.size(); k++) {
					// A row whose count field was never given a number still holds its starting
					// count of 0 and blocks the save.
					if (barList.get(k).getCount() <= 0) {
						countIsAllRight = false;
						break;
					}
				}

				if (!countIsAllRight) {
					Toast.makeText(context, "货物数量不能小于0", 2000).show();
					playBeepSoundAndVibrate();
					return;
				}

			}

			if (titleTag.equals("A")) {
				actionType = 0;
			} else {
				actionType = 1;
			}
			SimpleDateFormat format = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			String time = format.format(new Date());

			try {
				// Each row becomes one object with Barcode, ScanCount, ScanGrossWeight and
				// ScanVolume, all inside "BarInfo".
				JSONArray listArr = new JSONArray();
				for (int m = 0; m < barList.size(); m++) {
					JSONObject ob = new JSONObject();
					ob.put("Barcode", barList.get(m).getBarCode());
					ob.put("ScanCount", barList.get(m).getCount());
					ob.put("ScanGrossWeight", barList.get(m).getWeight());
					ob.put("ScanVolume", barList.get(m).getVolum());
					listArr.put(ob);
				}

				JSONObject obj = new JSONObject();
				obj.put("ActionType", actionType);
				// The account stored under "Account" must be numeric. Otherwise the parse throws,
				// nothing is sent and the catch shows that sending failed.
				obj.put("OperateUserID", Integer.parseInt(operateUserID));
				obj.put("OperateUserName", operateUserName);
				obj.put("VehicleCode", vehicleCode);
				obj.put("OperateTime", time);
				obj.put("Warehouse", msp.find("WareID"));
				obj.put("BarInfo", listArr);
				System.out.println("未查询到调度单时，扫描提交的参数：：" + obj.toString());

				// Checked after the payload is built, but before the progress dialog appears.
				if (!IsNetUtil.isConnected()) {
					playBeepSoundAndVibrate();
					toast.ToastShow(UiIntentNoDataScanDetailActivity.this,
							null, "请检查网络");
					return;
				}

				String path = GlobalConst.baseUrl
						+ GlobalConst.saveBarCodeUrl;
				// urlList carries only the request URL. The field list is filled with
				// responses, and handler reads its last element.
				ArrayList<String> urlList = new ArrayList<String>();
				urlList.add(path);

				// A fresh list for each request, so handler reads the responses collected for this
				// save.
				list = new ArrayList<String>();

				System.out.println("无调度单时，自动装卸货的地址：" + path);
				System.out.println("无调度单时，自动装卸货确认发送的参数：" + obj.toString());
				dialog.setMessage("正在发送...");
				dialog.show();

				conn.loadListObj(urlList, list, handler, obj);
			} catch (Exception e) {
				toast.ToastShow(UiIntentNoDataScanDetailActivity.this, null,
						"发送失败，请稍候重试");
			}
			break;
		case R.id.button3:// 出库装车完成
			// Only asks for confirmation here; send() runs after the user confirms.
			sendDialog();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With no rows the activity exits at once; otherwise it asks first. Both exit paths
		// unregister the receivers before finishing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (barList.size() == 0) {
				unregisterReceiver(mNoScanReceiver);
				unregisterReceiver(mNoScanReceiver0);
				finish();
			} else {
				initDialogExit();
				exitDialog.show();
			}
		}
		return false;
	}

	/** 对话框 */
	protected void initDialogExit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示：");
		builder.setMessage("有信息没保存，确定要退出该页面吗？");
		builder.setPositiveButton(R.string.pos,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						unregisterReceiver(mNoScanReceiver);
						unregisterReceiver(mNoScanReceiver0);
						UiIntentNoDataScanDetailActivity.this.finish();
					}
				});
		builder.setNegativeButton(R.string.neg,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		exitDialog = builder.create();
	}

	private OnCompletionListener beepListener = new OnCompletionListener() {
		public void onCompletion(MediaPlayer mediaPlayer) {
			// Rewinds after playback so the next start plays the beep from the beginning.
			mediaPlayer.seekTo(0);
		}
	};

	/* 删除提示对话框 */
	private void deleDialog(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("删除提示:");
		builder.setMessage("确定要删除这条信息吗？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// 删除
				barList.remove(position);
				isScroll=false;
				refreshHandler.sendEmptyMessage(0);
			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();

	}

	/**
	 * Row data comes straight from the outer barList. getItemId returns the position itself.
	 */
	class ScanNoDataAdapter extends BaseAdapter {
		@SuppressWarnings("unused")
		Context context;
		LayoutInflater in;

		public ScanNoDataAdapter(Context context) {
			this.context = context;
			in = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return barList.size();
		}

		@Override
		public Object getItem(int position) {
			return barList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder vHold = null;
			// A row layout is inflated only when no recycled view is given, and its holder is
			// stored as the tag.
			if (convertView == null) {
				convertView = in.inflate(R.layout.nodata_head_item, null);
				vHold = new ViewHolder();

				vHold.eetName = (ExtendedTextView) convertView
						.findViewById(R.id.goodsname);
				vHold.eetCount = (EditText) convertView
						.findViewById(R.id.goodscount);
				vHold.eetWeight = (EditText) convertView
						.findViewById(R.id.goodswei);
				vHold.eetVol = (EditText) convertView
						.findViewById(R.id.goodsvol);
				vHold.ivDele = (ImageView) convertView
						.findViewById(R.id.delete);
				convertView.setTag(vHold);
			} else {
				vHold = (ViewHolder) convertView.getTag();
			}
			String code = barList.get(position).getBarCode();
			// Shows at most 10 characters. A key like "Q123456789" fits exactly, while a longer
			// plain code is cut.
			vHold.eetName.setText(code.substring(0, Math.min(10, code.length())));
			vHold.eetCount.setText(barList.get(position).getCount() + "");
			vHold.eetWeight.setText(barList.get(position).getWeight() + "");
			vHold.eetVol.setText(barList.get(position).getVolum() + "");
			// Rebinding replaces the recycled field's earlier listener, because a view holds only
			// one focus listener.
			inputContentCount(vHold.eetCount, position);
			inputContentWeight(vHold.eetWeight, position);
			inputContentVol(vHold.eetVol, position);
			vHold.ivDele.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					deleDialog(position);
				}
			});
			return convertView;
		}
	}

	public void inputContentCount(EditText eetCount, final int position) {
		eetCount.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Runs on both gaining and losing focus and writes the field's current text back
				// into the row. Text that is not a number leaves the row as it was.
				int count;
				try {
					// For example, "3" sets the count to 3, while "2.5" fails parseInt and leaves
					// the row unchanged.
					count = Integer.parseInt(eetCount.getText().toString());
				} catch (NumberFormatException e) {
					return;
				}
				// A row deleted while its field had focus is no longer in the list.
				if (position < barList.size())
					barList.get(position).setCount(count);
			}
		});
	}

	/**
	 * Same rules as the count field, but parsed as a double, so "2.5" is accepted.
	 */
	public void inputContentVol(EditText eetVol, final int position) {
		eetVol.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				double vol;
				try {
					vol = Double.parseDouble(eetVol.getText().toString());
				} catch (NumberFormatException e) {
					return;
				}
				if (position < barList.size())
					barList.get(position).setVolum(vol);
			}
		});
	}

	/**
	 * Same rules as the count field, but parsed as a double and written to the row's weight.
	 */
	public void inputContentWeight(EditText eetWeight, final int position) {
		eetWeight.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				double weight;
				try {
					weight = Double.parseDouble(eetWeight.getText()
							.toString());
				} catch (NumberFormatException e) {
					return;
				}
				if (position < barList.size())
					barList.get(position).setWeight(weight);
			}
		});
	}

	/* 装车完成 */
	private void sendDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("确定要发送装车完成的信息吗？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				send();
			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	// 发送车辆装好的消息提示
	private void send() {
		if (!IsNetUtil.isConnected()) {
			playBeepSoundAndVibrate();
			toast.ToastShow(UiIntentNoDataScanDetailActivity.this, null,
					"请检查网络");
			return;
		}

		try {
			String address = GlobalConst.SendMessageUrl;
			JSONObject json = new JSONObject();
			json.put("LoadCompanyID", msp.find("WareID"));
			json.put("LoadCompanyName", msp.find("WareName"));
			json.put("CarNumber", vehicleCode);

			// mList holds only the URL. mDataList receives the responses, and mHandler reads its
			// last element.
			mList = new ArrayList<String>();
			mList.add(address);
			mDataList = new ArrayList<String>();
			dialog.setMessage("正在发送信息...");
			dialog.show();
			conn.loadListObj(mList, mDataList, mHandler, json);
		} catch (Exception e) {
		}
	}
}
