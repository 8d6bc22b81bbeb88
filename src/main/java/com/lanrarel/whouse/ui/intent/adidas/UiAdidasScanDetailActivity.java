/*
 * Runs a pickup-scanning screen: order codes from two scanner broadcasts are matched against rows
 * read from the local AdidasData table, counted per order in adList, and finally posted to the
 * server as JSON. setupView opens the database, registers both receivers and loads the parallel
 * orig lists; onCreate then loads the plates and carriers that the send dialog offers. Each scan
 * or typed quantity changes an Adidas row and posts to updateUi, which redraws the list through
 * AdidasAdapter. The send button leads through indicateDialog and, if chosen, sendDialog to
 * subData, whose reply arrives in handler. A successful send, the exit dialog, the top-bar button,
 * and Back on an empty list each unregister both receivers before finishing.
 */
package com.lanrarel.whouse.ui.intent.adidas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.jartest.connAsyncTask;
import com.lanrarel.slab.util.MySharedPreference;
import com.lanrarel.whouse.R;
import com.lanrarel.whouse.adapter.FilterAdapter;
import com.lanrarel.whouse.custom.ExtendedEditText;
import com.lanrarel.whouse.custom.MyProgressDialog;
import com.lanrarel.whouse.sql.DBHelper;
import com.lanrarel.whouse.ui.intent.adidas.model.Adidas;
import com.lanrarel.whouse.util.GlobalConst;
import com.lanrarel.whouse.util.IsNetUtil;
import com.lanrarel.whouse.util.SQLUtil;
import com.lanrarel.whouse.util.BaseApp;
import com.lanrarel.whouse.util.ToastCommon;

import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.DOMException;

/**
 * Implements OnClickListener only for the send button, which setupView wires to this; the activity
 * owns the database handle and all scan state, which the receivers, both handlers and the adapter
 * read and change on the main thread.
 */
