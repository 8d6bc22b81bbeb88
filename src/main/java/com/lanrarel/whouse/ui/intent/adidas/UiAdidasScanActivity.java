/*
 * Lets the user pick a branch company and a client, enter a day count, then sends a JSON query and
 * caches the returned rows locally. onCreate loads distinct branch names from the local
 * ConsignmenterInfo table. The chooser dialog built by showDialog fills the client autocomplete
 * for the chosen branch, and picking a client sets shipperID, bCompID and comList. onClick checks
 * those selections, builds a time window ending now and hands the request to connAsyncTask
 * together with handler and dataList. The handler reads the last entry of dataList, refills the
 * AdidasData table from the dataDetail array in one transaction, and opens
 * UiAdidasScanDetailActivity.
 */
package com.lanrarel.whouse.ui.intent.adidas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.jartest.connAsyncTask;
import com.lanrarel.whouse.R;
import com.lanrarel.whouse.adapter.FilterAdapter;
import com.lanrarel.whouse.custom.MyProgressDialog;
import com.lanrarel.whouse.sql.DBHelper;
import com.lanrarel.whouse.util.GlobalConst;
import com.lanrarel.whouse.util.IsNetUtil;
import com.lanrarel.whouse.util.SQLUtil;
import com.lanrarel.whouse.util.BaseApp;
import com.lanrarel.whouse.util.ToastCommon;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UiAdidasScanActivity extends Activity implements OnClickListener {
	private SQLiteDatabase db;

	/**
	 * Distinct branch names in cursor order; cIDList holds the relationID of each name's first row
	 * at the same index, which showDialog relies on when it maps the chosen position to compID.
	 */
	private ArrayList<String> cList = null;
	/**
	 * shipperNameList, shipperIDList and bcIDList are filled together for every ConsignmenterInfo
	 * row of the chosen branch, so one index refers to the same row in all three, duplicates
	 * included.
	 */
	private ArrayList<String> shipperNameList = null;
	private ArrayList<String> shipperIDList = null;
	private ArrayList<Integer> bcIDList = null;
	private ArrayList<Integer> cIDList = null;
	private String shipperID;
	private DBHelper helper;

	/**
	 * 0 means no branch chosen yet; onClick refuses to send while it stays 0.
	 */
	private int compID = 0;
	private TextView compEt;
	private SQLUtil sUtil;// 功能类，各种共用的方法在此类中
	private String[] cArr;
	private int bCompID = 0;
	private ToastCommon toast; // 功能类，弹出各种提示信息
	private MyProgressDialog mDialog;
	private Button back;
	private TextView title;

	private EditText time;
	private String timeStr;
	private int days;
	/**
	 * bcompanyID of every row whose consignmenterName is the picked client; onClick joins them
	 * with commas into BcompanyID.
	 */
	private ArrayList<Integer> comList = null;
	private String bcomp = "";
	private Button confirm;
	private String endTime;
		private String startTime;
		private StringBuffer sb = null;
	private Context context;
	private AutoCompleteTextView clientEt;

	private AlertDialog dialog1;
	private FilterAdapter<String> adapShipper;

	private connAsyncTask conn;
	private String shipperName;
	private ArrayList<String> pathList;
	private ArrayList<String> dataList;
	private String compName;

	/**
	 * Must run after setContentView, since it looks up views; it also opens the writable database
	 * that the queries and the handler share.
	 */
	private void setupView() {
		context = getApplicationContext();
		conn = new connAsyncTask(context);
		sUtil = new SQLUtil(context);
		helper = new DBHelper(context);
		toast = ToastCommon.createToastConfig();
		compEt = (TextView) findViewById(R.id.compEt);
		clientEt = (AutoCompleteTextView) findViewById(R.id.clientEt);
		time = (EditText) findViewById(R.id.dayEt);
		confirm = (Button) findViewById(R.id.addBtn);
		confirm.setOnClickListener(this);
		db = helper.getWritableDatabase();
		title = (TextView) findViewById(R.id.topbar_title);
		title.setText("提货扫描");
		back = (Button) findViewById(R.id.menuBtn);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				UiAdidasScanActivity.this.finish();
			}

		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to be called before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.adidas_scan);
		BaseApp.getInstance().addActivity(this);// 将此Activity存入ArrayList，Exit时调用销毁
		setupView();

	
	
			// 客户信息===================================
			try {
				cList = new ArrayList<String>();
				cIDList = new ArrayList<Integer>();
				Cursor cc = db.rawQuery("select * from ConsignmenterInfo", null);
				if (cc != null) {
					while (cc.moveToNext()) {
						String n = cc.getString(cc.getColumnIndex("name"));
						// 分公司名称不重复添加
						if (cList.contains(n)) {
							continue;
						}
						cList.add(n);
						// relationID is read only for the first row of each name, which keeps
						// cIDList aligned with cList.
						int r = cc.getInt(cc.getColumnIndex("relationID"));
						cIDList.add(r);

					}
					// cArr is assigned only when the cursor is non-null; any exception while
					// loading is swallowed and leaves the lists as built so far.
					cArr = cList.toArray(new String[cList.size()]);
					cc.close();
				}
			} catch (Exception ex) {
			}

		compEt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is rebuilt on every tap; showDialog stores it in dialog1 for the show
				// call that follows.
				showDialog(cArr, "请选择分公司：");
				dialog1.show();
			}

		});

	}

	/**
	 * names must line up with cIDList, because the chosen position indexes both.
	 */
	private void showDialog(final String[] names, String title) {
		// 选择窗口===================================================================
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setSingleChoiceItems(names, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				compEt.setText(names[which]);
				compID = cIDList.get(which);
				try {
					Cursor clientCursor = db.rawQuery("select * from ConsignmenterInfo where name=?",
							new String[] { names[which] });
					if (clientCursor != null) {
						// The three lists are replaced on each pick, so choosing a new branch
						// discards the previous branch's clients.
						shipperIDList = new ArrayList<String>();
						shipperNameList = new ArrayList<String>();
						bcIDList = new ArrayList<Integer>();
						while (clientCursor.moveToNext()) {
							shipperIDList.add(clientCursor.getString(clientCursor.getColumnIndex("consignmenterID")));
							shipperNameList.add(clientCursor.getString(clientCursor
									.getColumnIndex("consignmenterName")));
							bcIDList.add(clientCursor.getInt(clientCursor.getColumnIndex("bcompanyID")));
						}
						clientCursor.close();
						if (shipperIDList.size() > 0) {
							// 添加客户名称
							List<String> temp = new ArrayList<String>();
							// Names are de-duplicated in the order in which they first appeared;
							// each keeps the ID of its first row, so tempID lines up with temp.
							for (String s : shipperNameList) {
								// 不重复添加已经存在的名称
								if (temp.contains(s)) {
									continue;
								}
								temp.add(s);
							}
							// 添加客户ID
							List<String> tempID = new ArrayList<String>();
							for (String ss : temp) {
								// indexOf finds the first row with that name, e.g. rows A:7, B:9,
								// A:12 give temp [A, B] and tempID [7, 9].
								tempID.add(shipperIDList.get(shipperNameList.indexOf(ss)));
							}
							adapShipper = new FilterAdapter<String>(UiAdidasScanActivity.this, R.layout.url_listitem,
									temp);
							clientEt.setAdapter(adapShipper);
							final List<String> list = temp;
							final List<String> listID = tempID;
							clientEt.setOnItemClickListener(new OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									// The filtering adapter can shorten or reorder the visible
									// list, so the name is read from the parent and its index
									// recomputed from list instead of trusting position.
									String name = String.valueOf(parent.getItemAtPosition(position));
									System.out.println("name:==============" + name);
									// The handler closes db after a successful import, so it is
									// reopened here before querying.
									if (!db.isOpen()) {
										db = helper.getWritableDatabase();
									}
									// This query filters only by client name, so comList gathers
									// bcompanyID from matching rows of every branch, not only the
									// chosen one.
									Cursor cc = db.rawQuery("select * from ConsignmenterInfo where consignmenterName=?",
											new String[] { name });

									if (cc != null) {
										comList = new ArrayList<Integer>();
										while (cc.moveToNext()) {
											int r = cc.getInt(cc.getColumnIndex("bcompanyID"));
											comList.add(r);
										}
										cc.close();
									}
									int index = -1;
									for (int i = 0; i < list.size(); i++) {
										if (name.equals(list.get(i))) {
											index = i;
											break;
										}
									}
									// index is a position in the de-duplicated name list, which
									// listID follows; bcIDList has a row for every record.
									if (index > -1) {
										// bCompID takes the bcompanyID of the first record with
										// this name.
										bCompID = bcIDList.get(shipperNameList.indexOf(name));
										shipperID = listID.get(index);
									}
								}
							});
						}

					}
				} catch (Exception ex) {
				}
			}
		});
		// This button only closes the dialog; a selection is made by tapping an item.
		builder.setPositiveButton(R.string.neg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog1 = builder.create();
	}

	@Override
	public void onClick(View v) {
		// Checks run in the order branch, client, day count; the first failure shows a message and
		// stops the request.
		if (compID == 0) {
			toast.ToastShow(context, null, "请选择分公司");
			return;
		}
		if (shipperID == null || shipperID.equals("")) {
			toast.ToastShow(context, null, "请选择客户名称");
			return;
		}
		timeStr = time.getText().toString();
		if (timeStr == null || timeStr.equals("")) {
			toast.ToastShow(context, null, "请填写时间间隔");
			return;
		} else {
			days = Integer.parseInt(timeStr);
			// days must be a positive whole number; zero or a negative value is rejected here.
			if (days <= 0) {
				Toast.makeText(context, "时间间隔必须大于0", 1000).show();
				return;
			}
		}

		// 报文信息================================
		/*
		 * BcompanyID（int），ConsignmenterName(String),ShipperID(String),StarDate
		 * (DateTime),EndDate(DateTime)
		 */

		SimpleDateFormat timeformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// 当前时间
		Date curdate = new Date(System.currentTimeMillis());
		endTime = timeformat.format(curdate);
		// Example: entering 3 makes StarDate exactly three days before EndDate, at the same time
		// of day.
		Date startDates = getDateBefore(curdate, days);
		startTime = timeformat.format(startDates);
		// 将字符串中的所有空格都去掉
		shipperName = clientEt.getText().toString();
		shipperName = shipperName.replaceAll(" +", "");
		// bcomp
		sb = new StringBuffer();
		// For comList [5, 8, 5] this yields "5,8,5"; duplicates are kept and only the last element
		// gets no comma.
		for (int z = 0; z < comList.size(); z++) {
			if (z == comList.size() - 1) {
				sb.append(String.valueOf(comList.get(z)));
			} else
				sb.append(String.valueOf(comList.get(z))).append(",");
		}
		bcomp = sb.toString();

		try {
			JSONObject json = new JSONObject();
			// 公司ID
			json.put("BcompanyID", bcomp);
			// 客户名称
			json.put("ConsignmenterName", shipperName);
			// 客户ID
			json.put("ShipperID", shipperID);
			// 开始时间
			json.put("StarDate", startTime);
			// 结束时间
			json.put("EndDate", endTime);
			System.out.println("阿迪查询预订单导入信息的参数："+json.toString());
			// 路径
			String url = GlobalConst.baseUrl + GlobalConst.importInformationUrl;
			// connAsyncTask receives these lists; the handler later takes the response from the
			// last element of dataList.
			pathList = new ArrayList<String>();
			pathList.add(url);
			dataList = new ArrayList<String>();
			// 访问并且解析
			if (!IsNetUtil.isConnected()) {
				toast.ToastShow(UiAdidasScanActivity.this, null, "请检查网络");
				return;
			}
			mDialog = MyProgressDialog.createDialog(UiAdidasScanActivity.this);
			mDialog.setMessage("正在查询调度单...");
			mDialog.show();
			// Only the request is started here; the reply is processed in handler.
			conn.loadListObj(pathList, dataList, handler, json);
		} catch (Exception ex) {
		}
	}

	/**
	 * Every branch dismisses mDialog before anything else is shown, so the spinner started in
	 * onClick does not outlive a reply.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Connectivity is checked again when the reply arrives, and an empty dataList is
			// treated as a failed request.
			if(!IsNetUtil.isConnected()){
				mDialog.dismiss();
				toast.ToastShow(UiAdidasScanActivity.this, null, "请检查网络");
				return;
			}
			if (dataList.size() == 0) {
				mDialog.dismiss();
				toast.ToastShow(UiAdidasScanActivity.this, null, "查询失败，请重试");
				return;
			}
			// 隐藏
			mDialog.dismiss();
			// {"dataInfo": {
			// "dataDetail": [
			// {
			// "BackBillCode": "1",
			// "OrderCode": "14301712427314000",
			// "OperationBillCode": "1",
			// "ConsignmenterName": "...",
			// "TotalCount": 1,
			// "InstallCount": 0,
			// "BackBillOrderEarlyID": 6095
			// },
			
			// {
			// "BackBillCode": "1",
			// "OrderCode": "14301315877132987",
			// "OperationBillCode": "1",
			// "ConsignmenterName": "...",
			// "TotalCount": 0,
			// "InstallCount": 4,
			// "BackBillOrderEarlyID": 3609
			// }
			// ]
			// },
			// "success": true,
			// "remark": ""
			// }
			
			String mObj = dataList.get(dataList.size() - 1);
			System.out.println("阿迪查询预订单导入信息的结果："+mObj);
			try {
				JSONObject json = new JSONObject(mObj);
				boolean success = json.getBoolean("success");
				// When success is false, remark carries the text shown to the user and nothing is
				// written to the database.
				if (!success) {
					// 错误信息
					String err = json.getString("remark");
					toast.ToastShow(UiAdidasScanActivity.this, null, err);
					return;
				}
			
				if (!db.isOpen()) {
					db = helper.getWritableDatabase();
				}
				// Existing rows are deleted rather than the table dropped, so each import replaces
				// the previous one; the create statement below does nothing when the table is
				// already there.
				if (isExist("AdidasData")) {
					db.delete("AdidasData", null, null);
				}
				// 创建表
				String sql="create table if not exists AdidasData(" + "id integer primary key autoincrement,"
						+ "BackBillCode varchar," + "OrderCode varchar," + "OperationBillCode varchar,"
						+ "ConsignmenterName varchar," + "TotalCount integer," + "InstallCount integer,"
						+ "BackBillOrderEarlyID integer)";
			
					
				db.execSQL(sql);
				
				// 通过json解析
				JSONObject dataObj = json.getJSONObject("dataInfo");

				JSONArray array = dataObj.getJSONArray("dataDetail");

				ContentValues mContentValues;
				// All inserts share one transaction: a malformed item makes getString or getInt
				// throw, endTransaction then rolls the inserts back, and the outer catch shows the
				// failure message.
				db.beginTransaction();
				try {
					System.out.println("查询到的数据个数："+array.length());
					for (int i = 0; i < array.length(); i++) {
						mContentValues = new ContentValues();
						mContentValues.put("BackBillCode", array.getJSONObject(i).getString("BackBillCode"));
						mContentValues.put("OrderCode", array.getJSONObject(i).getString("OrderCode"));
						mContentValues.put("OperationBillCode", array.getJSONObject(i).getString("OperationBillCode"));
						mContentValues.put("ConsignmenterName", array.getJSONObject(i).getString("ConsignmenterName"));
						mContentValues.put("TotalCount", array.getJSONObject(i).getInt("TotalCount"));
						mContentValues.put("InstallCount", array.getJSONObject(i).getInt("InstallCount"));
						mContentValues.put("BackBillOrderEarlyID", array.getJSONObject(i).getInt("BackBillOrderEarlyID"));
						db.insert("AdidasData", null, mContentValues);
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				Intent i = new Intent(UiAdidasScanActivity.this, UiAdidasScanDetailActivity.class);
				startActivity(i);
				// db is closed after the detail screen is launched; the item listener and this
				// handler reopen it when they next need it.
				db.close();
			} catch (Exception ex) {
				toast.ToastShow(UiAdidasScanActivity.this, null, "查询失败，请重试");
			}
		}
	};

	/**
	 * 获取指定日期之前若干天的日期
	 * 
	 * @param d
	 * @param day
	 *            :天数
	 * @return
	 */
	public static Date getDateBefore(Date d, int day) {
		// Subtracting from DATE lets Calendar roll into earlier months and years, e.g. day 2 of a
		// month minus 3 days lands on the second-to-last day of the previous month; the time of
		// day is unchanged.
		Calendar now = Calendar.getInstance();
		now.setTime(d);
		now.set(Calendar.DATE, now.get(Calendar.DATE) - day);
		return now.getTime();
	}

	private ArrayList<String> tableNameList = null;

	/**
	 * Lists every table name from sqlite_master and compares each exactly, case included;
	 * tableNameList is rebuilt on each call, and an empty result returns false.
	 */
	public boolean isExist(String table) {
		// 判断表名是否存在
		Cursor cursor = db.rawQuery("select name from sqlite_master where type='table'", null);
		tableNameList = new ArrayList<String>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String tableName = cursor.getString(0);
				System.out.println("表的名称：" + tableName);
				tableNameList.add(tableName);
			}
			cursor.close();
		}
		if (tableNameList.size() == 0) {
			return false;
		} else {
			boolean b = false;
			for (int i = 0; i < tableNameList.size(); i++) {
				if (table.equals(tableNameList.get(i))) {
					b = true;
					break;
				}
			}
			return b;
		}

	}

}
