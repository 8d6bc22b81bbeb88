/*
 * Collects scanned shipping labels offline for one vehicle and writes them to a text file on
 * external storage. A label comes from either of two scanner broadcasts or from the add button. It
 * passes the same checks on plate, carrier and the three-part "Q-total-id" format, then is
 * appended both to parallel lists kept in scan order and to detailJson, which holds one JSON array
 * per distinct Q number. After each accepted label or deletion, addItemByValue rebuilds the
 * grouped ExpandableListView data and the totals line is recomputed. Deleting a row goes through
 * delete and then refreshHandler, while save writes one line per label and clears the state; the
 * receivers registered in setupView are unregistered before each finish call.
 */
package com.lanrarel.whouse.ui.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrarel.slab.util.MySharedPreference;
import com.lanrarel.whouse.R;
import com.lanrarel.whouse.adapter.FilterAdapter;
import com.lanrarel.whouse.sql.DBHelper;
import com.lanrarel.whouse.ui.offline.model.ScanDetail;
import com.lanrarel.whouse.ui.offline.model.ScanInfo;
import com.lanrarel.whouse.util.CarConfirmUtil;
import com.lanrarel.whouse.util.SQLUtil;
import com.lanrarel.whouse.util.BaseApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.DOMException;

public class OffScanActivity extends Activity implements View.OnClickListener {
	private EditText carEt, // 车牌号
			barEt;// 条码号
	private TextView title, carTV;// 标题栏、设置栏车牌号显示
	/**
	 * Totals line: number of labels, pieces summed from the per-Q maxima, and labels scanned.
	 */
	private TextView total;
	/**
	 * When checked, labels are accepted with an empty carrier name, and "-1" is recorded as their
	 * CarrierID.
	 */
	private CheckBox cb;
	private Button back, saveBtn, addBtn;
	private MySharedPreference msp;
	private TextView wareTV;
	private SoundPool soundpool;
	/**
	 * Sound id returned by SoundPool.load in setupView; mScanReceiver plays it for every
	 * SCANACTION broadcast it receives.
	 */
	private int soundid;
	private DBHelper helper;
	private SQLiteDatabase db;
	private AutoCompleteTextView carrEt;
	private FilterAdapter<String> adap;

	private AlertDialog dialog1;
	private CharSequence[] cs; // 承运商数组
	// 弹出框
	private AlertDialog exitDialog;
	/**
	 * Holds the ID of the carrier whose name last matched exactly, set by the picker dialog, the
	 * suggestion click or the checks before each label is accepted.
	 */
	private String carrierID; // 承运商ID
	/**
	 * Except countList, every list here grows by one entry per accepted label, so index n in each
	 * refers to the same scan; removeScan deletes one index from all of them together.
	 */
	private ArrayList<String> barcodeList, // 扫描的总条码
			carrynumList, // Q号集合
			weiList, // 未扫描集合
			scanList,// 扫描个数集合
			carList, // 车牌号集合
			carrierList,// 承运商集合
			carrierList1,// 承运商ID集合
			wareList,// 仓库集合
			tagList,// 标识Tag集合
			numberList; // 条码ID集合
	/**
	 * Filled in onCreate from the Carrieroff table in the same row order, so a carrier name and
	 * its ID share an index.
	 */
	private ArrayList<String> carrierNameList, carrierIDList;// 承运商名称、ID集合

	/**
	 * Each label's total (the middle barcode part) as an int, in scan order; the per-Q maxima in
	 * maxList come from it.
	 */
	private ArrayList<Integer> countList1;
	/**
	 * Holds one total per distinct Q number in first-seen order; addItemByValue reads it with the
	 * same index as userList1 and detailJson.
	 */
	private ArrayList<String> countList;// 每组的总数

	/**
	 * titleTag comes from the "TAG" extra: "A" makes save write into the inbound folder with code
	 * 0, any other value the outbound folder with code 1.
	 */
	private String titleTag, barCode, carrierID2;
	private ExpandableListView lvInfo; // 拓展列表
	private ScanInfoAdapter adapter; // 显示适配器
	private ArrayList<ScanInfo> group; // 父类
	private ArrayList<List<ScanDetail>> child;// 子类
	private Context context;
	/**
	 * detailJson holds one inner array per distinct Q, in the order of userList1; each inner
	 * element is an object with BAR, ID, CarrierName and CarrierID.
	 */
	private JSONArray array,detailJson = null; // 显示集合
	/**
	 * userList1 holds the distinct Q numbers in first-seen order, and while it is non-empty there
	 * are unsaved scans. maxList holds the largest total seen for each of those Q numbers, at the
	 * same index.
	 */
	private ArrayList<String> userList1, maxList;
	private ArrayList<ArrayList<List<ScanDetail>>> child1;// 子类
	private File file;
	private SQLUtil sUtil;
	private CarConfirmUtil carUtil;