public class UiAdidasScanDetailActivity extends Activity implements
		OnClickListener {
	private DBHelper helper;
	/**
	 * Writable database opened in setupView; every query in the class goes through it, so
	 * setupView must run before any table is read.
	 */
	private SQLiteDatabase db;
	private Button back, send;
	private ListView lvInfo;
	private TextView title, content, sub;
	private Context context;
	private SoundPool soundpool;
	private int soundid;
	/**
	 * Used only for its isExist check on the AdidasCar and Carrier tables.
	 */
	private SQLUtil sUtil;
	private ToastCommon toast;
	/**
	 * scanName, scanCompang and scanTime are filled by subData from shared preferences and the
	 * clock just before the request body is built.
	 */
	private String scanName;
	private int scanCompang;
	private String scanTime;
	/**
	 * Sent as IsCar: 1 when a carrier is named, 0 when the checkbox marks no carrier, and -1 when
	 * the user declines to enter vehicle data; reset to 1 after a successful send.
	 */
	private int isCar = 1;
	private String carryName;
	private String carName;
	/**
	 * One-element list holding the submit URL passed to conn in subData.
	 */
	private ArrayList<String> pathList = null;
	private MyProgressDialog mDialog;
	/**
	 * dialog1 is shared: initDialog and initDialogCar each replace it right before it is shown.
	 */
	private AlertDialog dialog1, dialogSend, indiDialog;
	/**
	 * Parallel lists from the Carrier table, so one index gives a carrier's ID and name; only the
	 * names feed the picker.
	 */
	private ArrayList<String> carrierIDList, carrierNameList;
	/**
	 * Picker items built in sendDialog, cs from carrierNameList and csCar from carNameList, so an
	 * item index is also an index into the source list.
	 */
	private CharSequence[] cs, csCar;
	private AutoCompleteTextView atCarry, atCar;
	private AdidasAdapter adp;
	/**
	 * Source of the UserName and Account values read in subData.
	 */
	private MySharedPreference msp;
	private JSONArray array = null;
	/**
	 * Parallel lists with one entry per AdidasData row in cursor order; an order code's index in
	 * origOrderCodeList selects that row's values in every other orig list.
	 */
	private ArrayList<String> origBackBillCodeList = new ArrayList<String>(),
			origOrderCodeList = new ArrayList<String>(),
			origOperationBillCodeList = new ArrayList<String>(),
			origConsignmenterNameList = new ArrayList<String>();
	/**
	 * origInstalledCountList holds the InstallCount column and origInstallCountList what remains,
	 * TotalCount minus InstallCount; for example 10 and 4 leave 6 pieces to load.
	 */
	private ArrayList<Integer> origTotalCountList = new ArrayList<Integer>(),
			origBackBillOrderEarlyIDList = new ArrayList<Integer>(),
			origInstalledCountList = new ArrayList<Integer>(),
			origInstallCountList = new ArrayList<Integer>();

	// 振动时间
	private static final long VIBRATE_DURATION = 200L;
	/**
	 * Built anew by initDialogExit each time Back is pressed with rows on screen.
	 */
	private AlertDialog exitDialog = null;
	private boolean playBeep = true;
	/**
	 * Left and right volume for the beep, on MediaPlayer's 0.0 to 1.0 scale.
	 */
	private static final float BEEP_VOLUME = 0.10f;
	private MediaPlayer mediaPlayer;
	/**
	 * Rewinds the beep after each play so the next start plays it from the beginning; the player
	 * is prepared once and reused.
	 */
	private final OnCompletionListener beepListener = new OnCompletionListener() {
		public void onCompletion(MediaPlayer mediaPlayer) {
			mediaPlayer.seekTo(0);
		}
	};

	/**
	 * Action strings of the two scanner broadcasts; setupView registers the same strings written
	 * out as literals.
	 */
	private static final String SCANACTION = "com.lanrarel.broadcast";
	private static final String SCAN_ACTION = "urovo.rcv.message";
	/**
	 * Handles the scanner broadcast that carries the code as bytes plus a length; apart from the
	 * decoding, the missing click sound and leaving isScroll alone, its counting steps match
	 * mScanReceiver.
	 */
	private BroadcastReceiver mScanReceiver0 = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			byte[] barocode = intent.getByteArrayExtra("barocode");
			int barocodelen = intent.getIntExtra("length", 0);
			byte barcodeType = intent.getByteExtra("barcodeType", (byte) 0);
			Log.i("debug", "----codetype--" + barcodeType);
			// Only the first length bytes form the code, decoded with the platform default
			// charset.
			String scanResult = new String(barocode, 0, barocodelen);

			// 判断输入的客户单号是否存在数据库中
			if (!origOrderCodeList.contains(scanResult)) {
				toast.ToastShow(context, null, "客户单号不存在，请联系客服");
				playBeepSoundAndVibrate();
				return;
			}
			// 判断该单号是否已经扫描过
			if (scannedOrderCodeList.contains(scanResult)) {
				// scannedOrderCodeList[i] is the code of adList[i], so the index found here also
				// addresses the row in adList.
				int index = -1;
				for (int i = 0; i < scannedOrderCodeList.size(); i++) {
					if (scanResult.equals(scannedOrderCodeList.get(i))) {
						index = i;
						break;
					}
				}
				if (index > -1) {
					Adidas ad = adList.get(index);
					// getCounting is what is still left to load for this order; 0 means its whole
					// remainder has been scanned, so the scan is refused with a beep.
					int count = ad.getCounting();
					int num = 0;
					if (ad.getNum() != null && !ad.getNum().equals("")) {
						num = Integer.parseInt(ad.getNum());
					}
					if (count == 0) {
						// 此票已经扫描完成,不可再继续扫描
						toast.ToastShow(context, null, "该票任务已扫描完成");
						playBeepSoundAndVibrate();
						return;
					}
					// 修改数值，不在最后一位时将该数据移到集合的最后一位
					Adidas adidas = adList.get(index);
					// For example counting 4 and num 2 become 3 and 3; counting plus num stays
					// equal to the order's remaining quantity.
					count -= 1;// 维护剩余数量
					adidas.setCounting(count);
					++num;// 装货数量递增
					adList.get(index).setNum(String.valueOf(num));

					if (index == (adList.size() - 1)) {
						// 扫描的数据为最后一条数据，无需移动
					} else {
						// For a row that is not last, a copy of the updated row is appended and
						// the original removed, in both lists together so their indices stay
						// aligned and the latest scan becomes the bottom row.
						Adidas adis = new Adidas(adList.get(index)
								.getBackBillCode(), adList.get(index)
								.getOrderCode(), adList.get(index).getCount(),
								adList.get(index).getCounted(), adList
										.get(index).getCounting(), adList.get(
										index).getCounting0(), adList
										.get(index).getNum(), adList.get(index)
										.getBackBillID());
						adList.remove(index);
						scannedOrderCodeList.remove(index);
						scannedOrderCodeList.add(scanResult);
						adList.add(adis);
					}
				}
			} else {
				// 新数据
				int index = -1;
				// First scan of this code: find its AdidasData row by position in the orig lists.
				for (int i = 0; i < origOrderCodeList.size(); i++) {
					if (scanResult.equals(origOrderCodeList.get(i))) {
						index = i;
						break;
					}
				}
				if (index > -1) {
					// Remaining 0 means TotalCount equals InstallCount, so nothing is left to load
					// for this order.
					if (origInstallCountList.get(index) == 0) {
						// 此票已经扫描完成,不可再继续扫描
						toast.ToastShow(context, null, "该票任务已扫描完成");
						playBeepSoundAndVibrate();
						return;
					}
					scannedOrderCodeList.add(scanResult);
					// The new row starts with one piece loaded: counting is the remainder minus
					// one, counting0 keeps the full remainder, and num is "1". For example
					// TotalCount 10 and InstallCount 4 give counting 5 and counting0 6.
					Adidas adidas = new Adidas(origBackBillCodeList.get(index),
							origOrderCodeList.get(index),
							origTotalCountList.get(index),
							origInstalledCountList.get(index),
							origInstallCountList.get(index) - 1,
							origInstallCountList.get(index), "1",
							origBackBillOrderEarlyIDList.get(index));
					adList.add(adidas);
				}

			}

			// isScroll is left as it is here, so whether the list jumps to the bottom depends on
			// the last scan or edit.
			updateUi.sendEmptyMessage(0);
		}
	};

	// 扫描得到的客户单号
	private ArrayList<String> scannedOrderCodeList = new ArrayList<String>();
	/**
	 * adList holds one row per scanned order in scan order, and scannedOrderCodeList the matching
	 * codes at the same indices; every add, move and delete changes both.
	 */
	private ArrayList<Adidas> adList = new ArrayList<Adidas>();

	/**
	 * Handles the com.lanrarel.broadcast scan, which carries the code as text in scannerdata; the
	 * click sound plays for every scan, valid or not, before the code is checked.
	 */
	private BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			soundpool.play(soundid, 1, 1, 0, 0, 1);
			String scanResult = intent.getStringExtra("scannerdata");
			// Newlines are stripped so the scanned text can equal a stored OrderCode exactly.
			scanResult = scanResult.replaceAll("\n", "");
			// 判断输入的客户单号是否存在数据库中
			if (!origOrderCodeList.contains(scanResult)) {
				toast.ToastShow(context, null, "客户单号不存在，请联系客服");
				playBeepSoundAndVibrate();
				return;
			}
			// 判断该单号是否已经扫描过
			if (scannedOrderCodeList.contains(scanResult)) {
				int index = -1;
				for (int i = 0; i < scannedOrderCodeList.size(); i++) {
					if (scanResult.equals(scannedOrderCodeList.get(i))) {
						index = i;
						break;
					}
				}
				if (index > -1) {
					Adidas ad = adList.get(index);
					int count = ad.getCounting();
					int num = 0;
					if (ad.getNum() != null && !ad.getNum().equals("")) {
						num = Integer.parseInt(ad.getNum());
					}
					if (count == 0) {
						// 此票已经扫描完成,不可再继续扫描
						toast.ToastShow(context, null, "该票任务已扫描完成");
						playBeepSoundAndVibrate();
						return;
					}
					// 修改数值，不在最后一位时将该数据移到集合的最后一位
					adList.get(index).setCounting(count - 1);// 维护剩余数量
					adList.get(index).setNum(String.valueOf(num + 1));// 装货数量递增

					if (index == (adList.size() - 1)) {
						// 扫描的数据为最后一条数据，无需移动
					} else {
						Adidas adis = new Adidas(adList.get(index)
								.getBackBillCode(), adList.get(index)
								.getOrderCode(), adList.get(index).getCount(),
								adList.get(index).getCounted(), adList
										.get(index).getCounting(), adList.get(
										index).getCounting0(), adList
										.get(index).getNum(), adList.get(index)
										.getBackBillID());
						adList.remove(index);
						scannedOrderCodeList.remove(index);
						scannedOrderCodeList.add(scanResult);
						adList.add(adis);
					}
				}
			} else {
				// 新数据
				int index = -1;
				for (int i = 0; i < origOrderCodeList.size(); i++) {
					if (scanResult.equals(origOrderCodeList.get(i))) {
						index = i;
						break;
					}
				}
				if (index > -1) {
					if (origInstallCountList.get(index) == 0) {
						// 此票已经扫描完成,不可再继续扫描
						toast.ToastShow(context, null, "该票任务已扫描完成");
						playBeepSoundAndVibrate();
						return;
					}
					scannedOrderCodeList.add(scanResult);
					Adidas adidas = new Adidas(origBackBillCodeList.get(index),
							origOrderCodeList.get(index),
							origTotalCountList.get(index),
							origInstalledCountList.get(index),
							origInstallCountList.get(index) - 1,
							origInstallCountList.get(index), "1",
							origBackBillOrderEarlyIDList.get(index));
					adList.add(adidas);
				}

			}
			// A scan here turns bottom-following back on, which NumberWatcher switches off while a
			// quantity is being typed.
			isScroll = true;
			updateUi.sendEmptyMessage(0);
		}
	};

	/**
	 * Main-thread redraw used by the receivers, the watcher and delete; with isScroll set it
	 * selects the last row, where the newest scan sits.
	 */
	private Handler updateUi = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			adp.notifyDataSetChanged();
			if (isScroll) {
				lvInfo.setSelection(adList.size() - 1);
			}

		}
	};
	private boolean isScroll = true;

	/**
	 * Position of the row whose quantity field is being edited, or -1 for none; NumberWatcher
	 * writes to adList at this index, and getView gives focus back to that row after a redraw.
	 */
	private int index = -1;

	/**
	 * setupView must run first because it creates db and sUtil, which the table loads below use.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		BaseApp.getInstance().addActivity(this);

		setContentView(R.layout.adidas_scan_detail);
		setupView();
		// Known plates for the vehicle field, read from AdidasCar; if that table is missing it is
		// created empty so handler can add plates to it later.
		carNameList = new ArrayList<String>();
		if (db.isOpen()) {
			System.out.println("数据库打开");
		}
		if (sUtil.isExist("AdidasCar")) {
			db.beginTransaction();
			Cursor c = db.rawQuery("select * from AdidasCar", null);
			if (c != null) {
				while (c.moveToNext()) {
					carNameList.add(c.getString(c.getColumnIndex("car")));
				}
				c.close();
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		} else {
			System.out.println("车牌号码表不存在");
			carNameList = new ArrayList<String>();
			db.execSQL("create table if not exists AdidasCar(id integer primary key autoincrement,car varchar)");
		}
		// Carrier IDs and names are read from the same cursor row, keeping one index per carrier
		// in both lists.
		if (sUtil.isExist("Carrier")) {
			db.beginTransaction();
			Cursor c = db.rawQuery("select * from Carrier", null);
			carrierIDList = new ArrayList<String>();
			carrierNameList = new ArrayList<String>();
			if (c != null) {
				while (c.moveToNext()) {
					carrierIDList.add(c.getString(c.getColumnIndex("carriersID")));
					carrierNameList.add(c.getString(c.getColumnIndex("carriersName")));
				}
				c.close();
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		} else {
			// Without a Carrier table the carrier picker has no names to offer, and a toast
			// reports the failed load.
			carrierNameList = new ArrayList<String>();
			Toast.makeText(context,
					"承运商数据加载失败，请检查数据",
					1000).show();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		// Frees the sound pool and beep player created in setupView and initBeepSound.
		super.onDestroy();
		soundpool.release();
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
	}

	/**
	 * Runs once from onCreate before anything else: it creates the context, helpers and db,
	 * registers both scan receivers, and loads AdidasData into the orig lists.
	 */
	private void setupView() {
		// 上下文
		context = getApplicationContext();
		toast = ToastCommon.createToastConfig();
		msp = new MySharedPreference(context);
		conn = new connAsyncTask(context);
		sUtil = new SQLUtil(context);
		helper = new DBHelper(UiAdidasScanDetailActivity.this);
		db = helper.getWritableDatabase();
		back = (Button) findViewById(R.id.menuBtn);
		// The top-bar button leaves without asking, even with unsent scans, unregistering the
		// receivers it registered on this activity first.
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				unregisterReceiver(mScanReceiver);
				unregisterReceiver(mScanReceiver0);
				finish();
			}
		});
		title = (TextView) findViewById(R.id.topbar_title);
		title.setText("提货扫描");
		content = (TextView) findViewById(R.id.topbar_title1);
		content.setText("客户：阿迪");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.lanrarel.broadcast");
		// Highest priority, so this receiver comes first if the broadcast is sent as an ordered
		// one.
		intentFilter.setPriority(Integer.MAX_VALUE);
		registerReceiver(mScanReceiver, intentFilter);
		// 注册扫描枪的另一种扫描广播
		IntentFilter intentf = new IntentFilter();
		intentf.addAction("urovo.rcv.message");
		registerReceiver(mScanReceiver0, intentf);

		// 获取声音装置
		soundpool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 100);
		// The click sound is loaded from a file path on the device; loading finishes
		// asynchronously, and mScanReceiver plays the returned id.
		soundid = soundpool.load("/etc/Scan_new.ogg", 1);

		// 查询数据库取得阿迪数据
		try {
			// Uses this class's isExist on sqlite_master; a failure while reading leaves the lists
			// holding only the rows added before it.
			if (isExist("AdidasData")) {
				Cursor data = db.rawQuery("select * from AdidasData", null);
				if (data != null) {
					while (data.moveToNext()) {
						origBackBillCodeList.add(data.getString(data
								.getColumnIndex("BackBillCode")));
						origOrderCodeList.add(data.getString(data
								.getColumnIndex("OrderCode")));
						origOperationBillCodeList.add(data.getString(data
								.getColumnIndex("OperationBillCode")));
						origConsignmenterNameList.add(data.getString(data
								.getColumnIndex("ConsignmenterName")));
						origTotalCountList.add(data.getInt(data
								.getColumnIndex("TotalCount")));
						origInstalledCountList.add(data.getInt(data
								.getColumnIndex("InstallCount")));
						origInstallCountList.add(data.getInt(data
								.getColumnIndex("TotalCount"))
								- data.getInt(data
										.getColumnIndex("InstallCount")));
						origBackBillOrderEarlyIDList.add(data.getInt(data
								.getColumnIndex("BackBillOrderEarlyID")));
					}
					data.close();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		initBeepSound();
		// The adapter reads the adList field directly, so it also sees the new list that handler
		// assigns after a send.
		lvInfo = (ListView) findViewById(R.id.lvInfo);
		adp = new AdidasAdapter();
		lvInfo.setAdapter(adp);
		send = (Button) findViewById(R.id.button2);
		send.setOnClickListener(this);
	}

	/**
	 * Prepares one MediaPlayer on the beep raw resource at BEEP_VOLUME; if setting the source or
	 * preparing throws IOException, mediaPlayer becomes null and bad scans only vibrate.
	 */
	private void initBeepSound() {
		if (playBeep && mediaPlayer == null) {
			// Volume keys on this screen then adjust the music stream the beep plays on.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
	}

	/**
	 * Created empty in subData and passed with the request; handler treats it still empty as a
	 * failed send and otherwise parses its last entry as the server reply.
	 */
	private ArrayList<String> subDataList = null;

	/**
	 * Builds the carrier picker from cs; choosing an item copies the name at the same index of
	 * carrierNameList into atCarry, and OK just closes it.
	 */
	private void initDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				UiAdidasScanDetailActivity.this);
		builder.setIcon(null);
		builder.setTitle("承运商选择如下：(" + cs.length + "个)");
		builder.setSingleChoiceItems(cs, -1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						atCarry.setText(carrierNameList.get(item));
					}
				});
		builder.setPositiveButton(R.string.pos,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}

				});
		dialog1 = builder.create();
	}

	/**
	 * 让设备发出声音和振动
	 */
	private void playBeepSoundAndVibrate() {
		// Sound is skipped when the player failed to prepare; vibration runs for VIBRATE_DURATION
		// milliseconds in either case.
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		vibrator.vibrate(VIBRATE_DURATION);
	}

	/**
	 * Plate picker built from csCar; choosing an item copies the plate at the same index of
	 * carNameList into atCar.
	 */
	private void initDialogCar() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				UiAdidasScanDetailActivity.this);
		builder.setIcon(null);
		builder.setTitle("车辆选择如下：(" + csCar.length + "个)");
		builder.setSingleChoiceItems(csCar, -1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						atCar.setText(carNameList.get(item));
					}
				});
		builder.setPositiveButton(R.string.pos,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}

				});
		dialog1 = builder.create();
	}

	/**
	 * Only the send button uses this listener, so any click here starts sending by asking whether
	 * vehicle data is to be entered.
	 */
	public void onClick(View v) {
		indicateDialog();

		indiDialog.show();
	}

	/**
	 * Yes builds a fresh send dialog and shows it; No sends straight away with IsCar -1 and empty
	 * names, after refusing an empty scan list.
	 */
	private void indicateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				UiAdidasScanDetailActivity.this);
		builder.setTitle("提示：");
		builder.setMessage("是否录入车辆信息？");
		builder.setPositiveButton("是",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						sendDialog();
						dialogSend.show();
					}
				});
		builder.setNegativeButton("否",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// 判断扫描列表大小是否为0
						if (adList.size() == 0) {
							toast.ToastShow(context, null, "请先进行扫描操作");
							return;
						}
						withoutCar = true;
						subData();// 进行提交服务器操作
					}
				});
		indiDialog = builder.create();
	}

	/**
	 * Chooses the branch in subData: true skips the plate and carrier checks.
	 */
	private boolean withoutCar = false;

	/**
	 * Rebuilds the vehicle form on each call and rebinds atCar, atCarry and sub to the new views,
	 * so text typed in an earlier dialog is not carried over.
	 */
	private void sendDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				UiAdidasScanDetailActivity.this);
		builder.setTitle("请完善发送信息：");
		LayoutInflater inflater = LayoutInflater
				.from(getApplicationContext());
		View view = inflater.inflate(R.layout.send_dialog, null);

		CheckBox cb = (CheckBox) view.findViewById(R.id.checkBox1);
		atCar = (AutoCompleteTextView) view.findViewById(R.id.carNum);
		atCarry = (AutoCompleteTextView) view.findViewById(R.id.carry);
		sub = (TextView) view.findViewById(R.id.sub);

		cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked means no carrier: isCar becomes 0 and the carrier field is cleared and
				// locked, so subData skips the carrier check.
				if (isChecked) {
					isCar = 0;
					atCarry.setText("");
					atCarry.setEnabled(false);
				} else {
					isCar = 1;
					atCarry.setEnabled(true);

				}
			}

		});
		sub.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (adList.size() == 0) {
					toast.ToastShow(context, null, "请先进行扫描操作");
					return;
				}
				withoutCar = false;
				subData();// 进行提交服务器操作
			}
		});

		try {
			// csCar is only rebuilt when plates exist; otherwise it keeps its old value, and the
			// long-press picker opens only when csCar is non-empty.
			if (carNameList.size() > 0) {
				csCar = carNameList.toArray(new CharSequence[carNameList.size()]);
			}
			adapCar = new FilterAdapter<String>(
					UiAdidasScanDetailActivity.this, R.layout.url_listitem,
					carNameList);
			atCar.setAdapter(adapCar);

			// Long-pressing the field opens the full plate list; returning false lets the view's
			// own long-click handling run as well.
			atCar.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					if (csCar != null && csCar.length != 0) {
						initDialogCar();
						dialog1.show();
					}
					return false;
				}
			});
			System.out.println("承运商的个数：" + carrierNameList.size());
			cs = carrierNameList.toArray(new CharSequence[carrierNameList
					.size()]);
			adap = new FilterAdapter<String>(
					UiAdidasScanDetailActivity.this, R.layout.url_listitem,
					carrierNameList);
			atCarry.setAdapter(adap);

			atCarry.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					if (cs != null && cs.length != 0) {
						initDialog();
						dialog1.show();
					}
					return false;
				}
			});

		} catch (DOMException e2) {
			e2.printStackTrace();
		}

		builder.setView(view);
		dialogSend = builder.create();
	}

	private FilterAdapter<String> adap;
	private FilterAdapter<String> adapCar;

	/**
	 * Validates and sends the scan list; it returns without sending on a blank plate, a blank
	 * carrier while isCar is 1, a blank or zero quantity, or no network.
	 */
	private void subData() {
		scanName = msp.find("UserName");
		// The stored Account must be a decimal integer string, because it is sent as a number.
		scanCompang = Integer.parseInt(msp.find("Account"));
		// Minute precision in the device's time zone.
		scanTime = new SimpleDateFormat("yyyy-MM-dd HH:mm")
				.format(new Date());
		if (withoutCar) {
			isCar = -1;
			carryName = "";
			carName = "";
		} else {
			carName = atCar.getText().toString();
			// Runs of spaces are removed, so "AB 123" becomes "AB123", and the cleaned plate is
			// written back to the field, where handler reads it to store.
			carName = carName.replaceAll(" +", "");
			if (carName == null || carName.equals("")) {
				toast.ToastShow(context, null, "请输入车牌号");
				return;
			}
			atCar.setText(carName);
			if (isCar == 0) {
				carryName = "";
			} else {
				carryName = atCarry.getText().toString();
				if (carryName == null || carryName.equals("")) {
					toast.ToastShow(context, null, "请选择承运商");
					return;
				}
			}
			// 关闭dialog
			dialogSend.dismiss();
		}
		// 取得JSON数据数组对象
		try {
			JSONArray ja = new JSONArray();
			// 验证扫描数量是否全部填写完成
			boolean isNotEmpty = adList.size() > 0;
			// A quantity can only be blank after the user clears the field, since scans always
			// store a number.
			for (int i = 0; i < adList.size(); i++) {
				String temp = adList.get(i).getNum();
				if (temp == null || temp.equals("")) {
					isNotEmpty = false;
					break;
				}
			}
			if (!isNotEmpty) {
				toast.ToastShow(context, null, "装货数量不能为空");
				return;
			}
			// 验证扫描数量是否为0
			boolean isNotZero = adList.size() > 0;
			for (int i = 0; i < adList.size(); i++) {
				int num = Integer.parseInt(adList.get(i).getNum());
				if (num == 0) {
					isNotZero = false;
					break;
				}
			}
			if (!isNotZero) {
				toast.ToastShow(context, null, "装货数量不能为0");
				return;
			}
			// One entry per row; QuantityShipped is the loaded count num, so an order scanned
			// three times sends 3.
			for (int i = 0; i < adList.size(); i++) {
				JSONObject jobj = new JSONObject();
				jobj.put("BackBillCode", adList.get(i).getBackBillCode());
				jobj.put("OrderCode", adList.get(i).getOrderCode());
				jobj.put("QuantityShipped", Integer.parseInt(adList.get(i)
						.getNum()));
				jobj.put("BackBillOrderEarlyID", adList.get(i).getBackBillID());

				ja.put(jobj);
			}
			// Top-level body: operator, account number, time, IsCar, carrier and plate (both empty
			// when skipped), and the ListScan array.
			JSONObject json = new JSONObject();
			json.put("ScanName", scanName);
			json.put("ScanCompang", scanCompang);
			json.put("ScanTime", scanTime);// 当前时间
			json.put("IsCar", isCar);
			json.put("CarryName", carryName);
			json.put("CarName", carName);
			json.put("ListScan", ja);

			String pathUrl = GlobalConst.baseUrl
					+ GlobalConst.deliveryScannUrl;
			pathList = new ArrayList<String>();
			pathList.add(pathUrl);
			subDataList = new ArrayList<String>();
			System.out.println("阿迪保存提货的调用地址：" + pathUrl + "\n" + "阿迪保存提货单的参数："
					+ json.toString());

			// When offline nothing is sent and the scans stay on screen for another try.
			if (!IsNetUtil.isConnected()) {
				toast.ToastShow(UiAdidasScanDetailActivity.this, null,
						"请检查网络");
				return;
			} else {
				mDialog = MyProgressDialog
						.createDialog(UiAdidasScanDetailActivity.this);
				mDialog.setMessage("正在提交...");
				mDialog.show();
				// The reply comes back through handler, which also closes mDialog.
				conn.loadListObj(pathList, subDataList, handler, json);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/** 记录表名称的集合 */
	private ArrayList<String> listData;
	/**
	 * Known plates, the source of csCar and of the FilterAdapter on atCar; handler replaces this
	 * list after each send.
	 */
	private ArrayList<String> carNameList = null;
	private connAsyncTask conn;

	/**
	 * Lists every table name from sqlite_master and reports whether name is among them. With
	 * tables A and B, asking for B sets false at A, then true at B and stops; asking for C ends
	 * false, and an empty database gives false.
	 */
	public boolean isExist(String name) {
		Cursor cursor = db.rawQuery(
				"select name from sqlite_master where type='table'", null);
		listData = new ArrayList<String>();
		if (cursor != null) {
			while (cursor.moveToNext()) {// 遍历游标
				String tabName = cursor.getString(0);
				System.out.println("表的名称：" + tabName);
				listData.add(tabName);
			}
			cursor.close();
		}

		if (listData.size() == 0) {
			return false;
		} else {
			boolean isData = true;
			for (int i = 0; i < listData.size(); i++) {
				if (name.equals(listData.get(i))) {
					isData = true;
					break;
				} else {
					isData = false;
				}
			}
			return isData;
		}
	}

	/**
	 * Receives the submit result on the main thread: it first stores the used plate in AdidasCar,
	 * then reads success and remark from the reply JSON.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mDialog.dismiss();
			// Connectivity is checked again when the reply arrives; when offline the reply is not
			// read.
			if (!IsNetUtil.isConnected()) {
				toast.ToastShow(UiAdidasScanDetailActivity.this, null, "请检查网络");
			} else {
				if (subDataList.size() == 0) {
					toast.ToastShow(UiAdidasScanDetailActivity.this, null,
							"发送失败，请重试");
					return;
				} else {
					try {
						if (sUtil.isExist("AdidasCar")) {
							db.beginTransaction();
							Cursor c = db.rawQuery("select * from AdidasCar",
									null);
							carNameList = new ArrayList<String>();
							if (c != null) {
								while (c.moveToNext()) {
									carNameList.add(c.getString(c
											.getColumnIndex("car")));
								}
								c.close();
							}
							db.setTransactionSuccessful();
							db.endTransaction();
							// isData ends true only if the field's plate equals a stored one, in
							// which case nothing is inserted, so each plate is stored once.
							boolean isData = true;
							if (carNameList.size() > 0) {
								for (int i = 0; i < carNameList.size(); i++) {
									if (atCar.getText().toString()
											.equals(carNameList.get(i))) {
										isData = true;
										break;
									} else {
										isData = false;
									}
								}
								if (!isData) {
									carNameList.add(atCar.getText().toString());
									ContentValues values = new ContentValues();
									values.put("car", atCar.getText()
											.toString());
									db.insert("AdidasCar", null, values);
								}
							} else {
								carNameList.add(atCar.getText().toString());
								ContentValues values = new ContentValues();
								values.put("car", atCar.getText().toString());
								db.insert("AdidasCar", null, values);
							}

						} else {
							// Table missing: create it and store this plate as its first row.
							carNameList.add(atCar.getText().toString());
							db.execSQL("create table if not exists AdidasCar(id integer primary key autoincrement,car varchar)");

							ContentValues values = new ContentValues();
							values.put("car", atCar.getText().toString());
							db.insert("AdidasCar", null, values);
						}
						csCar = carNameList.toArray(new CharSequence[carNameList
						        					.size()]);
						adapCar = new FilterAdapter<String>(
								UiAdidasScanDetailActivity.this, R.layout.url_listitem,
								carNameList);
						atCar.setAdapter(adapCar);
					} catch (Exception e2) {
					}
					// Plate-storage errors are ignored by the empty catch above, so the reply is
					// read whatever happened there; only the last entry is parsed.
					int num = subDataList.size();
					String endJson = subDataList.get(num - 1);
					System.out.println("最后结果：" + endJson);
					try {
						JSONObject jo = new JSONObject(endJson);
						// The reply needs a boolean success and a string remark; bad JSON or a
						// missing key ends in the catch, which shows the retry message.
						boolean success = jo.getBoolean("success");
						System.out.println(success + "====bbbbbb===");
						String remark = jo.getString("remark");
						System.out.println("====bbbbbb===" + remark);
						toast.ToastShow(UiAdidasScanDetailActivity.this, null,
								remark);
						// Success clears the counting state and leaves the screen; otherwise the
						// remark is shown and all scans stay for a resend.
						if (success) {
							System.out.println("发送成功，刷新页面");
							adList = new ArrayList<Adidas>();
							scannedOrderCodeList = new ArrayList<String>();
							isCar = 1;
							adp.notifyDataSetChanged();
							unregisterReceiver(mScanReceiver);
							unregisterReceiver(mScanReceiver0);
							finish();
						}
					} catch (Exception e) {
						toast.ToastShow(UiAdidasScanDetailActivity.this, null,
								"发送失败，请重试");
					}

				}
			}
		}
	};

	/**
	 * Back with nothing scanned leaves at once; with rows it asks first. Every key returns false
	 * from here.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (adList.size() == 0) {
				unregisterReceiver(mScanReceiver);
				unregisterReceiver(mScanReceiver0);
				finish();
				return false;
			} else {
				initDialogExit();
				exitDialog.show();

			}
			break;
		}
		return false;
	}

	/**
	 * Confirming leaves the screen and drops all unsent scans; cancelling only closes the dialog.
	 */
	protected void initDialogExit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				UiAdidasScanDetailActivity.this);
		builder.setTitle("提示：");
		builder.setMessage("有信息没保存，确定要退出该页面吗？");
		builder.setPositiveButton(R.string.pos,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						unregisterReceiver(mScanReceiver);
						unregisterReceiver(mScanReceiver0);
						finish();
					}

				});
		builder.setNegativeButton(R.string.neg,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}

				});
		exitDialog = builder.create();
	}

	/**
	 * Keeps the soft keyboard from opening when a quantity field gets focus. Up to API 10 the
	 * input type is cleared; later versions try the setter by reflection under two names, each
	 * failure ignored.
	 */
	public void disableShowInput(EditText editText) {
		// android 3.0 以下版本
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			editText.setInputType(InputType.TYPE_NULL);
		} else {
			Class<EditText> cls = EditText.class;
			Method method;
			try {
				method = cls.getMethod("setShowSoftInputOnFocus",
						boolean.class);
				method.setAccessible(true);
				method.invoke(editText, false);
			} catch (Exception e) {
			}

			try {
				method = cls.getMethod("setSoftInputShownOnFocus",
						boolean.class);
				method.setAccessible(true);
				method.invoke(editText, false);
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Shows adList, one row per scanned order with its position, code, total, remaining count, an
	 * editable loaded quantity and a delete icon.
	 */
	class AdidasAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return adList.size();
		}

		@Override
		public Object getItem(int position) {
			return adList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Holder pattern: a new row inflates and caches its views in the tag, and a recycled
			// row reads them back.
			ViewHolder viewHolder = null;
			if (convertView == null) {

				LayoutInflater inflater = LayoutInflater
						.from(getApplicationContext());
				convertView = inflater.inflate(R.layout.adidas_item, null);
				viewHolder = new ViewHolder();

				viewHolder.mark = (TextView) convertView
						.findViewById(R.id.mark);
				viewHolder.orderCode = (TextView) convertView
						.findViewById(R.id.orderCode);
				viewHolder.totalCount = (TextView) convertView
						.findViewById(R.id.totalCount);
				viewHolder.count = (TextView) convertView
						.findViewById(R.id.count);
				viewHolder.number = (ExtendedEditText) convertView
						.findViewById(R.id.number);
				viewHolder.img = (ImageView) convertView
						.findViewById(R.id.delete);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.number.setTag(position + 1);

			// Touching a field marks its row as the edited one when the finger lifts; returning
			// false lets the field take focus and place the cursor as usual.
			viewHolder.number.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (MotionEvent.ACTION_UP == event.getAction()) {
						index = position;
					}
					return false;

				}
			});
			viewHolder.number
					.setOnFocusChangeListener(new OnFocusChangeListener() {

						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							EditText et = (EditText) v;

							// One NumberWatcher is shared by all rows and attached only to the
							// focused field, so text set while rebinding other rows never reaches
							// it.
							if (mWatcher == null) {
								mWatcher = new NumberWatcher();
							}
							if (hasFocus) {
								// 获得焦点: the watcher edits this row, however the focus came
								index = position;
								et.addTextChangedListener(mWatcher);

							} else {
								// 失去焦点
								et.removeTextChangedListener(mWatcher);

							}
						}
					});

			viewHolder.mark.setText((position + 1) + "、");
			viewHolder.orderCode.setText(adList.get(position).getOrderCode());
			viewHolder.totalCount.setText(adList.get(position).getCount() + "");
			// Remaining count: the value scans decrement and NumberWatcher recomputes.
			viewHolder.count.setText(adList.get(position).getCounting() + "");

			// 清除焦点
			viewHolder.number.clearFocus();

			// clearFocus above detaches the watcher before setText, so rebinding a recycled field
			// does not write its old text into adList.
			disableShowInput(viewHolder.number);
			viewHolder.number.setText(adList.get(position).getNum() + "");

			// Only the edited row gets focus back, which reattaches the watcher, with the cursor
			// placed after the text.
			if (index != -1 && index == position) {
				viewHolder.number.requestFocus();
				String st = viewHolder.number.getText().toString();
				viewHolder.number.setSelection(st.length());
			}

			viewHolder.img.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A scan may move the row while the dialog is open: it is found again by its code.
					final String orderCode = adList.get(position).getOrderCode();
					AlertDialog.Builder builder = new AlertDialog.Builder(
							UiAdidasScanDetailActivity.this);
					builder.setTitle("删除提示:");
					builder.setMessage("确定要删除单号为" + adList.get(position).getOrderCode() + "的这条扫描信息吗？");
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									int at = scannedOrderCodeList.indexOf(orderCode);
									adList.remove(at);
									scannedOrderCodeList.remove(at);
									// The rows after it have moved up, so no row is the edited one.
									index = -1;
									updateUi.sendEmptyMessage(0);
								}
							});
					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					AlertDialog ad = builder.create();
					ad.show();
				}
			});

			return convertView;
		}

	}

	/**
	 * Caches one row's views in the row's tag so getView can skip findViewById on recycled rows.
	 */
	class ViewHolder {
		TextView mark;
		TextView orderCode;
		TextView totalCount;
		TextView count;
		ExtendedEditText number;
		ImageView img;
	}

	/**
	 * Created lazily by the first focus change and then shared by every quantity field.
	 */
	NumberWatcher mWatcher;

	/**
	 * Turns a typed quantity into the row's num and sets remaining to count minus counted minus
	 * num; for example total 10, already installed 4 and typed 3 leave 3.
	 */
	class NumberWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			System.out.println(index + "===index::::::" + s.toString());
			if (s.toString() != null && !s.toString().equals("")) {
				int num = Integer.parseInt(s.toString());
				adList.get(index).setNum(s.toString());
				adList.get(index).setCounting(
						adList.get(index).getCount()
								- adList.get(index).getCounted()
								- Integer.parseInt(s.toString()));
			} else {
				// Clearing the field makes num blank and remaining count minus counted again;
				// subData then refuses to send until it is filled.
				adList.get(index).setNum("");
				adList.get(index).setCounting(
						adList.get(index).getCount()
								- adList.get(index).getCounted());
			}
			// isScroll false keeps the list where the user is typing instead of jumping to the
			// last row.
			isScroll = false;
			updateUi.sendEmptyMessage(0);

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

	}
}
