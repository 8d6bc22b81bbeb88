/*
 * Collects outbound scan conditions (a plate number, a carrier or a "no carrier" check box, a
 * warehouse and a day count), sends them as a JSON query through connAsyncTask, and handles the
 * reply in scheduleHandler. Plate and carrier suggestions come from the local Car and Carrier
 * tables, read in onCreate and bound to adapters in onStart. A successful reply adds the plate to
 * Car, replaces the contents of the dataCodeInfo and dataGoodsInfo tables, and opens
 * ScanDeatilActivity. A failed lookup opens a dialog that asks for a full plate instead. The
 * database opened in setupView is shared by every step, and so is the single dialog1 field.
 */
package com.lanrarel.whouse.ui.intent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.jartest.connAsyncTask;
import com.lanrarel.slab.util.MySharedPreference;
import com.lanrarel.whouse.R;
import com.lanrarel.whouse.adapter.FilterAdapter;
import com.lanrarel.whouse.custom.CustomDialog2;
import com.lanrarel.whouse.custom.MyProgressDialog;
import com.lanrarel.whouse.sql.DBHelper;
import com.lanrarel.whouse.util.CarConfirmUtil;
import com.lanrarel.whouse.util.GlobalConst;
import com.lanrarel.whouse.util.IsNetUtil;
import com.lanrarel.whouse.util.SQLUtil;
import com.lanrarel.whouse.util.BaseApp;
import com.lanrarel.whouse.util.ToastCommon;
import com.lanrarel.whouse.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.DOMException;

/*@category 出库扫描界面，输入条件*/

public class UiIntentScanActivity extends Activity implements OnClickListener{
	
	/**
	 * carEt takes the plate number and carrEt takes the carrier name. Both offer suggestions
	 * through FilterAdapter, and a long press opens a pick list.
	 */
	private AutoCompleteTextView carrEt,carEt;
	private TextView title;
	private Button addBtn,back;
	
	private CheckBox cb;
	private EditText dayEt;
	private ToastCommon toast;
	private DBHelper helper;
	private SQLiteDatabase db;
	private Context context;
	/**
	 * Set by a suggestion click, by the carrier pick dialog, or by the name match in onClick. It
	 * holds "-1" when the no-carrier box is checked.
	 */
	private String carrierID;
	/**
	 * Warehouse ID sent as "warehouse". It starts from the stored "WareID" preference and is
	 * replaced when a warehouse is picked in showDialog.
	 */
	private String wareHouse="";
	private TextView wareTV;//仓库
	/**
	 * Parallel lists filled row by row from Carrier, so index i of the name list belongs to index
	 * i of the ID list. Every name-to-ID lookup depends on this.
	 */
	private ArrayList<String> carrierNameList,carrierIDList;//承运商
	private FilterAdapter<String> adap,adapCar;
	/**
	 * Array copies of the carrier and plate name lists, used as items in the pick dialogs. csCar
	 * is rebuilt after each successful query; cs is built only in onStart.
	 */
	private CharSequence[] cs,csCar;

	/**
	 * Sent as "actionType": 0 when the TAG extra is "A", otherwise 1.
	 */
	private int actionType=-1;
	private int days,wareID = -1;
	private MySharedPreference msp;
	private CustomDialog2 hintDialog;
	/**
	 * A fresh pair is built for each query and handed to conn.loadListObj; scheduleHandler then
	 * reads the reply out of dataList.
	 */
	private ArrayList<String> urlList = null;
	private ArrayList<String> dataList = null;
	private connAsyncTask conn;
	private MyProgressDialog mDialog;
	private boolean playBeep = true;
	/**
	 * Parallel warehouse name and ID arrays from the "Items" and "Items1" preferences. showDialog
	 * indexes both with the same position.
	 */
	private String[] wareNameArr,wareIDArr;//仓库

