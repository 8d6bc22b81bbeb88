/*
 * Runs a load or unload scan against a schedule already stored in SQLite. onCreate calls
 * setupView, which reads the intent extras and preferences, wires the views and registers two
 * scanner broadcast receivers, then loadSchedule, which fills the parallel lists bodyList and
 * codeList. Each barcode, whether broadcast or typed and added, goes through scan(), which records
 * its index on the matching bill and asks refreshHandler to redraw the list and totals. The save
 * button posts the scanned bills through conn, and handler reads the reply and clears every scan
 * on success.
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
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.jartest.connAsyncTask;
import com.lanrarel.slab.util.MySharedPreference;
import com.lanrarel.whouse.R;
import com.lanrarel.whouse.custom.MyProgressDialog;
import com.lanrarel.whouse.sql.DBHelper;
import com.lanrarel.whouse.ui.intent.model.ScanBody;
import com.lanrarel.whouse.util.BaseApp;
import com.lanrarel.whouse.util.GlobalConst;
import com.lanrarel.whouse.util.IsNetUtil;
import com.lanrarel.whouse.util.ToastCommon;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 有调度单时的装卸货扫描：标签为 BackBillCode-TotalCount-序号，按调度单逐件扫描后提交 LoadOrUnload
 */
public class ScanDeatilActivity extends Activity implements OnClickListener {

	private ListView lvInfo;
	private ScanAdapter adp;
	private EditText barEt;
	private TextView carTV, wareTV, title, total;
	private Button back, addBtn, saveBtn;

	private MySharedPreference msp;
	/**
	 * titleTag "A" means inbound (title 入库扫描, ActionType 0); any other value means outbound (出库扫描,
	 * ActionType 1).
	 */
	private String titleTag, vehicleCode, carrierCode, carrierName;
	private MediaPlayer mediaPlayer;
	private boolean playBeep = true;
	private MyProgressDialog dialog;
	/**
	 * The application context serves prefs, conn and plain toasts; the progress and exit dialogs
	 * are given the activity because dialogs need an activity window.
	 */
	private Context context;
	private connAsyncTask conn;
	private ToastCommon toast;
	private AlertDialog exitDialog;

	/* 调度单的每个单号：扫描数、件数、重量、体积及已扫序号 {"Index": n} */
	private ArrayList<ScanBody> bodyList = new ArrayList<ScanBody>();
	/* 与 bodyList 一一对应：WayBIllID、SchedulingBillCode、OperationBillCode、发货方、货物 */
	private ArrayList<JSONObject> codeList = new ArrayList<JSONObject>();
	/**
	 * list receives conn's replies and urlList holds the one submit URL; save() replaces both on
	 * each send.
	 */
	private ArrayList<String> list, urlList;

	private static final long VIBRATE_DURATION = 200L;
	private static final float BEEP_VOLUME = 0.10f;
	/**
	 * SCANACTION carries the code as the string extra scannerdata; SCAN_ACTION carries a byte
	 * array barocode plus its length.
	 */
	private static final String SCANACTION = "com.lanrarel.broadcast";
	private static final String SCAN_ACTION = "urovo.rcv.message";

