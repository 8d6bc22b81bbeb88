/*
 * Offline main menu that shows two scan options in a grid and keeps a local SQLite table of
 * carriers read from an XML file on external storage. onCreate builds the views through setupView,
 * then, if the Carrieroff table is missing, starts a worker thread running getData to create and
 * fill it; tapping the update label starts the same thread with flag set so old rows are deleted
 * first. getData parses the XML and walks it with listNodes, which inserts rows and fills the ID
 * and name lists that the grid click listener hands to OffScanActivity. A progress dialog is shown
 * before each load and dismissed when it ends.
 */
package com.lanrarel.whouse.ui.offline;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrarel.slab.util.MySharedPreference;
import com.lanrarel.whouse.R;
import com.lanrarel.whouse.sql.DBHelper;
import com.lanrarel.whouse.util.SQLUtil;
import com.lanrarel.whouse.util.BaseApp;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class OffPrimaryMenuActivity extends Activity {
	
	private String[] texts = null;
	private int[] images = null;//主界面图片
	private TextView title;
	private Button back;// 返回
	private TextView upData;
	private String[] carryID = null,carryName;//承运商id及名称
	/**
	 * When true, getData deletes every Carrieroff row before inserting; it is false on first load,
	 * where the table was just found missing.
	 */
	private boolean flag = true;
	private DBHelper helper;
	private SQLiteDatabase db;
	private SQLUtil sUtil;
	private ArrayList<String> carrierIDList;
	private ArrayList<String> carrierNameList;
	private ProgressDialog dialog;
	private MySharedPreference msp;
	/**
	 * Runs getData off the UI thread; both the first load and the manual update start a new Thread
	 * with it.
	 */
	private Runnable workThread = new Runnable() {
		@Override
		public void run() {
			getData();
		}
	};
	/**
	 * Filled across successive nodes by listNodes: an ID node puts carryid, the next non-empty
	 * node that is not CarriersCode puts carryname, inserts the row, then a fresh instance
	 * replaces it.
	 */
	ContentValues cv = new ContentValues();
	/**
	 * Created on the UI thread, so the message getData sends after a committed load dismisses the
	 * dialog there.
	 */
	private Handler doneHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			dialog.dismiss();
		}
	};

	private void setupView() {
		helper = new DBHelper(this);
		db = helper.getWritableDatabase();
		sUtil = new SQLUtil(this);
		msp = new MySharedPreference(this);
		texts = new String[]{"入库扫描(1)","出库扫描(2)"};
		images = new int[]{R.drawable.dayin,R.drawable.shanghui2};
		title = (TextView) findViewById(R.id.topbar_title);
		title.setText("菜单选项");
		upData = (TextView) findViewById(R.id.updata);
		upData.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog = ProgressDialog.show(OffPrimaryMenuActivity.this, "提示",
						"正在更新承运商数据，可能要花点时间，请耐心等候...", true, false);
				flag = true;
				new Thread(workThread).start();
			}
		});
		back = (Button) findViewById(R.id.menuBtn);
		
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.off_primary_menu);
		BaseApp.getInstance().addActivity(this);
		setupView();
		// First launch: the table does not exist yet, so load without deleting.
		if(!sUtil.isExist("Carrieroff")){
			dialog = ProgressDialog.show(OffPrimaryMenuActivity.this, "提示",
					"初次加载承运商数据，可能要花点时间，请耐心等候...", true, false);
			flag = false;
			new Thread(workThread).start();
		}
		GridView gridview = (GridView) findViewById(R.id.driver_gridview); 
        //新建一个数组列表
        ArrayList<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();
        for (int i = 0; i < images.length; i++) {
            HashMap<String,Object> map = new HashMap<String,Object>();       
            map.put("itemImage", images[i]);
            map.put("itemText", texts[i]);
            list.add(map);
        }
        //新建一个适配器        //参数一：上下文       //参数二：这是一个ArrayList<HashMap<String, Object>>类型的数组list       //参数三：定义Item的XML文件         //参数四：建立映射，将来还能一一对应其中的东西
        SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.night_item,
        		new String[] {"itemImage","itemText" }, new int[] {R.id.itemImage,R.id.itemText});
        gridview.setAdapter(adapter); 
        gridview.setOnItemClickListener(new ItemClickListener());
	}
	
	class ItemClickListener implements AdapterView.OnItemClickListener {
	    
		@Override
		public void onItemClick(AdapterView<?> parent,//The AdapterView where the click happened 
				View view,//The view within the AdapterView that was clicked
				int position,//The position of the view in the adapter
				long id//The row id of the item that was clicked
				){
		//在本例中position=id
			int image = images[position];
			// Chooses by drawable id; both branches open OffScanActivity, TAG A for inbound and B
			// for outbound, passing carrier names as CarrZ1 and IDs as CarrZ2.
			switch (image) {
			case R.drawable.dayin:
				Intent intent = new Intent(OffPrimaryMenuActivity.this,OffScanActivity.class);
				intent.putExtra("TITLE", "入库扫描(1)");
				intent.putExtra("TAG", "A");
				intent.putStringArrayListExtra("CarrZ1", carrierNameList);
				intent.putStringArrayListExtra("CarrZ2", carrierIDList);
				startActivity(intent);
				break;
			case R.drawable.shanghui2:
				Intent intent1 = new Intent(OffPrimaryMenuActivity.this,OffScanActivity.class);
				intent1.putExtra("TITLE", "出库扫描(2)");
				intent1.putStringArrayListExtra("CarrZ1", carrierNameList);
				intent1.putStringArrayListExtra("CarrZ2", carrierIDList);
				intent1.putExtra("TAG", "B");
				startActivity(intent1);
				break;
			default:
				break;
			}
		}
	}
	protected void getData() {

		try {

			File f = new File("storage/sdcard1" + File.separator + "bubu100" + File.separator + "CacheTable"
					+ File.separator + "Carrier.xml");
			// Without the file nothing is written to the table and the user is told to import
			// carrier data.
			if (!f.exists()) {
				dialog.dismiss();
				// getData runs on a worker thread; a Toast needs the UI thread
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(OffPrimaryMenuActivity.this, "请先导入承运商数据", 3000)
								.show();
					}
				});
			} else {
				carrierIDList = new ArrayList<String>();
				carrierNameList = new ArrayList<String>();
				SAXReader reader = new SAXReader();
				// The table is created before the transaction so the delete and inserts work on
				// first run.
				db.execSQL("create table if not exists Carrieroff(id integer primary key autoincrement,"
						+ "carryname varchar,"
						+ "carryid varchar)");
				// Delete and all inserts share one transaction: if reading or parsing throws,
				// setTransactionSuccessful is skipped, endTransaction rolls back, old rows stay,
				// and the outer catch shows the failure toast.
				db.beginTransaction();
				try {
					if(flag)
						db.delete("Carrieroff", null, null);
					Document document = reader.read(f);
					Element root = document.getRootElement();
					listNodes(root);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				doneHandler.sendEmptyMessage(0);
			}

		} catch (Exception e) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.dismiss();
					Toast.makeText(OffPrimaryMenuActivity.this, "承运商数据加载失败，请检查数据", 3000)
							.show();
				}
			});
		}
	}
	//递归遍历节点元素
	public void listNodes(Element node){
		System.out.println("当前节点的名称："+node.getName());
		//如果当前节点内容不为空，则输出
		try {
			// Container elements have blank text and are only recursed into. Example: ID 7,
			// CarriersCode X, Name Foo in that order gives carryid 7, CarriersCode ignored, then
			// Foo inserts row (Foo, 7). Rows pair correctly only when each ID comes before its
			// name in document order; any other non-empty element is taken as a name.
			if(!(node.getTextTrim().equals(""))){
				System.out.println("laoyan====="+node.getName()+"："+node.getText());
				if(node.getName().equals("ID")){
					cv.put("carryid", node.getText());
					carrierIDList.add(node.getText());
				}else if(!node.getName().equals("CarriersCode")){
					cv.put("carryname", node.getText());
					carrierNameList.add(node.getText());
					db.insert("Carrieroff", null, cv);
					cv = new ContentValues();
				}
					
			}
			//同时迭代当前节点下面所有的子节点
			//使用递归
			Iterator<?> iterator = node.elementIterator();
			while(iterator.hasNext()){
				Element e = (Element) iterator.next();
				listNodes(e);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