	/**
	 * initDialog, initDialogCar and showDialog all overwrite dialog1, so each caller builds the
	 * dialog immediately before it calls show.
	 */
	private AlertDialog dialog1,noDataDialog;
    private ArrayList<String> carNameList,tableNameList;
    private MediaPlayer mediaPlayer;
    /**
     * carStr is sent as "vehicleCode". When the reply has goods rows, the first row's VehicleCode
     * replaces it, and that value is passed on as CarCode.
     */
    private String endTime, startTime,carStr,dayStr;
    private SQLUtil sUtil;
    private CarConfirmUtil carUtil;
    private JSONObject objData;
    private static final long VIBRATE_DURATION = 200L;
    /**
     * carrName is "-1" when the no-carrier box is checked and the carrier text otherwise. Its
     * value at navigation time is passed as CarrierName.
     */
    private String titleTag,carrName;
    
    /**
     * Must run before anything touches db: it opens the writable database that onCreate, isExist
     * and scheduleHandler use. It also restores the stored warehouse and wires up the listeners.
     */
    private void setupView() {
    	
    	context = getApplicationContext();
    	carUtil = new CarConfirmUtil(context);
    	conn = new connAsyncTask(context);
    	sUtil = new SQLUtil(this);
    	msp = new MySharedPreference(context);
		toast = ToastCommon.createToastConfig();
		helper = new DBHelper(context);
		db = helper.getWritableDatabase();
		
		// The TAG extra picks actionType in onClick and is forwarded unchanged to the next screen.
		titleTag = getIntent().getStringExtra("TAG");
		
		carrEt = (AutoCompleteTextView) findViewById(R.id.carrierEt);
		carEt = (AutoCompleteTextView) findViewById(R.id.carEt);
		title = (TextView) findViewById(R.id.topbar_title);
		title.setText("扫描条件");
		
    	wareNameArr = msp.get("Items");
    	wareIDArr = msp.get("Items1");
    	
		dayEt = (EditText) findViewById(R.id.dayEt);
    	wareTV = (TextView) findViewById(R.id.wareTextView);
    	wareTV.setOnClickListener(this);
		// The warehouse label shows the name followed by the ID in brackets, for example
		// "Main(3)". The same format is used after a pick in showDialog.
		wareHouse = msp.find("WareID");
		wareTV.setText(msp.find("WareName")+"("+msp.find("WareID")+")");
		 
		back = (Button) findViewById(R.id.menuBtn);
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The database is closed before finishing, the same as on the back key in
				// onKeyDown.
				db.close();
				finish();
			}
		});
		addBtn = (Button) findViewById(R.id.addBtn);
		addBtn.setOnClickListener(this);
		
		cb = (CheckBox) findViewById(R.id.cb);
		cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton cb, boolean b) {
				// Checking the box means the query has no carrier. This is accepted only once a
				// plate has been typed; the carrier field is then cleared and disabled. With no
				// plate, the user is sent back to the plate field.
				if(b)
				{
					String carStr = carEt.getText().toString();
					if(carStr == null || carStr.equals(""))
					{
						Toast.makeText(context, "请填写车牌号", Toast.LENGTH_SHORT).show();
						carEt.requestFocus();
					}else
					{
						carrEt.setText("");
						carrEt.setEnabled(false);
					}
				}else
				{
					carrEt.setEnabled(true);
				}
			}
		});
		
		// Focusing the carrier field while the plate is empty pushes focus back to the plate, so
		// the plate is always entered first.
		carrEt.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
				{
					String carStr = carEt.getText().toString();
					if(carStr == null || carStr.equals(""))
					{
						Toast.makeText(context, "请填写车牌号", Toast.LENGTH_SHORT).show();
						carEt.requestFocus();
					}
				}
			}
		});
		
    }
    
	/**
	 * The sound plays only when playBeep is set and mediaPlayer is not null; the vibration of
	 * VIBRATE_DURATION (200 ms) happens on every call.
	 */
	private void playBeepSoundAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		vibrator.vibrate(VIBRATE_DURATION);
	}
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // A window feature has to be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        BaseApp.getInstance().addActivity(this);
		setContentView(R.layout.scan);
		
		// setupView opens db, so it has to run before the table reads below.
		setupView();
		
		carNameList = new ArrayList<String>();
		
		  // Fills the plate history from Car. If the table is missing it is created empty, so that
		  // the insert in scheduleHandler has a target.
		  if (isExist("Car")) {
			db.beginTransaction();
		    Cursor cursor = db.rawQuery("select * from Car", null);
		    if (cursor != null)
		    	for (cursor.moveToFirst(); !cursor
				.isAfterLast(); cursor.moveToNext()) {
		    		carNameList.add(cursor.getString(cursor
							.getColumnIndex("car"))) ;
		}
		    cursor.close();
		    db.setTransactionSuccessful();
	        db.endTransaction();
		  }
		  else
		  {
			  
			  System.out.println("车牌号码表不存在");
			  carNameList = new ArrayList<String>();
			  db.execSQL("create table if not exists Car(id integer primary key autoincrement,car varchar)");
		  }
		  
		  // Fills the parallel carrier lists from Carrier. If the table is missing, only the name
		  // list is created, as an empty list, and a load-failure toast is shown.
		  if(isExist("Carrier"))
		  {
			  db.beginTransaction();
			  Cursor cursor = db.rawQuery("select * from Carrier", null);
			  carrierIDList = new ArrayList<String>();
			  carrierNameList = new ArrayList<String>();
			  
			  if(cursor != null)
			  {
				  for(cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext()){
					  carrierIDList.add(cursor.getString(cursor
							  .getColumnIndex("carriersID")));
					  carrierNameList.add(cursor.getString(cursor
							  .getColumnIndex("carriersName")));
				  }
				  cursor.close();
			  }
			  db.setTransactionSuccessful();
		      db.endTransaction();  
		  }
		  else
		  {
			  carrierNameList = new ArrayList<String>();
			Toast.makeText(context, "承运商数据加载失败，请检查数据", Toast.LENGTH_SHORT).show();
		  }
    }
    
	@Override
	protected void onStart() {
        super.onStart();
        try {
    		// csCar is built only when plates exist; the long-press handler checks it before
    		// showing a dialog.
    		if(carNameList.size() >0)
    		{
    			csCar = carNameList.toArray(new CharSequence[carNameList.size()]);
    		}
    		// The adapter is backed by the current carNameList instance; scheduleHandler later
    		// replaces both the list and the adapter.
    		adapCar = new FilterAdapter<String>(UiIntentScanActivity.this, R.layout.url_listitem, carNameList);
			carEt.setAdapter(adapCar);
			carEt.setOnLongClickListener(new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					if(csCar != null && csCar.length != 0)
					{
						initDialogCar();
						dialog1.show();
					}
					return false;
				}
			});

        	System.out.println("承运商的个数："+carrierNameList.size());
        	// cs is built even when the list is empty; the long-press check on its length then
        	// keeps the empty dialog from opening.
        	cs = carrierNameList.toArray(new CharSequence[carrierNameList.size()]);
	        adap = new FilterAdapter<String>(UiIntentScanActivity.this, R.layout.url_listitem, carrierNameList);
			carrEt.setAdapter(adap);
			carrEt.setOnLongClickListener(new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					if(cs != null && cs.length != 0)
					{
						initDialog();
						dialog1.show();
					}
					return false;
				}
			});
			
			// Maps the chosen suggestion back to its ID by finding the first equal name. For
			// example, names ["A","B"] with IDs ["7","9"] and a pick of "B" give i = 1, so
			// carrierID becomes "9". With no match, carrierID is left unchanged.
			carrEt.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
						String name = String.valueOf(parent
								.getItemAtPosition(position));
						int i = -1;
						for (int j = 0; j < carrierNameList.size(); j++) {
							if (name.equals(carrierNameList.get(j))) {
								i = j;
								break;
							}
						}
						if (i == -1) {
							return;
						}
						carrierID = carrierIDList.get(i);
				}
			});
    	}
        catch(DOMException e)
		{
        	e.printStackTrace();
		}
    }
    
    /**
     * The chosen row index selects both the displayed name and the ID from the parallel lists. The
     * dialog stays open after a choice until the positive button is pressed.
     */
    private void initDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(null);
		builder.setTitle("承运商选择如下：" + "(" + cs.length + "个)");
		builder.setSingleChoiceItems(cs, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int id) {
				carrEt.setText(carrierNameList.get(id));
				carrierID = carrierIDList.get(id);
			}
		});
		builder.setPositiveButton(R.string.pos, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog1 = builder.create();
	}
    
    /**
     * Same as initDialog but for plates: a choice only fills the plate text, and no ID is
     * involved.
     */
    private void initDialogCar() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(null);
		builder.setTitle("车辆选择如下："+"("+csCar.length+"个)");
		builder.setSingleChoiceItems(csCar, -1,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int id) {
				carEt.setText(carNameList.get(id));
			}
		});
		builder.setPositiveButton(R.string.pos, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog1 = builder.create();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.addBtn:
			
			// An empty plate stops the query with a toast, a beep and a vibration.
			if(carEt.getText().toString() == null || carEt.getText().toString().equals(""))
			{
				Toast.makeText(context, "车牌号不能为空", Toast.LENGTH_SHORT).show();
				playBeepSoundAndVibrate();
				return;
			}else
			{
				// First removes runs of spaces, then removes every run of punctuation or
				// whitespace. For example, "AB 12-3" becomes "AB12-3" and then "AB123". The
				// cleaned text is written back to the field.
				String str =carEt.getText().toString().replaceAll(" +", "").replaceAll("[\\p{Punct}\\p{Space}]+", "");
				carEt.setText(str);
				
				if(cb.isChecked())
				{
					carrierID = "-1";
					carrName ="-1";
				}else
				{
					if(carrEt.getText().toString() == null || carrEt.getText().toString().equals(""))
					{
						Toast.makeText(context, "承运商不能为空", Toast.LENGTH_SHORT).show();
						playBeepSoundAndVibrate();
						return;
					}
					// carrStr ends as "B" only when the typed text exactly equals a known carrier
					// name. It ends as "A" when nothing matches, and stays "1" when the list is
					// empty; anything but "B" rejects the input. On a match, carrierID is resynced
					// to that row, so typing a full name without choosing a suggestion still gives
					// the right ID.
					String carrStr = "1";
					for(int i=0;i<carrierNameList.size();i++)
					{
						if(carrEt.getText().toString().equals(carrierNameList.get(i)))
						{
							carrName = "0";
							carrStr = "B";
							if(carrierID == null || !carrierID.equals(carrierIDList.get(i)))
							{
								carrierID = carrierIDList.get(i);
							}
							break;
						}else
						{
							carrStr = "A";
						}
					}
					if(!carrStr.equals("B"))
					{
						Toast.makeText(context, "请输入承运商", Toast.LENGTH_SHORT).show();
						playBeepSoundAndVibrate();
						return;
					}
				}
				// carrName is set again here, so the "0" assigned inside the loop never reaches
				// the query or the next screen.
				if(cb.isChecked())
				{
					carrName = "-1";
				}else
				{
					carrName = carrEt.getText().toString();
				}
				carStr = carEt.getText().toString();
				carStr = carStr.replaceAll(" +", "");
				dayStr = dayEt.getText().toString();
				// An empty day count shows a toast and sends no query.
				if(dayStr.equals("") || dayStr == null)
				{
					Toast.makeText(context, "请输入查询时间", Toast.LENGTH_SHORT).show();
				}else
				{
					days = Integer.parseInt(dayStr);
					
					// Only a positive day count goes on to build the query window.
					if(days <= 0)
					{
						Toast.makeText(context, "查询时间必须大于0", Toast.LENGTH_SHORT).show();
						return;
					}else
					{
						if(titleTag.equals("A")) actionType = 0;
						else actionType = 1;
						
						//当前时间
						 SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
						 // The window ends now and starts at midnight a set number of calendar
						 // days back. For example, days = 3 gives a start of three days before
						 // today at 00:00:00 and an end at the current time.
						 endTime = df.format(new Date());// new Date()为获取当前系统时间
						 startTime = df.format(getDateBefore(new Date(), days));
						 // Keeps only the date part of the formatted start time and sets it to
						 // midnight.
						 startTime = startTime.split(" ")[0] + " 00:00:00";
						
	        	        try
	        	        {
				           JSONObject obj =new JSONObject();
				           obj.put("actionType", actionType);
				           obj.put("vehicleCode", carStr);
				           obj.put("warehouse", wareHouse);
				           // Without a carrier the literal "-1" is sent as carriersName; otherwise
				           // the carrier field text is sent.
				           if(carrName.equals("-1"))
				           {
				        	   obj.put("carriersName",carrName);
				           }else
				           {
				        	   obj.put("carriersName",carrEt.getText().toString());
				           }
				           obj.put("StarDate", startTime);
				           obj.put("EndDate",endTime);
				           
				           System.out.println("查询调度单的参数："+obj.toString());
				           String url =GlobalConst.baseUrl+GlobalConst.scheduleInfoUrl;
				           System.out.println("查询调度单的地址："+url); 
				           
				           urlList = new ArrayList<String>() ;
				           urlList.add(url);
				           dataList = new ArrayList<String>() ;
				          
				          // Connectivity is checked before the progress dialog appears, so an
				          // offline attempt leaves nothing to dismiss.
				          if (!IsNetUtil.isConnected()) {
				        	  playBeepSoundAndVibrate();
								toast.ToastShow(this, null, "请检查网络");
								return;
				           }
				          // This progress dialog is dismissed on every path in scheduleHandler
				          // that reads dataList.
				          mDialog = MyProgressDialog.createDialog(this);
						  mDialog.setMessage("正在查询调度单...");
						  mDialog.show();
				          // scheduleHandler reads dataList after the request completes, so the list
				          // has to be a fresh instance for every query.
				          conn.loadListObj(urlList,dataList,scheduleHandler,obj);
	        	        }
	 			     	catch(Exception e)
	        	        {
	        	        	
	        	        }
					}
				}
			}
			break;
			
		// showDialog replaces dialog1 with the warehouse picker before it is shown.
		case R.id.wareTextView:
			showDialog(wareNameArr, "", wareIDArr);
			dialog1.show();
			break;
		}
	}

	/**
	 * Runs on the main thread after connAsyncTask delivers the reply. The steps are a connectivity
	 * check, an empty-reply check, the plate history update, then parsing, then the table rewrite,
	 * then navigation.
	 */
	private Handler scheduleHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Connectivity is checked again here: if the network dropped, the reply is ignored and
			// the progress dialog is closed.
			if (!IsNetUtil.isConnected()) {
				playBeepSoundAndVibrate();

				mDialog.dismiss();
				toast.ToastShow(UiIntentScanActivity.this, null, "请检查网络");
				return;
			}


			  if(dataList.size() == 0)
			  {
				  mDialog.dismiss();
				  playBeepSoundAndVibrate();
				  toast.ToastShow(UiIntentScanActivity.this, null, "查询失败，请重试");
				  return;
			  }else
			  {
				  mDialog.dismiss();
				  //添加车辆信息

					   try {
			                // Rebuilds the plate history from Car and adds the current plate only
			                // if it is not already there. j stays -1 only when a match breaks the
			                // loop. For example, with ["X","Y"] and plate "Y", i = 0 sets j to 0
			                // and i = 1 matches and sets j to -1, so there is no insert. With
			                // plate "Z", j ends at 0 and the plate is inserted.
			                if (sUtil.isExist("Car")) {
									db.beginTransaction();
								    Cursor cursor = db.rawQuery("select * from Car", null);
								    carNameList = new ArrayList<String>();
								    if (cursor != null)
								    	for (cursor.moveToFirst(); !cursor
										.isAfterLast(); cursor.moveToNext()) {
								    		carNameList.add(cursor.getString(cursor
													.getColumnIndex("car"))) ;
								    	}
								    cursor.close();
								    db.setTransactionSuccessful();
							        db.endTransaction();
							        //存在之后就要判断该车牌号是否已经存在
							        if(carNameList.size() >0)
							        {
							        	int j = -1;
							        	for(int i=0;i<carNameList.size();i++)
							        	{
							        		if(carEt.getText().toString().equals(carNameList.get(i)))
							        		{
							        			j=-1;
							        			break;
							        		}else
							        		{
							        			j=0;
							        		}
							        	}
							        	if(j!=-1)
							        	{
							        		carNameList.add(carEt.getText().toString());
							        		ContentValues values = new ContentValues();
											values.put("car", carEt.getText().toString());
											db.insert("Car", null, values);
							        	}
							        }else
							        {
							        	carNameList.add(carEt.getText().toString());
										ContentValues values = new ContentValues();
										values.put("car", carEt.getText().toString());
										db.insert("Car", null, values);
							        }
			                }
						        else
								  {
							        carNameList.add(carEt.getText().toString());
									db.execSQL("create table if not exists Car(id integer primary key autoincrement,car varchar)");
									ContentValues values = new ContentValues();
									values.put("car", carEt.getText().toString());
									db.insert("Car", null, values);
							     }
						        
							    // Rebuilding csCar and the adapter makes a newly added plate
							    // appear in the suggestions and the long-press list at once.
							    csCar = carNameList.toArray(new CharSequence[carNameList.size()]);	
							    adapCar = new FilterAdapter<String>(UiIntentScanActivity.this, R.layout.url_listitem, carNameList);
								carEt.setAdapter(adapCar);
			       }
					catch(Exception e)
			       {
						 
					}
				  
				  	// Only the last entry of dataList is parsed as the response. An empty list was
				  	// already treated as a failed query above.
				  	String str = dataList.get(dataList.size()-1);
					System.out.println("调度单查询的结果："+str); 
					 
					JSONObject result;
					try {
						result = new JSONObject(str);
					// The "success" flag decides between loading the result and showing the
					// no-data dialog.
					boolean success = result.getBoolean("success");
					if(success)
					{
						 objData = result.getJSONObject("dataInfo");
						 //判断表是否存在再删表
						 if(isExist("dataCodeInfo"))
				       	 {
				       		db.delete("dataCodeInfo",null,null);
				       	 } 
				       	if(isExist("dataGoodsInfo"))
				       	 {
				       		db.delete("dataGoodsInfo",null,null);
				       	 } 
				       	 
				       	 JSONArray  codeArray =objData.getJSONArray("dataCodeInfo");
				       	 JSONArray   goodsArray= objData.getJSONArray("dataGoodsInfo");
				       	 // The tables are created only if they are missing; an existing table
				       	 // keeps its columns, which is why the column checks below exist.
				       	 db.execSQL("create table if not exists dataCodeInfo(id integer primary key autoincrement,BackBillCode varchar,ClientCode varchar,WayBIllID varchar,TotalCount integer,TotaWeight decimal(64,29),TotalVol decimal(64,29),SchedulingBillCode varchar,OperationBillCode varchar)");
				       	 db.execSQL("create table if not exists dataGoodsInfo(id integer primary key autoincrement,OperationBillCode varchar,WayBIllID varchar,SchedulingBillCode varchar,GoodsName varchar,GoodsNumber decimal(64,29),GrossWeight decimal(64,29),GoodsSize decimal(64,29),GoodsID integer,ShipperName varchar,BreakdownName varchar)");
	
				       	 //插入数据
				       	 
				       	 db.beginTransaction();
				       	 // All inserts share one transaction. endTransaction in the finally block
				       	 // commits only if setTransactionSuccessful was reached, so a missing JSON
				       	 // field rolls back every insert.
				       	 try {
				       	 
							// Each checked column is added if missing before any insert writes to
							// it. Abbreviation, LCity and RCity are not in the CREATE statement,
							// so they are always added to a newly created table.
							if (!Utils.checkColumnExists2(db, "dataCodeInfo",
									"ClientCode")) {
								db.execSQL("alter table dataCodeInfo add column ClientCode varchar");
							}

					       	 for(int i=0;i<codeArray.length();i++)
					       	 {
					       		JSONObject child = codeArray.getJSONObject(i);
				       		
					       		ContentValues values = new ContentValues();
					       		values.put("BackBillCode", child.getString("BackBillCode"));
					       		values.put("WayBIllID", child.getString("WayBIllID"));
					       		values.put("TotalCount", child.getInt("TotalCount"));
					       		values.put("TotaWeight", child.getDouble("TotaWeight"));
					       		values.put("TotalVol", child.getDouble("TotalVol"));
					       		values.put("SchedulingBillCode", child.getString("SchedulingBillCode"));	
					       		values.put("OperationBillCode", child.getString("OperationBillCode"));
					       		System.out.println("查询出的客户单号=="+child.getString("ClientCode"));
					       		values.put("ClientCode", child.getString("ClientCode"));	
					       		 db.insert("dataCodeInfo", null,values);
					       	 }
							if (!Utils.checkColumnExists2(db, "dataGoodsInfo",
									"WayBIllID")) {
								db.execSQL("alter table dataGoodsInfo add column WayBIllID varchar");
							}
							if (!Utils.checkColumnExists2(db, "dataGoodsInfo",
									"Abbreviation")) {
								db.execSQL("alter table dataGoodsInfo add column Abbreviation varchar");
							}
							if (!Utils.checkColumnExists2(db, "dataGoodsInfo",
									"LCity")) {
								db.execSQL("alter table dataGoodsInfo add column LCity varchar");
							}
							if (!Utils.checkColumnExists2(db, "dataGoodsInfo",
									"RCity")) {
								db.execSQL("alter table dataGoodsInfo add column RCity varchar");
							}
					       	 for(int i=0;i<goodsArray.length();i++)
						       	 {
						       		JSONObject child = goodsArray.getJSONObject(i);
						       		// The first goods row's VehicleCode replaces carStr; the
						       		// dispatched branch below passes that value as CarCode.
						       		if(i == 0)
						       		{
						       			carStr =child.getString("VehicleCode");
						       		}
						       		ContentValues values = new ContentValues();
						       		values.put("OperationBillCode", child.getString("OperationBillCode"));
						       		values.put("WayBIllID", child.getString("WayBIllID"));
						       		values.put("SchedulingBillCode", child.getString("SchedulingBillCode"));
						       		values.put("GoodsName", child.getString("GoodsName"));
						       		values.put("GoodsNumber", child.getDouble("GoodsNumber"));
						       		values.put("GrossWeight", child.getDouble("GrossWeight"));
						       		values.put("GoodsSize", child.getDouble("GoodsSize"));
						       		values.put("GoodsID", child.getInt("GoodsID"));
						       		values.put("ShipperName", child.getString("ShipperName"));
						       		values.put("BreakdownName", child.getString("BreakdownName"));
						       		values.put("Abbreviation", child.getString("Abbreviation"));
						       		values.put("LCity", child.getString("LCity"));
						       		values.put("RCity", child.getString("RCity"));
						       		db.insert("dataGoodsInfo", null,values);
						       	 }
					       	 
					       	 db.setTransactionSuccessful();
				       	 } finally {
				       	 	db.endTransaction();
				       	 }
				       	 
				       // The first code row decides the next step: an empty SchedulingBillCode
				       // means no vehicle has been dispatched yet. An empty codeArray makes
				       // getJSONObject(0) throw, which ends in the failure toast below.
				       JSONObject  child = codeArray.getJSONObject(0);
				       String schedulingBillCode = child.getString("SchedulingBillCode");
				       
				       if(schedulingBillCode.equals(""))
				       {
				    	   // On confirm, the next screen gets the typed plate plus carrierID and
				    	   // carrName. Cancel only closes the hint.
				    	   hintDialog = new CustomDialog2(UiIntentScanActivity.this,"调度未派车是否预先保存装车信息");
				    	   hintDialog.setOnPositiveListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								hintDialog.dismiss();
								Intent i = new Intent(UiIntentScanActivity.this,
										ScanDeatilActivity.class);
						    	i.putExtra("TITLE", getIntent().getStringExtra("TITLE"));
						    	i.putExtra("TAG", getIntent().getStringExtra("TAG"));
						    	i.putExtra("CarCode", carEt.getText().toString());
								i.putExtra("CarrierCode", carrierID);
								i.putExtra("CarrierName", carrName);
								System.out.println("先装后派开始==========");
						    	startActivity(i);
							}
						});
				    	   hintDialog.setOnNegativeListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									hintDialog.dismiss();									
								}
							});
				    	   hintDialog.show();
				       }else
				       {
				    	    // The dispatched branch passes the plate taken from the reply and the
				    	    // carrier ID, but no CarrierName.
				    	    Intent i = new Intent(UiIntentScanActivity.this,
									ScanDeatilActivity.class);
					    	i.putExtra("TITLE", getIntent().getStringExtra("TITLE"));
					    	i.putExtra("TAG", getIntent().getStringExtra("TAG"));
					    	i.putExtra("CarCode", carStr);
							i.putExtra("CarrierCode", carrierID);
					    	startActivity(i);
				       }
				       
					}else
					{
						// The no-data dialog lets the user enter a full plate and continue without
						// a schedule.
						noDataDialog();
						noDataDialog.show();
						//弹出一个界面，输入完整的车牌号，点击以后重新开始进行扫描功能
					}
					} catch (Exception e) {
						// Any parse or database error ends here; the progress dialog has already
						// been dismissed.
						toast.ToastShow(UiIntentScanActivity.this, null, "查询失败，请重试");
					}
			       	
			  }	
		}
		
	};
	
	/**
	 * The back key closes db and finishes. Every key, the back key included, returns false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			db.close();
			finish();
		}
		return false;
	}
	
	/**
	 * Picking a warehouse saves both WareID and WareName, so the next setupView shows the same
	 * choice. The list closes immediately on a pick.
	 */
	private void showDialog(final String[] list, String title, final String[] list1) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请选择仓库：    " + list.length + "个");
		builder.setSingleChoiceItems(list, -1, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface di, int id) {
					msp.save("WareID", list1[id]);
					msp.save("WareName", list[id]);
					wareHouse = list1[id];
					wareTV.setText(list[id]+"("+list1[id]+")");
				di.dismiss();
			}
		});
		builder.setPositiveButton(R.string.neg, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog1 = builder.create();
	}
	
	/**
	 * Subtracts from the day of the month and relies on lenient Calendar normalisation to cross
	 * month and year borders. For example, day 2 minus 5 is set to -3, which rolls back into the
	 * previous month. The time of day is kept.
	 */
	public static Date getDateBefore(Date d, int day) {
		 Calendar now = Calendar.getInstance();
		 now.setTime(d);
		 now.set(Calendar.DATE, now.get(Calendar.DATE) - day);
		 return now.getTime();
		 
		 }
	
	//判断数据库表是否存在 
	public boolean isExist(String name) {
		// Reads every table name from sqlite_master and rebuilds tableNameList on each call, then
		// looks for an exact, case-sensitive match. When no tables exist it returns false.
		Cursor c = db.rawQuery("select name from sqlite_master where type='table'", null);
		tableNameList = new ArrayList<String>();
		if (c != null) {
			while (c.moveToNext()) {
				String tableName = c.getString(0);
				System.out.println("表的名称："+tableName);
				tableNameList.add(tableName);
			}
			c.close();
		}
		boolean b = false;
		if (tableNameList.size() == 0) {
			return false;
		} else {
			// b ends as true only when a match breaks the loop; a non-matching last entry leaves
			// it false.
			for (int j = 0; j < tableNameList.size(); j++) {
				if (name.equals(tableNameList.get(j))) {
					b = true;
					break;
				} else {
					b = false;
				}
			}
			return b;
		}
	}
	/**
	 * Builds the dialog shown when the query reports no success. It takes a plate typed into an
	 * embedded field and opens UiIntentNoDataScanDetailActivity with only that plate as CarCode.
	 */
	private void noDataDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示：");
		builder.setMessage("查询不到信息，请输入完整车牌号");
		final EditText et = new EditText(this);
		builder.setView(et);
		builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// An empty entry and a plate rejected by carUtil.carConfirm each get a toast
				// instead of navigation.
				String car = et.getText().toString();
				if(car != null && !car.equals(""))
				{
					//校验是否是完整的车牌号
					if(carUtil.carConfirm(car))
					{
						Intent i = new Intent(UiIntentScanActivity.this,
								UiIntentNoDataScanDetailActivity.class);
						i.putExtra("TITLE", getIntent().getStringExtra("TITLE"));
				    	i.putExtra("TAG", getIntent().getStringExtra("TAG"));
						i.putExtra("CarCode", car);
						startActivity(i);
					}else
					{
						toast.ToastShow(UiIntentScanActivity.this, null, "请输入完整车牌号");
					}
				}else
				{
					toast.ToastShow(UiIntentScanActivity.this, null, "请输入车牌号");
				}
			}
		});
		builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		noDataDialog = builder.create();
	}
}