	private void setupView() {
		context = getApplicationContext();
		msp = new MySharedPreference(context);
		toast = ToastCommon.createToastConfig();
		conn = new connAsyncTask(context);
		dialog = MyProgressDialog.createDialog(this);

		// TAG must be supplied: a null titleTag makes the title's equals call throw
		// NullPointerException.
		titleTag = getIntent().getStringExtra("TAG");
		vehicleCode = getIntent().getStringExtra("CarCode");
		carrierCode = getIntent().getStringExtra("CarrierCode");
		carrierName = getIntent().getStringExtra("CarrierName");
		// JSONObject.put with a null value drops the key, so defaulting to an empty string keeps
		// CarrierName in the submitted request.
		if (carrierName == null) {
			carrierName = "";
		}

		title = (TextView) findViewById(R.id.topbar_title);
		title.setText(titleTag.equals("A") ? "入库扫描" : "出库扫描");
		back = (Button) findViewById(R.id.menuBtn);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		carTV = (TextView) findViewById(R.id.carTextView);
		carTV.setText(vehicleCode);
		wareTV = (TextView) findViewById(R.id.wareTextView);
		wareTV.setText(msp.find("WareName") + "(" + msp.find("WareID") + ")");
		barEt = (EditText) findViewById(R.id.barcodeEt);
		addBtn = (Button) findViewById(R.id.addBtn);
		addBtn.setOnClickListener(this);
		saveBtn = (Button) findViewById(R.id.button2);
		saveBtn.setOnClickListener(this);
		total = (TextView) findViewById(R.id.totalInfo);

		lvInfo = (ListView) findViewById(R.id.lvInfo);
		adp = new ScanAdapter();
		lvInfo.setAdapter(adp);
		// 点击：全部扫完的单号查看全部条码，否则查看未扫条码
		lvInfo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showBars(position);
			}
		});

		// The beep is prepared before the receivers are registered, so the first rejected scan can
		// already sound.
		initBeepSound();
		IntentFilter filter = new IntentFilter();
		filter.addAction(SCANACTION);
		filter.setPriority(Integer.MAX_VALUE);
		registerReceiver(mScanReceiver, filter);
		IntentFilter filter1 = new IntentFilter();
		filter1.addAction(SCAN_ACTION);
		registerReceiver(mScanReceiver0, filter1);
	}

	private void initBeepSound() {
		// Prepared once; if the raw resource cannot be loaded, mediaPlayer stays null and
		// rejections only vibrate.
		if (playBeep && mediaPlayer == null) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
	}

	private void playBeepSoundAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		// Vibration happens even when no sound is available.
		Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
		vibrator.vibrate(VIBRATE_DURATION);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		BaseApp.getInstance().addActivity(this);
		setContentView(R.layout.scan_detail);
		setupView();
		// Runs after setupView because its refresh message is handled by code that uses adp and
		// total.
		loadSchedule();
	}

	/** 读取 UiIntentScanActivity 存下的调度单 (dataCodeInfo) 及其货物 (dataGoodsInfo) */
	private void loadSchedule() {
		// If dataCodeInfo or dataGoodsInfo does not exist, rawQuery throws, the catch logs it, and
		// the screen shows an empty schedule with zero totals.
		SQLiteDatabase db = new DBHelper(this).getReadableDatabase();
		try {
			Cursor c = db.rawQuery("select * from dataCodeInfo", null);
			while (c.moveToNext()) {
				String wayBillID = c.getString(c.getColumnIndex("WayBIllID"));
				ArrayList<String> shippers = new ArrayList<String>();
				ArrayList<String> goods = new ArrayList<String>();
				// For one bill, goods rows (A, bolt), (A, nut), (B, bolt) give Shipper "A、B" and
				// Goods "bolt、nut、bolt": shippers are deduplicated, goods are not.
				Cursor g = db.rawQuery("select ShipperName, GoodsName from dataGoodsInfo where WayBIllID = ?",
						new String[] { wayBillID });
				while (g.moveToNext()) {
					if (!shippers.contains(g.getString(0))) {
						shippers.add(g.getString(0));
					}
					goods.add(g.getString(1));
				}
				g.close();
				JSONObject code = new JSONObject();
				code.put("WayBIllID", wayBillID);
				code.put("SchedulingBillCode", c.getString(c.getColumnIndex("SchedulingBillCode")));
				code.put("OperationBillCode", c.getString(c.getColumnIndex("OperationBillCode")));
				code.put("Shipper", join(shippers));
				code.put("Goods", join(goods));
				// codeList and bodyList are appended in the same pass, so index i describes the
				// same bill in both; save() and the adapter rely on that.
				codeList.add(code);
				int count = c.getInt(c.getColumnIndex("TotalCount"));
				// TotalCount feeds both the displayed count text and the int bound that scan()
				// checks indexes against; each bill starts at scan count "0" with an empty index
				// array.
				bodyList.add(new ScanBody(c.getString(c.getColumnIndex("BackBillCode")), "0", String.valueOf(count),
						c.getString(c.getColumnIndex("TotaWeight")), c.getString(c.getColumnIndex("TotalVol")),
						count, new JSONArray()));
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		db.close();
		refreshHandler.sendEmptyMessage(0);
	}

	private static String join(ArrayList<String> items) {
		StringBuilder sb = new StringBuilder();
		for (String s : items) {
			// The separator goes only between items, so ["A","B"] gives "A、B" and an empty list
			// gives an empty string.
			sb.append(sb.length() == 0 ? "" : "、").append(s);
		}
		return sb.toString();
	}

	private void showBars(int position) {
		ScanBody body = bodyList.get(position);
		// FinishScan when the index count equals barCount, which, since scan() rejects duplicates
		// and out-of-range indexes, means every index from 1 to barCount is in.
		String tag = body.getArray().length() == body.getBarCount() ? "FinishScan" : "WeiScan";
		Intent i = new Intent(this, ScanBarWeiActivity.class);
		i.putExtra("BarCode", body.getBackCode());
		i.putExtra("BarCount", body.getBarCount());
		i.putExtra("BarDetail", body.getArray().toString());
		i.putExtra("Tag", tag);
		startActivity(i);
	}

	private BroadcastReceiver mScanReceiver0 = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			byte[] barocode = intent.getByteArrayExtra("barocode");
			int barocodelen = intent.getIntExtra("length", 0);
			if (barocode == null) {
				return;
			}
			// An out-of-range length falls back to the whole array, e.g. length 20 with 15 bytes
			// reads 15; the bytes are decoded with the platform default charset.
			if (barocodelen < 0 || barocodelen > barocode.length) {
				barocodelen = barocode.length;
			}
			scan(new String(barocode, 0, barocodelen));
		}
	};

	private BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String code = intent.getStringExtra("scannerdata");
			if (code != null) {
				scan(code);
			}
		}
	};

	/** 校验一个标签：单号须在调度单中，序号在 1..件数 之间，且未扫描过 */
	private void scan(String barCode) {
		// Removes spaces and newlines and uppercases only the letter q: " q12-5-2\n" becomes
		// "Q12-5-2", while other lowercase letters stay.
		barCode = barCode.replaceAll(" +", "").replaceAll("q", "Q").replaceAll("\n", "");
		barEt.setText(barCode);
		if (barCode.length() == 0) {
			return;
		}
		// Exactly three parts are needed and only the last must parse as an int: "Q12-5-2" gives
		// index 2, while "Q12-5" or "Q12-5-x" is refused; the middle count is not checked.
		String[] strArr = barCode.split("-");
		int index;
		try {
			index = strArr.length == 3 ? Integer.parseInt(strArr[2]) : -1;
		} catch (NumberFormatException e) {
			index = -1;
		}
		if (index == -1) {
			refuse("条码号格式不正确");
			return;
		}
		int position = -1;
		for (int i = 0; i < bodyList.size(); i++) {
			// Exact, case-sensitive match on the first part; the first matching bill wins.
			if (bodyList.get(i).getBackCode().equals(strArr[0])) {
				position = i;
				break;
			}
		}
		if (position == -1) {
			refuse("该条码不在调度单中");
			return;
		}
		ScanBody body = bodyList.get(position);
		// With barCount 5, indexes 1 to 5 pass; 0 or 6 is refused.
		if (index < 1 || index > body.getBarCount()) {
			refuse("条码序号超出件数");
			return;
		}
		try {
			JSONArray array = body.getArray();
			// Each recorded entry is {"Index": n}, so a repeat of any earlier index for this bill
			// is refused before it is added.
			for (int i = 0; i < array.length(); i++) {
				if (array.getJSONObject(i).getInt("Index") == index) {
					refuse("该条码已扫描");
					return;
				}
			}
			array.put(new JSONObject().put("Index", index));
		} catch (Exception e) {
			// A JSON error ends the scan without any toast or beep.
			return;
		}
		// The scan count is recomputed from the array length instead of incremented, so it matches
		// the recorded indexes; an accepted scan gives no beep, only refuse() sounds.
		body.setScanNum(String.valueOf(body.getArray().length()));
		refreshHandler.sendEmptyMessage(0);
	}

	private void refuse(String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		playBeepSoundAndVibrate();
	}

	/**
	 * Total indexes recorded across all bills; drives the totals line, the save guard and the
	 * back-key prompt.
	 */
	private int scannedCount() {
		int scanned = 0;
		for (ScanBody body : bodyList) {
			scanned += body.getArray().length();
		}
		return scanned;
	}

	/**
	 * Created on the main thread, so redraws run there. Example: bills of 5 and 3 pieces with 4
	 * scanned show 总票数：2 总件数：8 已扫描：4.
	 */
	private Handler refreshHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			adp.notifyDataSetChanged();
			int count = 0;
			for (ScanBody body : bodyList) {
				count += body.getBarCount();
			}
			total.setText("总票数：" + bodyList.size() + " 总件数：" + count + " 已扫描：" + scannedCount());
		}
	};

	/** 提交结果：成功后清空已扫描的标签 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The progress dialog closes first, whatever the outcome.
			dialog.dismiss();
			// Connectivity is checked again when the reply arrives; if it is gone the reply is
			// ignored and the scans are kept.
			if (!IsNetUtil.isConnected()) {
				playBeepSoundAndVibrate();
				toast.ToastShow(ScanDeatilActivity.this, null, "请检查网络");
				return;
			}
			// An empty list is treated as a failed send.
			if (list.size() == 0) {
				toast.ToastShow(ScanDeatilActivity.this, null, "发送失败，请稍候重试");
				return;
			}
			try {
				// Only the last reply is read, as JSON with message and success; a missing field
				// or non-JSON text is swallowed silently.
				JSONObject json = new JSONObject(list.get(list.size() - 1));
				toast.ToastShow(ScanDeatilActivity.this, null, json.getString("message"));
				if (json.getBoolean("success")) {
					// Success clears every bill's indexes, so the same labels can be scanned
					// again; on failure the scans stay for a retry.
					for (ScanBody body : bodyList) {
						body.setArray(new JSONArray());
						body.setScanNum("0");
					}
					barEt.setText("");
					refreshHandler.sendEmptyMessage(0);
				}
			} catch (Exception e) {
			}
		}
	};

	@Override
	public void onClick(View v) {
		// The add button runs the typed text through the same scan() path as the scanners; button2
		// submits.
		switch (v.getId()) {
		case R.id.addBtn:
			if (barEt.getText().toString().equals("")) {
				Toast.makeText(context, "请输入条码", Toast.LENGTH_SHORT).show();
				playBeepSoundAndVibrate();
			} else {
				scan(barEt.getText().toString());
			}
			break;
		case R.id.button2:
			// Nothing is submitted until at least one index is recorded.
			if (scannedCount() == 0) {
				Toast.makeText(context, "请扫描条码", Toast.LENGTH_SHORT).show();
				playBeepSoundAndVibrate();
				return;
			}
			save();
			break;
		}
	}

	private void save() {
		try {
			JSONArray barInfo = new JSONArray();
			for (int i = 0; i < bodyList.size(); i++) {
				ScanBody body = bodyList.get(i);
				// Bills with no scans are left out of BarInfo; codeList.get(i) relies on the lists
				// being parallel.
				if (body.getArray().length() == 0) {
					continue;
				}
				JSONObject code = codeList.get(i);
				JSONObject ob = new JSONObject();
				ob.put("BackBillCode", body.getBackCode());
				ob.put("SchedulingBillCode", code.getString("SchedulingBillCode"));
				ob.put("OperationBillCode", code.getString("OperationBillCode"));
				ob.put("WayBIllID", code.getString("WayBIllID"));
				ob.put("ScanCount", body.getArray().length());
				// BarDetail is the bill's index array, e.g. [{"Index":1},{"Index":3}] with
				// ScanCount 2.
				ob.put("BarDetail", body.getArray());
				barInfo.put(ob);
			}
			JSONObject obj = new JSONObject();
			obj.put("ActionType", titleTag.equals("A") ? 0 : 1);
			// An Account that is not a decimal int makes parseInt throw; the outer catch then ends
			// save() with nothing sent or shown.
			obj.put("OperateUserID", Integer.parseInt(msp.find("Account")));
			obj.put("OperateUserName", msp.find("UserName"));
			obj.put("VehicleCode", vehicleCode);
			obj.put("CarrierCode", carrierCode);
			obj.put("CarrierName", carrierName);
			obj.put("Warehouse", msp.find("WareID"));
			obj.put("OperateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			obj.put("BarInfo", barInfo);

			if (!IsNetUtil.isConnected()) {
				playBeepSoundAndVibrate();
				toast.ToastShow(ScanDeatilActivity.this, null, "请检查网络");
				return;
			}
			// Fresh lists per send; handler reads whichever list the field holds when its message
			// arrives.
			urlList = new ArrayList<String>();
			urlList.add(GlobalConst.baseUrl + GlobalConst.loadUrl);
			list = new ArrayList<String>();
			dialog.setMessage("正在发送...");
			dialog.show();
			// conn posts obj to the URL and later messages handler, which reads the reply from
			// list.
			conn.loadListObj(urlList, list, handler, obj);
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With nothing scanned, Back unregisters both receivers and finishes at once;
			// otherwise finishing waits for the dialog's positive button.
			if (scannedCount() == 0) {
				unregisterReceiver(mScanReceiver);
				unregisterReceiver(mScanReceiver0);
				finish();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("提示：");
				builder.setMessage("有信息没保存，确定要退出该页面吗？");
				builder.setPositiveButton(R.string.pos, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						unregisterReceiver(mScanReceiver);
						unregisterReceiver(mScanReceiver0);
						finish();
					}
				});
				builder.setNegativeButton(R.string.neg, null);
				exitDialog = builder.create();
				exitDialog.show();
			}
		}
		return false;
	}

	/**
	 * Row views are cached in the row's tag, so a recycled row skips the findViewById calls.
	 */
	class ViewHolder {
		TextView backcode, shippname, shippnum, scancount, wei, vol;
	}

	class ScanAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return bodyList.size();
		}

		@Override
		public Object getItem(int position) {
			return bodyList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if (convertView == null) {
				convertView = LayoutInflater.from(ScanDeatilActivity.this).inflate(R.layout.head_item, null);
				vh = new ViewHolder();
				vh.backcode = (TextView) convertView.findViewById(R.id.backcode);
				vh.shippname = (TextView) convertView.findViewById(R.id.shippname);
				vh.shippnum = (TextView) convertView.findViewById(R.id.shippnum);
				vh.scancount = (TextView) convertView.findViewById(R.id.scancount);
				vh.wei = (TextView) convertView.findViewById(R.id.goodswei);
				vh.vol = (TextView) convertView.findViewById(R.id.goodsvol);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			ScanBody body = bodyList.get(position);
			JSONObject code = codeList.get(position);
			// Rows are numbered from 1, e.g. position 0 shows "1、" plus the BackBillCode.
			vh.backcode.setText((position + 1) + "、" + body.getBackCode());
			vh.shippname.setText("发货方：" + code.optString("Shipper"));
			vh.shippnum.setText("货物：" + code.optString("Goods"));
			vh.scancount.setText("已扫描：" + body.getScanNum() + "/" + body.getCount());
			vh.wei.setText("重量：" + body.getWei());
			vh.vol.setText("体积：" + body.getVol());
			return convertView;
		}
	}
}