	/**
	 * Action of the scanner broadcast that carries the decoded text in the "scannerdata" extra;
	 * mScanReceiver handles it.
	 */
	private static final String SCANACTION = "com.lanrarel.broadcast";
	// urovo 扫描广播
	private static final String SCAN_ACTION = "urovo.rcv.message";
	public static final String SCN_CUST_ACTION_START = "android.intent.action.SCANNER_BUTTON_DOWN";
	public static final String SCN_CUST_EX_SCODE = "scannerdata";
	public static final String SCN_CUST_ACTION_SCODE = "com.android.server.scannerservice.broadcast";
	/**
	 * Builds a new confirmation dialog on each call; the positive button unregisters both
	 * receivers before finishing, matching the registration done once in setupView.
	 */
	protected void initDialogExit() {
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
		builder.setNegativeButton(R.string.neg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		exitDialog = builder.create();// 创建对话框
	}

	/**
	 * Must run after setContentView because it resolves views by ID; it creates the database and
	 * utility objects that onCreate uses right after.
	 */
	private void setupView() {
		sUtil = new SQLUtil(this);
		carUtil = new CarConfirmUtil(this);
		helper = new DBHelper(this);
		// The readable database is kept in a field so onCreate can read the carrier table from it.
		db = helper.getReadableDatabase();

		userList1 = new ArrayList<String>();
		maxList = new ArrayList<String>();
		carTV = (TextView) findViewById(R.id.carTextView);
		wareTV = (TextView) findViewById(R.id.wareTextView);

		detailJson = new JSONArray(); // 显示集合
		IntentFilter intFilter = new IntentFilter();
		intFilter.addAction(SCANACTION);
		// The highest priority makes this receiver among the first to get SCANACTION when it is
		// sent as an ordered broadcast.
		intFilter.setPriority(Integer.MAX_VALUE);
		registerReceiver(mScanReceiver, intFilter);
		// urovo
		IntentFilter intFilter0 = new IntentFilter();
		intFilter0.addAction(SCAN_ACTION);
		registerReceiver(mScanReceiver0, intFilter0);
		soundpool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 100);
		// SoundPool.load loads asynchronously and returns the id later passed to play; the file is
		// read from the device's system partition.
		soundid = soundpool.load("/etc/Scan_new.ogg", 1);
		msp = new MySharedPreference(this);
		// Decides inbound versus outbound output in save.
		titleTag = getIntent().getStringExtra("TAG");
		lvInfo = (ExpandableListView) findViewById(R.id.lvInfo);
		lvInfo.setGroupIndicator(null);
		// 数据集合
		barcodeList = new ArrayList<String>();
		carrynumList = new ArrayList<String>();
		countList = new ArrayList<String>();
		countList1 = new ArrayList<Integer>();
		scanList = new ArrayList<String>();
		weiList = new ArrayList<String>();
		numberList = new ArrayList<String>();
		carList = new ArrayList<String>();
		carrierList = new ArrayList<String>();
		carrierList1 = new ArrayList<String>();
		wareList = new ArrayList<String>();
		tagList = new ArrayList<String>();

		context = getApplicationContext();
		title = (TextView) this.findViewById(R.id.topbar_title);
		total = (TextView) this.findViewById(R.id.totalInfo);
		title.setText(getIntent().getStringExtra("TITLE"));

		carEt = (EditText) this.findViewById(R.id.carEt);
		barEt = (EditText) this.findViewById(R.id.barcodeEt);

		back = (Button) this.findViewById(R.id.menuBtn);

		// Shows the warehouse as "name(id)" from shared preferences; the same WareID is stamped on
		// every label and on each saved line.
		wareTV.setText(msp.find("WareName") + "(" + msp.find("WareID") + ")");
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// No distinct Q numbers recorded means nothing is unsaved, so the page closes at
				// once; otherwise the user must confirm leaving.
				if (userList1.size() == 0) {
					unregisterReceiver(mScanReceiver);
					unregisterReceiver(mScanReceiver0);
					finish();
				} else {
					initDialogExit();
					exitDialog.show();
				}
			}
		});
		carrEt = (AutoCompleteTextView) this.findViewById(R.id.carrierEt);

		cb = (CheckBox) this.findViewById(R.id.cb);
		addBtn = (Button) this.findViewById(R.id.addBtn);
		addBtn.setOnClickListener(this);
		saveBtn = (Button) this.findViewById(R.id.button2);
		saveBtn.setOnClickListener(this);
		// Checking the box clears and locks the carrier field so labels carry no carrier;
		// unchecking only unlocks it.
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					carrEt.setText("");
					carrEt.setEnabled(false);
				} else {
					carrEt.setEnabled(true);
				}

			}
		});
		// Gates entry into the barcode field. A plate must be non-empty and accepted by
		// carConfirm, and unless the no-carrier box is checked a carrier name must be typed; on
		// failure focus goes back to the field to fix. Both scanner receivers accept a label only
		// while barEt has focus, so this gate decides when scans count.
		barEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (carEt.getText().toString() == null || carEt.getText().toString().equals("")) {
						Toast.makeText(context, "车牌号不能为空", 1000).show();
						barEt.clearFocus();
						carEt.requestFocus();
					} else {
						String ss = carEt.getText().toString().trim();
						if (carUtil.carConfirm(ss)) {
							if (cb.isChecked()) {
								carrEt.setText("");
								carrEt.setEnabled(false);
							} else {
								if (carrEt.getText().toString() == null || carrEt.getText().toString().equals("")) {
									Toast.makeText(context, "承运商不能为空", 1000).show();
									barEt.clearFocus();
									carrEt.requestFocus();
								}

							}
						} else {
							Toast.makeText(context, "车牌号异常，请完善", 1000).show();
							barEt.clearFocus();
							carEt.requestFocus();
						}
					}
				}

			}
		});
		// Leaving the carrier field locks it; unchecking cb or a completed save unlocks it again.
		carrEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					carrEt.setEnabled(false);
				}

			}
		});

	}

	/**
	 * The back key behaves like the top-bar back button. The method returns false for every key,
	 * including back after it has been handled here.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: // 返回键
			if (userList1.size() == 0) {
				unregisterReceiver(mScanReceiver);
				unregisterReceiver(mScanReceiver0);
				finish();
			} else {
				initDialogExit();
				exitDialog.show();
			}
			break;

		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * setupView must come before the carrier lookup because it creates sUtil, db and context.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.off_scan);
		BaseApp.getInstance().addActivity(this);
		setupView();

		// When the Carrieroff table exists, its rows are read inside a transaction into the
		// parallel ID and name lists.
		if (sUtil.isExist("Carrieroff")) {// 判断是否存在该表
			db.beginTransaction();
			// Reads columns carryid and carryname by name, in row order, so both lists stay
			// aligned.
			Cursor cc = db.rawQuery("select * from " + "Carrieroff", null);
			carrierIDList = new ArrayList<String>();
			carrierNameList = new ArrayList<String>();
			if (cc != null) {
				while (cc.moveToNext()) {
					carrierIDList.add(cc.getString(cc.getColumnIndex("carryid")));
					carrierNameList.add(cc.getString(cc.getColumnIndex("carryname")));
				}
				cc.close();
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		} else {
			// No carriers imported yet: the lists stay empty, and only the no-carrier box can be used.
			carrierIDList = new ArrayList<String>();
			carrierNameList = new ArrayList<String>();
			Toast.makeText(context, "承运商数据加载失败，请检查数据", 1000).show();
		}

	}

	/**
	 * Runs after onCreate, so carrierNameList is already filled; on every restart it rebuilds cs
	 * and the suggestion adapter from the same lists.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		try {
			// 定义下拉框的关键对象
			System.out.println("承运商的个数：" + carrierNameList.size());
			cs = carrierNameList.toArray(new CharSequence[carrierNameList.size()]);
			adap = new FilterAdapter<String>(this, R.layout.url_listitem, carrierNameList);
			// 列表框设置提示列表项的数组
			carrEt.setAdapter(adap);
			carrEt.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// The long-press picker opens only when there is at least one carrier.
					if (cs == null || cs.length == 0) {
					} else {
						initDialog();
						dialog1.show();
					}
					return false;
				}
			});
			carrEt.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Maps the chosen suggestion text back to its index by exact name match; with
					// duplicate names the first wins, and with no match carrierID keeps its
					// previous value.
					String s = String.valueOf(parent.getItemAtPosition(position));
					int i = -1;
					for (int j = 0; j < carrierNameList.size(); j++) {
						if (s.equals(carrierNameList.get(j))) {
							i = j;
							break;
						} else {
							i = -1;
						}
					}
					if (i == -1) {

					} else {
						carrierID = carrierIDList.get(i);
					}
				}
			});

		} catch (DOMException e) {
			e.printStackTrace();
		}
	}

	// 显示 扫描详细
	private void addItemByValue(ArrayList<String> barcodeList, ArrayList<String> carrynumList,
			ArrayList<String> countList, ArrayList<String> scanList, ArrayList<String> weiList,
			ArrayList<String> carList, ArrayList<String> carrierList, ArrayList<String> wareList,
			ArrayList<String> tagList, ArrayList<String> numberList, JSONArray detailJson1) {
		// Builds the adapter data: appends one ScanInfo per entry of the Q list it is given
		// (callers pass distinct Q numbers) and one child list per detailJson array. Callers reset
		// group and child first because this method only appends.
		System.out.println("个数====" + carrynumList.size() + "======" + countList.size() + "=" + detailJson1.length());

		// For group i the scanned count is the size of detail array i and the unscanned count is
		// the total minus that, e.g. total "5" with two labels gives "2" and "3"; plate, carrier,
		// warehouse and tag come from scan-order lists at the same index i. A JSONException skips
		// that group.
		for (int i = 0; i < carrynumList.size(); i++) {
			ScanInfo gt;
			try {
				gt = new ScanInfo(carrynumList.get(i), countList.get(i),
						String.valueOf(detailJson1.getJSONArray(i).length()),
						String.valueOf(Integer.parseInt(countList.get(i)) - detailJson1.getJSONArray(i).length()),
						carList.get(i), carrierList.get(i), wareList.get(i), tagList.get(i));
				group.add(gt);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

		}
		try {
			List<ScanDetail> sl = new ArrayList<ScanDetail>();
			// Each child row text is its 1-based position, "、" and the barcode, e.g. "1、Q7-5-3"; a
			// new list is started after each group so groups do not share rows.
			for (int j = 0; j < detailJson1.length(); j++) {
				JSONArray jj = detailJson1.getJSONArray(j);
				for (int k = 0; k < jj.length(); k++) {
					sl.add(new ScanDetail((k + 1) + "、" + jj.getJSONObject(k).getString("BAR"),
							jj.getJSONObject(k).getString("ID")));
				}
				child.add(sl);
				sl = new ArrayList<ScanDetail>();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.addBtn:
			if (carEt.getText().toString() == null || carEt.getText().toString().equals("")) {
				Toast.makeText(context, "车牌号不能为空", 1000).show();
			} else {
				// With the no-carrier box checked the carrier checks are skipped and carrierID is
				// left as it was.
				if (cb.isChecked()) {

				} else {
					if (carrEt.getText().toString() == null || carrEt.getText().toString().equals("")) {
						Toast.makeText(context, "承运商不能为空", 1000).show();
						return;
					} else {
						String n = "";
						int j = -1;
						// The loop ends with n "B" and j set to the matching index on an exact
						// name match, or with n "A" otherwise. With no carriers loaded, n stays ""
						// and the label is refused.
						for (int i = 0; i < carrierNameList.size(); i++) {
							if (carrEt.getText().toString().equals(carrierNameList.get(i))) {
								n = "B";
								j = i;
								break;
							} else {
								n = "A";
								j = -1;
							}
						}
						if (n.equals("B")) {
							if (carrierIDList.get(j).equals(carrierID)) {

							} else {
								carrierID = carrierIDList.get(j);
							}

						} else {
							Toast.makeText(context, "请输入承运商", 1000).show();
							return;
						}

					}

				}

				// Splitting "Q7-12-3" on "-" gives k = ["Q7", "12", "3"]: k[0] is the Q number,
				// k[1] the total pieces and k[2] the label ID.
				barCode = barEt.getText().toString();
				String[] k = barCode.split("-");
				// Only three parts with an all-digit middle pass, so "Q7-x-3" and "Q7-12" are
				// refused. A digit string beyond int range still makes the later parseInt throw.
				if (k.length != 3 || !k[1].matches("\\d+")) {
					Toast.makeText(context, "条码号格式不正确", 1000).show();
					return;
				}

				// mm becomes "B" when this exact barcode is already in barcodeList, and "A" when
				// it is not or the list is empty.
				String mm = "";
				if (barcodeList.size() > 0) {
					for (int i = 0; i < barcodeList.size(); i++) {
						if (barCode.equals(barcodeList.get(i))) {
							mm = "B";
							break;
						} else {
							mm = "A";
						}
					}
				} else {
					mm = "A";
				}
				// 条码已扫描过
				if (mm.equals("B")) {
					barEt.setText("");
					Toast.makeText(context, "扫描重复", 1000).show();
					return;
				}
				// 判断Q号是否重复

				int i = 1;
				// Refuses a label whose Q number was seen before when its total is not among the
				// recorded totals. For example, with Q7 recorded as total "12", "Q7-12-4" passes
				// but "Q7-10-4" is refused unless some group has total "10".
				for (String string : userList1) {
					if (!k[0].equals(string)) {
					} else {
						if (countList.contains(k[1])) {

						} else {
							i = 0;
							break;
						}

					}
				}
				if (i == 0) {
					barEt.setText("");
					Toast.makeText(context, "Q条码重复", 1000).show();
					return;
				}

				// The barcode is added before the size-based values below, so barcodeList.size()
				// already counts this label.
				barcodeList.add(barCode);

				// The first label of a batch starts the first detail group.
				if (carrynumList.size() == 0) {
					JSONObject object = new JSONObject();
					JSONArray array = new JSONArray();
					try {
						object.put("BAR", barCode);
						object.put("ID", k[2]);
						object.put("CarrierName", carrEt.getText().toString());
						if (carrEt.getText().toString() == null || carrEt.getText().toString().equals("")) {
							object.put("CarrierID", "-1");
						} else {
							object.put("CarrierID", carrierID);
						}

						array.put(object);
						detailJson.put(array);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					// For a known Q, its group index is its position among the distinct Q numbers
					// in first-seen order. This equals its position in detailJson because a new
					// group is appended exactly when a Q first appears.
					if (carrynumList.contains(k[0])) {
						JSONObject object = new JSONObject();
						try {
							object.put("BAR", barCode);
							object.put("ID", k[2]);
							object.put("CarrierName", carrEt.getText().toString());
							if (carrEt.getText().toString() == null || carrEt.getText().toString().equals("")) {
								object.put("CarrierID", "-1");
							} else {
								object.put("CarrierID", carrierID);
							}

							ArrayList<String> carrynumList1 = new ArrayList<String>();
							for (String string : carrynumList) {
								if (!carrynumList1.contains(string)) {
									carrynumList1.add(string);
								}
							}

							int e = -1;
							for (int t = 0; t < carrynumList1.size(); t++) {
								if (k[0].equals(carrynumList1.get(t))) {
									e = t;
									break;
								} else {
									e = -1;
								}
							}
							if (e > -1) {
								detailJson.getJSONArray(e).put(object);

							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					} else {
						// A new Q number gets a new detail group at the end, keeping detailJson in
						// first-seen order.
						JSONObject object = new JSONObject();
						JSONArray array = new JSONArray();
						try {
							object.put("BAR", barCode);
							object.put("ID", k[2]);
							object.put("CarrierName", carrEt.getText().toString());
							if (carrEt.getText().toString() == null || carrEt.getText().toString().equals("")) {
								object.put("CarrierID", "-1");
							} else {
								object.put("CarrierID", carrierID);
							}

							array.put(object);
							detailJson.put(array);
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

				}
				// countList holds one total per Q number, as the scanner paths keep it
				if (!carrynumList.contains(k[0]))
					countList.add(k[1]);
				// carrynumList keeps one Q per label, duplicates included; userList1 is derived
				// from it below.
				carrynumList.add(k[0]);
				countList1.add(Integer.parseInt(k[1]));
				numberList.add(k[2]);
				// scanList stores the running label count across all groups; weiList stores the
				// total minus that count. For example, the third label overall with total 5 stores
				// "3" and "2".
				scanList.add(String.valueOf(barcodeList.size()));
				weiList.add(String.valueOf(Integer.parseInt(k[1]) - barcodeList.size()));
				carList.add(carEt.getText().toString());
				carrierList.add(carrEt.getText().toString());
				// An empty carrier text is stored as "-1", matching the CarrierID written into the
				// detail object.
				if (carrEt.getText().toString().equals("") || carrEt.getText().toString() == null) {
					carrierList1.add("-1");
				} else {
					carrierList1.add(carrierID);
				}

				wareList.add(msp.find("WareID"));
				tagList.add("A");

				// 重置
				userList1 = new ArrayList<String>();
				// userList1 is rebuilt from carrynumList. The inner loop walks from the end and
				// removes later copies, so the first occurrence of each Q keeps its place.
				for (int j = 0; j < carrynumList.size(); j++) {
					userList1.add(carrynumList.get(j));
				}

				// 遍历Q号，去除重复的
				for (int j = 0; j < userList1.size(); j++) {
					for (int l = userList1.size() - 1; l > j; --l) {
						if (userList1.get(l).equals(userList1.get(j))) {
							userList1.remove(l);
						}
					}
				}

				// Fresh lists are needed because addItemByValue appends to group and child.
				group = new ArrayList<ScanInfo>();
				child = new ArrayList<List<ScanDetail>>();
				addItemByValue(barcodeList, userList1, countList, scanList, weiList, carList, carrierList, wareList,
						tagList, numberList, detailJson);
				// A new adapter is set each time; it reads the outer group and child fields
				// directly.
				adapter = new ScanInfoAdapter(this);
				this.lvInfo.setAdapter(adapter);

				// 统计各组的最大总数
				JSONArray array = new JSONArray();
				try {
					for (i = 0; i < userList1.size(); i++) {
						JSONObject obj = new JSONObject();
						for (int j = 0; j < carrynumList.size(); j++) {
							if (userList1.get(i).equals(carrynumList.get(j))) {
								if (!obj.has("item")) {
									obj.put("item", countList1.get(j));
								} else {
									if (obj.getInt("item") < countList1.get(j)) {
										obj.put("item", countList1.get(j));
									}
								}
							}
						}
						array.put(obj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				maxList = new ArrayList<String>();
				for (int j = 0; j < array.length(); j++) {
					try {
						String st = array.getJSONObject(j).getString("item");
						maxList.add(st);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// For the example above the sum is 8, so the line reads three labels, 8 pieces,
				// three scanned.
				int sum = 0;
				for (int j = 0; j < maxList.size(); j++) {
					sum = sum + Integer.parseInt(maxList.get(j));
				}

				// Plate, carrier and the no-carrier box are locked after the first label, so one
				// batch uses one vehicle; save unlocks them.
				cb.setEnabled(false);
				carEt.setEnabled(false);
				carrEt.setEnabled(false);
				carTV.setText(carEt.getText().toString());
				// Ticket count and scanned count are both the number of labels.
				total.setText("总票数：" + scanList.size() + " 总件数：" + sum + " 已扫描：" + scanList.size());
			}
			break;
		case R.id.button2:
			save();
			break;

		}

	}

	/**
	 * Reads the activity's group and child lists at display time, so it shows whatever those
	 * fields hold when a view is requested.
	 */
	public class ScanInfoAdapter extends BaseExpandableListAdapter {
		private int position;
		Activity activity; // ListView界面
		LayoutInflater mInflater;
		Bitmap mIcon1;

		public ScanInfoAdapter(Activity a) {

			activity = a;
			mInflater = LayoutInflater.from(a);
			// Decodes the launcher icon once per adapter instance.
			mIcon1 = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_launcher);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return child.get(groupPosition).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return child.get(groupPosition).size();
		}

		// 二级列表view的适配
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			// Passes the row text and label ID of the child at these positions to
			// getChildViewStub.
			return getChildViewStub(child.get(groupPosition).get(childPosition).getCarrierNum(),
					child.get(groupPosition).get(childPosition).getsNum(), groupPosition, childPosition);
		}

		/**
		 * Inflates a fresh row on every call rather than reusing convertView. The delete button
		 * captures the group and child positions that delete expects.
		 */
		public View getChildViewStub(String name, String sName, final int groupPosition, final int childPosition) {
			View view = LayoutInflater.from(activity).inflate(R.layout.two, null);
			view.setPadding(40, 0, 0, 0);
			TextView carryTV = (TextView) view.findViewById(R.id.text111);
			Button btn = (Button) view.findViewById(R.id.delete);

			carryTV.setText(name);
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// delete uses these positions as indexes into detailJson and its inner array.
					delete(groupPosition, childPosition);
				}
			});

			return view;
		}

		@Override
		public int getGroupCount() {
			return group.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public ScanInfo getGroup(int groupPosition) {
			return group.get(groupPosition);
		}

		// 一级列表view 的适配
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			System.out.println("组的下标：" + groupPosition + "_____" + isExpanded);
			// Feeds the Q number, total, scanned, unscanned, plate, carrier and warehouse of the
			// group to the row builder.
			return getGroupViewStub(getGroup(groupPosition).getCarrynum(), getGroup(groupPosition).getCount(),
					getGroup(groupPosition).getScannum(), getGroup(groupPosition).getWeicount(),
					getGroup(groupPosition).getCarid(), getGroup(groupPosition).getCarrier(),
					getGroup(groupPosition).getWarehouse(), isExpanded);
		}

		public View getGroupViewStub(String group, String c, String s, String w, String carid, String cars, String ware,
				boolean isExpanded) {
			View view = LayoutInflater.from(activity).inflate(R.layout.one, null);
			view.setPadding(20, 0, 0, 0);

			TextView groupTV = (TextView) view.findViewById(R.id.carryNum1);
			TextView countTV = (TextView) view.findViewById(R.id.count1);
			TextView scanTV = (TextView) view.findViewById(R.id.scanNum1);
			TextView weiTV = (TextView) view.findViewById(R.id.weiNum1);
			ImageView iv = (ImageView) view.findViewById(R.id.iv);
			groupTV.setText(group);
			scanTV.setText("已扫描：" + s);
			countTV.setText("总数量：" + c);
			weiTV.setText("未扫描：" + w);
			// The arrow image shows whether the group is expanded.
			if (isExpanded) {
				iv.setBackgroundResource(R.drawable.up_arrow);
			} else {
				iv.setBackgroundResource(R.drawable.below_arrow);
			}
			return view;
		}

		@Override
		public void onGroupCollapsed(int groupPosition) {

		}

		@Override
		public void onGroupExpanded(int groupPosition) {

		}

		@Override
		public boolean hasStableIds() {
			// IDs are plain positions, and they shift after a deletion, so they are not stable.
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	/**
	 * Refuses to save while no Q number is recorded; otherwise writes the batch to a new text
	 * file, then clears all state and refreshes the list.
	 */
	public void save() {
		if (userList1.size() == 0) {
			Toast.makeText(context, "未添加扫描信息，不能保存", 1000).show();
		} else {
			try {
				StringBuffer buffer = new StringBuffer();
				System.out.println("数据个数====" + barcodeList.size());

				// Recomputes the distinct Q list in first-seen order, the same order as
				// detailJson, which the write loop relies on.
				userList1 = new ArrayList<String>();
				for (int j = 0; j < carrynumList.size(); j++) {
					if (!userList1.contains(carrynumList.get(j))) {
						userList1.add(carrynumList.get(j));
					}

				}
				System.out.println("userList1的个数为：" + userList1.size());

				// Same per-Q maximum as after each scan, so maxList.get(j) is the total written
				// for group j.
				JSONArray array = new JSONArray();
				for (int j = 0; j < userList1.size(); j++) {
					JSONObject obj = new JSONObject();
					for (int i = 0; i < carrynumList.size(); i++) {
						if (userList1.get(j).equals(carrynumList.get(i))) {
							if (!obj.has("item")) {
								obj.put("item", countList1.get(i));
							} else {
								if (obj.getInt("item") < countList1.get(i)) {
									obj.put("item", countList1.get(i));
								}
							}
						}
					}
					array.put(obj);
				}

				maxList = new ArrayList<String>();
				for (int j = 0; j < array.length(); j++) {
					try {
						String st = array.getJSONObject(j).getString("item");
						maxList.add(st);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// Writes one line per label as account, user, barcode, 0 or 1, Q, plate,
				// CarrierID, group total, label ID, WareID and carrier name, ending in ";\n".
				for (int j = 0; j < userList1.size(); j++) {
					JSONArray array1 = detailJson.getJSONArray(j);
					for (int i = 0; i < array1.length(); i++) {
						// Inbound ("A") writes direction code 0, and the other branch writes 1;
						// the rest of the line is identical.
						if (titleTag.equals("A")) {
							buffer.append(msp.find("Account"));
							buffer.append(",");
							buffer.append(msp.find("UserName"));
							buffer.append(",");
							buffer.append(array1.getJSONObject(i).getString("BAR"));
							buffer.append(",");
							buffer.append("0");
							buffer.append(",");
							buffer.append(userList1.get(j));
							buffer.append(",");
							buffer.append(carEt.getText().toString());
							buffer.append(",");
							buffer.append(array1.getJSONObject(i).getString("CarrierID"));
							buffer.append(",");
							buffer.append(maxList.get(j));
							buffer.append(",");
							buffer.append(array1.getJSONObject(i).getString("ID"));
							buffer.append(",");
							buffer.append(msp.find("WareID"));
							buffer.append(",");
							buffer.append(array1.getJSONObject(i).getString("CarrierName"));
							buffer.append(";\n");
						} else {
							buffer.append(msp.find("Account"));
							buffer.append(",");
							buffer.append(msp.find("UserName"));
							buffer.append(",");
							buffer.append(array1.getJSONObject(i).getString("BAR"));
							buffer.append(",");
							buffer.append("1");
							buffer.append(",");
							buffer.append(userList1.get(j));
							buffer.append(",");
							buffer.append(carEt.getText().toString());
							buffer.append(",");
							buffer.append(array1.getJSONObject(i).getString("CarrierID"));
							buffer.append(",");
							buffer.append(maxList.get(j));
							buffer.append(",");
							buffer.append(array1.getJSONObject(i).getString("ID"));
							buffer.append(",");
							buffer.append(msp.find("WareID"));
							buffer.append(",");
							buffer.append(array1.getJSONObject(i).getString("CarrierName"));
							buffer.append(";\n");
						}

					}

				}
				System.out.println("数据====" + buffer.toString());
				// A millisecond timestamp keeps file names distinct across saves by the same plate
				// and warehouse.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
				String dd = sdf.format(new Date()); 
				String str = carEt.getText().toString() + msp.find("WareName") + dd;

				if (titleTag.equals("A")) {
					// The file name is plate + warehouse name + timestamp + ".txt", placed in the
					// inbound or outbound folder by titleTag.
					file = new File("storage/sdcard1" + File.separator + "入库信息" + File.separator + str + ".txt");
				} else {
					file = new File("storage/sdcard1" + File.separator + "出库信息" + File.separator + str + ".txt");
				}
				// Creates the missing folders before opening the stream.
				if (!file.exists()) {
					file.getParentFile().mkdirs();
				}
				System.out.println("路径：" + file);
				// FileOutputStream creates the file, or truncates an existing one.
				FileOutputStream outt = new FileOutputStream(file);
				System.out.println("outt: " + outt);
				PrintStream ptest = new PrintStream(outt);
				System.out.println("测试1：" + buffer.toString());
				ptest.print(buffer.toString());

				// PrintStream records write errors instead of throwing, so checkError after close
				// reports them, and the IOException sends control to the failure toast.
				ptest.close();
				if (ptest.checkError()) {
					throw new IOException("写入失败");
				}

				// Reached only when the write succeeded; the in-memory batch is discarded after
				// this point.
				Toast.makeText(context, "操作完成！", 1000).show();

				total.setText("总票数：0 总件数：0 已扫描：0");
				tagList = new ArrayList<String>();
				for (int j = 0; j < barcodeList.size(); j++) {
					tagList.add("B");
				}
				// 清空保存的数据
				barcodeList = new ArrayList<String>();
				carrynumList = new ArrayList<String>();
				countList = new ArrayList<String>();
				countList1 = new ArrayList<Integer>();
				scanList = new ArrayList<String>();
				weiList = new ArrayList<String>();
				numberList = new ArrayList<String>();
				carList = new ArrayList<String>();
				carrierList = new ArrayList<String>();
				carrierList1 = new ArrayList<String>();
				wareList = new ArrayList<String>();

				userList1 = new ArrayList<String>();
				tagList = new ArrayList<String>();
				// Unlocks and clears plate, carrier and the no-carrier box for the next vehicle.
				carEt.setEnabled(true);
				carEt.setText("");
				cb.setEnabled(true);
				carrEt.setEnabled(true);
				carrEt.setText("");

				// Redrawing with all-empty lists leaves the list view blank.
				group = new ArrayList<ScanInfo>();
				child = new ArrayList<List<ScanDetail>>();
				detailJson = new JSONArray();
				addItemByValue(barcodeList, carrynumList, countList, scanList, weiList, carList, carrierList, wareList,
						tagList, numberList, detailJson);
				adapter = new ScanInfoAdapter(this);
				this.lvInfo.setAdapter(adapter);

			} catch (Exception e) {
				Toast.makeText(context, "保存失败，请检查存储卡", 1000).show();
			}
		}
	}

	/**
	 * Builds the carrier picker from cs. cs was made from carrierNameList, so a clicked index also
	 * selects the matching ID.
	 */
	private void initDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(null);
		// The title shows the carrier count in parentheses.
		builder.setTitle("承运商选择如下：(" + cs.length + "个)");

		// 第二个参数是默认选项，-1 表示不选中任何项
		builder.setSingleChoiceItems(cs, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Selecting an item fills the carrier field and carrierID together; the positive
				// button only closes the dialog.
				carrEt.setText(carrierNameList.get(which));
				carrierID = carrierIDList.get(which);
			}
		});

		builder.setPositiveButton(R.string.pos, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss(); // 取消对话框
			}
		});
		dialog1 = builder.create();// 创建对话框
	}

	/**
	 * Handles the scanner broadcast registered for SCAN_ACTION, which carries raw bytes in
	 * "barocode" and their count in "length". It then runs the same checks and bookkeeping as
	 * mScanReceiver, without the sound.
	 */
	private BroadcastReceiver mScanReceiver0 = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			byte[] barcode = intent.getByteArrayExtra("barocode");
			int barocodelen = intent.getIntExtra("length", 0);
			byte barcodeType = intent.getByteExtra("barcodeType", (byte) 0);
			Log.i("debug", "----codetype--" + barcodeType);
			// The bytes are turned into text with the platform's default charset, and only the
			// first "length" bytes are used.
			String scanResult = new String(barcode, 0, barocodelen);

			// Plate and carrier checks run before the focus check, so a scan with a missing plate
			// is refused even if the barcode field is not focused.
			if (carEt.getText().toString() == null || carEt.getText().toString().equals("")) {
				Toast.makeText(context, "车牌号不能为空", 1000).show();
				barEt.setText("");
				return;
			}
			if (cb.isChecked()) {

			} else {
				if (carrEt.getText().toString() == null || carrEt.getText().toString().equals("")) {
					Toast.makeText(context, "承运商不能为空", 1000).show();
					barEt.setText("");
					return;
				}
				String n = "";
				int j = -1;
				for (int i = 0; i < carrierNameList.size(); i++) {
					if (carrEt.getText().toString().equals(carrierNameList.get(i))) {
						n = "B";
						j = i;
						break;
					} else {
						n = "A";
						j = -1;
					}
				}
				if (n.equals("B")) {
					if (carrierIDList.get(j).equals(carrierID)) {

					} else {
						carrierID = carrierIDList.get(j);
					}

				} else {
					Toast.makeText(context, "请输入承运商", 1000).show();
					return;
				}

			}
			// A scan counts only while the barcode field has focus, which the focus gate in
			// setupView grants after plate and carrier checks.
			if (barEt.hasFocus()) {
				barEt.setText(scanResult);
				barCode = barEt.getText().toString();
				String[] k = barCode.split("-");
				if (k.length != 3 || !k[1].matches("\\d+")) {
					Toast.makeText(context, "条码号格式不正确", 1000).show();
					barEt.setText("");
					return;
				}

				String mm = "";
				if (barcodeList.size() > 0) {
					for (int i = 0; i < barcodeList.size(); i++) {
						if (barCode.equals(barcodeList.get(i))) {
							mm = "B";
							break;
						} else {
							mm = "A";
						}
					}
				} else {
					mm = "A";
				}
				// 条码已扫描过
				if (mm.equals("B")) {
					barEt.setText("");
					Toast.makeText(context, "扫描重复", 1000).show();
					return;
				}
				// 判断Q号是否重复

				int i = 1;
				for (String string : userList1) {
					if (!k[0].equals(string)) {
					} else {
						if (countList.contains(k[1])) {

						} else {
							i = 0;
							break;
						}

					}
				}
				if (i == 0) {
					barEt.setText("");
					Toast.makeText(context, "Q条码重复", 1000).show();
					return;
				}

				barcodeList.add(barCode);

				if (carrynumList.size() == 0) {
					JSONObject object = new JSONObject();
					JSONArray array = new JSONArray();
					try {
						// The first label of a batch records its total as the first countList
						// entry.
						countList.add(k[1]);
						object.put("BAR", barCode);
						object.put("ID", k[2]);
						object.put("CarrierName", carrEt.getText().toString());
						if (carrEt.getText().toString() == null || carrEt.getText().toString().equals("")) {
							object.put("CarrierID", "-1");
						} else {
							object.put("CarrierID", carrierID);
						}

						array.put(object);
						detailJson.put(array);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					if (carrynumList.contains(k[0])) {
						JSONObject object = new JSONObject();
						try {
							object.put("BAR", barCode);
							object.put("ID", k[2]);
							object.put("CarrierName", carrEt.getText().toString());
							if (carrEt.getText().toString() == null || carrEt.getText().toString().equals("")) {
								object.put("CarrierID", "-1");
							} else {
								object.put("CarrierID", carrierID);
							}

							ArrayList<String> carrynumList1 = new ArrayList<String>();
							for (String string : carrynumList) {
								if (!carrynumList1.contains(string)) {
									carrynumList1.add(string);
								}
							}

							int e = -1;
							for (int t = 0; t < carrynumList1.size(); t++) {
								if (k[0].equals(carrynumList1.get(t))) {
									e = t;
									break;
								} else {
									e = -1;
								}
							}
							if (e > -1) {
								detailJson.getJSONArray(e).put(object);

							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					} else {
						JSONObject object = new JSONObject();
						JSONArray array = new JSONArray();
						try {
							object.put("BAR", barCode);
							object.put("ID", k[2]);
							object.put("CarrierName", carrEt.getText().toString());
							if (carrEt.getText().toString() == null || carrEt.getText().toString().equals("")) {
								object.put("CarrierID", "-1");
							} else {
								object.put("CarrierID", carrierID);
							}

							array.put(object);
							// A new Q's total is appended to countList together with its new
							// detail group, keeping both in first-seen order.
							countList.add(k[1]);
							detailJson.put(array);
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

				}
				carrynumList.add(k[0]);

				System.out.println("总数：" + k[1]);
				countList1.add(Integer.parseInt(k[1]));
				numberList.add(k[2]);
				scanList.add(String.valueOf(barcodeList.size()));
				weiList.add(String.valueOf(Integer.parseInt(k[1]) - barcodeList.size()));
				carList.add(carEt.getText().toString());
				carrierList.add(carrEt.getText().toString());
				if (carrEt.getText().toString().equals("") || carrEt.getText().toString() == null) {
					carrierList1.add("-1");
				} else {
					carrierList1.add(carrierID);
				}

				wareList.add(msp.find("WareID"));
				tagList.add("A");
				// Clears the barcode field so the next scan fills it from empty.
				barEt.setText("");

				// 重置
				userList1 = new ArrayList<String>();
				for (int j = 0; j < carrynumList.size(); j++) {
					userList1.add(carrynumList.get(j));
				}

				// 遍历Q号，去除重复的
				for (int j = 0; j < userList1.size(); j++) {
					for (int l = userList1.size() - 1; l > j; --l) {
						if (userList1.get(l).equals(userList1.get(j))) {
							userList1.remove(l);
						}
					}
				}
				for (int j = 0; j < countList.size(); j++) {
					System.out.println("======每一组的总数======" + countList.get(j));
				}

				group = new ArrayList<ScanInfo>();
				child = new ArrayList<List<ScanDetail>>();
				addItemByValue(barcodeList, userList1, countList, scanList, weiList, carList, carrierList, wareList,
						tagList, numberList, detailJson);
				System.out.println("===========detailJson===========" + detailJson.toString());
				adapter = new ScanInfoAdapter(OffScanActivity.this);
				lvInfo.setAdapter(adapter);

				// 统计各组的最大总数
				JSONArray array = new JSONArray();
				try {
					for (i = 0; i < userList1.size(); i++) {
						JSONObject obj = new JSONObject();
						for (int j = 0; j < carrynumList.size(); j++) {
							if (userList1.get(i).equals(carrynumList.get(j))) {
								if (!obj.has("item")) {
									obj.put("item", countList1.get(j));
								} else {
									if (obj.getInt("item") < countList1.get(j)) {
										obj.put("item", countList1.get(j));
									}
								}
							}
						}
						array.put(obj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				maxList = new ArrayList<String>();
				for (int j = 0; j < array.length(); j++) {
					try {
						String st = array.getJSONObject(j).getString("item");
						maxList.add(st);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				System.out.println("最大值的个数：" + maxList.size());

				int sum = 0;
				for (int j = 0; j < maxList.size(); j++) {
					sum = sum + Integer.parseInt(maxList.get(j));
				}

				total.setText("总票数：" + scanList.size() + " 总件数：" + sum + " 已扫描：" + scanList.size());
				carEt.setEnabled(false);
				cb.setEnabled(false);
				carrEt.setEnabled(false);
				carTV.setText(carEt.getText().toString());
			} else {
				carEt.clearFocus();
				barEt.setFocusable(true);
				Toast.makeText(context, "请重新扫描", 1000).show();
			}
		}

	};
	/**
	 * Handles SCANACTION broadcasts carrying decoded text in "scannerdata"; its steps mirror
	 * mScanReceiver0.
	 */
	private BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String actionStr = intent.getAction();
			if (actionStr.equals(SCANACTION)) {
				// The beep plays before any check, so refused scans also sound.
				soundpool.play(soundid, 1, 1, 0, 0, 1);

				String scanResult = intent.getStringExtra("scannerdata");
				if (carEt.getText().toString() == null || carEt.getText().toString().equals("")) {
					Toast.makeText(context, "车牌号不能为空", 1000).show();
					barEt.setText("");
					return;
				}
				if (cb.isChecked()) {

				} else {
					if (carrEt.getText().toString() == null || carrEt.getText().toString().equals("")) {
						Toast.makeText(context, "承运商不能为空", 1000).show();
						barEt.setText("");
						return;
					}
					String n = "";
					int j = -1;
					for (int i = 0; i < carrierNameList.size(); i++) {
						if (carrEt.getText().toString().equals(carrierNameList.get(i))) {
							n = "B";
							j = i;
							break;
						} else {
							n = "A";
							j = -1;
						}
					}
					if (n.equals("B")) {
						if (carrierIDList.get(j).equals(carrierID)) {

						} else {
							carrierID = carrierIDList.get(j);
						}

					} else {
						Toast.makeText(context, "请输入承运商", 1000).show();
						return;
					}

				}
				// As in the other receiver, the label counts only when the barcode field is
				// focused.
				if (barEt.hasFocus()) {
					barEt.setText(scanResult);
					barCode = barEt.getText().toString();
					String[] k = barCode.split("-");
					if (k.length != 3 || !k[1].matches("\\d+")) {
						Toast.makeText(context, "条码号格式不正确", 1000).show();
						barEt.setText("");
						return;
					}

					String mm = "";
					if (barcodeList.size() > 0) {
						for (int i = 0; i < barcodeList.size(); i++) {
							if (barCode.equals(barcodeList.get(i))) {
								mm = "B";
								break;
							} else {
								mm = "A";
							}
						}
					} else {
						mm = "A";
					}
					// 条码已扫描过
					if (mm.equals("B")) {
						barEt.setText("");
						Toast.makeText(context, "扫描重复", 1000).show();
						return;
					}
					// 判断Q号是否重复

					int i = 1;
					for (String string : userList1) {
						if (!k[0].equals(string)) {
						} else {
							if (countList.contains(k[1])) {

							} else {
								i = 0;
								break;
							}

						}
					}
					if (i == 0) {
						barEt.setText("");
						Toast.makeText(context, "Q条码重复", 1000).show();
						return;
					}

					barcodeList.add(barCode);

					if (carrynumList.size() == 0) {
						JSONObject object = new JSONObject();
						JSONArray array = new JSONArray();
						try {
							countList.add(k[1]);
							object.put("BAR", barCode);
							object.put("ID", k[2]);
							object.put("CarrierName", carrEt.getText().toString());
							if (carrEt.getText().toString() == null || carrEt.getText().toString().equals("")) {
								object.put("CarrierID", "-1");
							} else {
								object.put("CarrierID", carrierID);
							}

							array.put(object);
							detailJson.put(array);
						} catch (JSONException e) {
							e.printStackTrace();
						}

					} else {
						if (carrynumList.contains(k[0])) {
							JSONObject object = new JSONObject();
							try {
								object.put("BAR", barCode);
								object.put("ID", k[2]);
								object.put("CarrierName", carrEt.getText().toString());
								if (carrEt.getText().toString() == null || carrEt.getText().toString().equals("")) {
									object.put("CarrierID", "-1");
								} else {
									object.put("CarrierID", carrierID);
								}

								ArrayList<String> carrynumList1 = new ArrayList<String>();
								for (String string : carrynumList) {
									if (!carrynumList1.contains(string)) {
										carrynumList1.add(string);
									}
								}

								int e = -1;
								for (int t = 0; t < carrynumList1.size(); t++) {
									if (k[0].equals(carrynumList1.get(t))) {
										e = t;
										break;
									} else {
										e = -1;
									}
								}
								if (e > -1) {
									detailJson.getJSONArray(e).put(object);

								}

							} catch (JSONException e) {
								e.printStackTrace();
							}

						} else {
							JSONObject object = new JSONObject();
							JSONArray array = new JSONArray();
							try {
								object.put("BAR", barCode);
								object.put("ID", k[2]);
								object.put("CarrierName", carrEt.getText().toString());
								if (carrEt.getText().toString() == null || carrEt.getText().toString().equals("")) {
									object.put("CarrierID", "-1");
								} else {
									object.put("CarrierID", carrierID);
								}

								array.put(object);
								countList.add(k[1]);
								detailJson.put(array);
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}

					}
					carrynumList.add(k[0]);

					System.out.println("总数：" + k[1]);
					countList1.add(Integer.parseInt(k[1]));
					numberList.add(k[2]);
					scanList.add(String.valueOf(barcodeList.size()));
					weiList.add(String.valueOf(Integer.parseInt(k[1]) - barcodeList.size()));
					carList.add(carEt.getText().toString());
					carrierList.add(carrEt.getText().toString());
					if (carrEt.getText().toString().equals("") || carrEt.getText().toString() == null) {
						carrierList1.add("-1");
					} else {
						carrierList1.add(carrierID);
					}

					wareList.add(msp.find("WareID"));
					tagList.add("A");
					barEt.setText("");

					// 重置
					userList1 = new ArrayList<String>();
					for (int j = 0; j < carrynumList.size(); j++) {
						userList1.add(carrynumList.get(j));
					}

					// 遍历Q号，去除重复的
					for (int j = 0; j < userList1.size(); j++) {
						for (int l = userList1.size() - 1; l > j; --l) {
							if (userList1.get(l).equals(userList1.get(j))) {
								userList1.remove(l);
							}
						}
					}
					for (int j = 0; j < countList.size(); j++) {
						System.out.println("======每一组的总数======" + countList.get(j));
					}

					group = new ArrayList<ScanInfo>();
					child = new ArrayList<List<ScanDetail>>();
					addItemByValue(barcodeList, userList1, countList, scanList, weiList, carList, carrierList, wareList,
							tagList, numberList, detailJson);
					System.out.println("===========detailJson===========" + detailJson.toString());
					adapter = new ScanInfoAdapter(OffScanActivity.this);
					lvInfo.setAdapter(adapter);

					// 统计各组的最大总数
					JSONArray array = new JSONArray();
					try {
						for (i = 0; i < userList1.size(); i++) {
							JSONObject obj = new JSONObject();
							for (int j = 0; j < carrynumList.size(); j++) {
								if (userList1.get(i).equals(carrynumList.get(j))) {
									if (!obj.has("item")) {
										obj.put("item", countList1.get(j));
									} else {
										if (obj.getInt("item") < countList1.get(j)) {
											obj.put("item", countList1.get(j));
										}
									}
								}
							}
							array.put(obj);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					maxList = new ArrayList<String>();
					for (int j = 0; j < array.length(); j++) {
						try {
							String st = array.getJSONObject(j).getString("item");
							maxList.add(st);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					System.out.println("最大值的个数：" + maxList.size());

					int sum = 0;
					for (int j = 0; j < maxList.size(); j++) {
						sum = sum + Integer.parseInt(maxList.get(j));
					}

					total.setText("总票数：" + scanList.size() + " 总件数：" + sum + " 已扫描：" + scanList.size());
					carEt.setEnabled(false);
					cb.setEnabled(false);
					carrEt.setEnabled(false);
					carTV.setText(carEt.getText().toString());
				} else {
					carEt.clearFocus();
					barEt.setFocusable(true);
					Toast.makeText(context, "请重新扫描", 1000).show();
				}
			}
		}
	};

	int jIndex = -1;
	/**
	 * Redraws after delete. It is created on the main thread, so its message runs there after
	 * delete returns, using the lists delete has already trimmed.
	 */
	private Handler refreshHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			System.out.println("==============" + carrynumList.size());
			
			if (carrynumList.size() > 0) {
				for (int i = 0; i < carrynumList.size(); i++) {
					System.out.println("每一个扫描到的条码号：" + carrynumList.get(i));

				}
			}

			// Rebuilds the groups from userList1 and the trimmed detailJson.
			group = new ArrayList<ScanInfo>();
			child = new ArrayList<List<ScanDetail>>();
			System.out.println("个数1:" + userList1.size() + "------------" + detailJson.length());
			addItemByValue(barcodeList, userList1, countList, scanList, weiList, carList, carrierList, wareList,
					tagList, numberList, detailJson);
			adapter = new ScanInfoAdapter(OffScanActivity.this);
			lvInfo.setAdapter(adapter);

			// The piece total comes from maxList as delete left it; after the last label is
			// removed it holds ["0"], giving 0.
			int sum = 0;
			for (int j = 0; j < maxList.size(); j++) {
				System.out.println("删除后各组的最大值分别是：" + Integer.parseInt(maxList.get(j)));
				sum = sum + Integer.parseInt(maxList.get(j));
			}
			// Once every label is gone the plate field is unlocked.
			if (barcodeList.size() == 0) {
				carEt.setEnabled(true);
			}
			// Labels are counted from the detail arrays, e.g. groups of 2 and 1 labels give 3.
			int size = 0, size1 = 0;
			try {
				for (int j = 0; j < detailJson.length(); j++) {
					size = detailJson.getJSONArray(j).length();
					size1 = size1 + size;
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			total.setText("总票数：" + size1 + " 总件数：" + sum + " 已扫描：" + size1);

		}
	};
	private Handler jH2 = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			barcodeList.remove(jIndex);
			carrynumList.remove(jIndex);
			countList.remove(jIndex);
			scanList.remove(jIndex);
			weiList.remove(jIndex);
			carList.remove(jIndex);
			carrierList.remove(jIndex);
			wareList.remove(jIndex);
			tagList.remove(jIndex);

			adapter = new ScanInfoAdapter(OffScanActivity.this);
			lvInfo.setAdapter(adapter);

			// 重置
			userList1 = new ArrayList<String>();

			for (String carrynum : carrynumList) {
				if (!userList1.contains(carrynum)) {
					userList1.add(carrynum);

				}

			}

			group = new ArrayList<ScanInfo>();
			child = new ArrayList<List<ScanDetail>>();

			addItemByValue(barcodeList, carrynumList, countList, scanList, weiList, carList, carrierList, wareList,
					tagList, numberList, detailJson);
			adapter = new ScanInfoAdapter(OffScanActivity.this);
			lvInfo.setAdapter(adapter);

			// 统计各组的最大总数
			JSONArray array = new JSONArray();
			try {
				for (int i = 0; i < userList1.size(); i++) {
					JSONObject obj = new JSONObject();
					for (int j = 0; j < carrynumList.size(); j++) {
						if (userList1.get(i).equals(carrynumList.get(j))) {
							if (!obj.has("item")) {
								obj.put("item", countList1.get(j));
							} else {
								if (obj.getInt("item") < countList1.get(j)) {
									obj.put("item", countList1.get(j));
								}
							}
						}
					}
					array.put(obj);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			ArrayList<String> sList = new ArrayList<String>();
			for (int j = 0; j < array.length(); j++) {
				try {
					String st = array.getJSONObject(j).getString("item");
					sList.add(st);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			int sum = 0;
			for (int j = 0; j < sList.size(); j++) {
				sum = sum + Integer.parseInt(sList.get(j));
			}

			total.setText("总票数：" + barcodeList.size() + " 总件数：" + sum + " 已扫描：" + scanList.size());

			save();

		}
	};

	/**
	 * position is the group index and index is the row within that group, both taken from the
	 * adapter. The label is removed from detailJson and from the scan-order lists, and the redraw
	 * is posted to refreshHandler.
	 */
	public void delete(final int position, final int index) {
		System.out.println("执行删除，刷新界面=====" + detailJson.toString() + "________打印总数量集合的元素个数：" + countList.size());
		try {
			// The flat lists (barcodeList, carrynumList, ...) are in scan order: find the label's place there
			final int at = barcodeList.indexOf(detailJson.getJSONArray(position).getJSONObject(index).getString("BAR"));
			// Copies detailJson into a new array, leaving out the row at index in group position.
			array = new JSONArray();

			for (int i = 0; i < detailJson.length(); i++) {
				if (i == position) {
					JSONArray a = detailJson.getJSONArray(i);
					JSONArray array1 = new JSONArray();
					for (int j = 0; j < a.length(); j++) {
						if (j != index) {
							array1.put(a.get(j));
						}
					}
					array.put(array1);
				} else {
					array.put(detailJson.getJSONArray(i));
				}

			}
			detailJson = array;
			System.out.println(detailJson.length() + "===========detailJson====" + detailJson.toString());
			// If the only group became empty, the whole batch is reset.
			if (detailJson.length() == 1) {
				JSONArray aa = detailJson.getJSONArray(0);
				if (aa.length() == 0) {
					// 该公司物流单号下最后一个数据，要全部删除
					System.out.println("删除单组数据的结果");
					barcodeList = new ArrayList<String>();
					carrynumList = new ArrayList<String>();
					countList = new ArrayList<String>();
					countList1 = new ArrayList<Integer>();
					scanList = new ArrayList<String>();
					weiList = new ArrayList<String>();
					numberList = new ArrayList<String>();
					carList = new ArrayList<String>();
					carrierList = new ArrayList<String>();
					carrierList1 = new ArrayList<String>();
					wareList = new ArrayList<String>();
					tagList = new ArrayList<String>();
					userList1 = new ArrayList<String>();

					detailJson = new JSONArray();

					maxList = new ArrayList<String>();
					// A single "0" makes refreshHandler show 0 pieces.
					maxList.add("0");

				} else {
					// If one group still has rows, only the label's scan-order entries are
					// removed.
					System.out.println("单组数据的个数大于0");
					removeScan(at);
				}

			} else if (detailJson.length() > 1) {
				JSONArray y = new JSONArray();
				int h = 0;
				// An emptied group is dropped; the groups after it stay
				for (int i = 0; i < detailJson.length(); i++) {
					JSONArray aa = detailJson.getJSONArray(i);
					if (aa.length() == 0) {
						h = -1;
					} else {

						y.put(aa);
					}
				}
				// When a group was dropped, its entries at position in userList1, maxList and
				// countList are removed too, so these stay aligned with the shortened detail
				// array.
				if (h == -1) {
					userList1.remove(position);
					maxList.remove(position);
					System.out.println("===end==");
					countList.remove(position);
				}
				// The emptied group is removed from the detail copy before detailJson is replaced.
				removeScan(at);
				detailJson = y;

			}
			System.out.println("删除后要加载到界面的条码数据：" + detailJson.toString());

			// The redraw is posted rather than run inline.
			this.refreshHandler.sendEmptyMessage(0);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/** Removes one scanned label from the lists kept in scan order. */
	private void removeScan(int at) {
		// countList is not touched here because it holds one entry per Q; delete trims it only
		// when a whole group empties.
		carrynumList.remove(at);
		barcodeList.remove(at);
		countList1.remove(at);
		numberList.remove(at);
		carList.remove(at);
		carrierList.remove(at);
		carrierList1.remove(at);
		wareList.remove(at);
		tagList.remove(at);
		scanList.remove(at);
		weiList.remove(at);
	}
}
