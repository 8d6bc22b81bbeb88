/*
 * Handles the login screen: it restores the saved account and password, checks the server version,
 * prepares memory-card folders and downloads carrier data into SQLite on first run. On login, one
 * fixed offline account reads warehouses from an XML file on the memory card and lets the user
 * pick one before opening the offline menu. Any other account is posted as JSON to the server, and
 * the returned warehouse permissions are saved to preferences before the online menu opens. Each
 * network request fills a shared list field that its Handler reads once the request completes, so
 * each list must be assigned before its request starts.
 */
package com.lanrarel.whouse.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.jartest.connAsyncTask;
import com.lanrarel.slab.util.MySharedPreference;
import com.lanrarel.whouse.R;
import com.lanrarel.whouse.custom.MyProgressDialog;
import com.lanrarel.whouse.sql.DBHelper;
import com.lanrarel.whouse.ui.intent.PrimaryMenuActivity;
import com.lanrarel.whouse.ui.offline.OffPrimaryMenuActivity;
import com.lanrarel.whouse.upgrade.UpdateManager;
import com.lanrarel.whouse.util.GlobalConst;
import com.lanrarel.whouse.util.IsNetUtil;
import com.lanrarel.whouse.util.SQLUtil;
import com.lanrarel.whouse.util.BaseApp;
import com.lanrarel.whouse.util.ToastCommon;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Login screen for both the offline and online modes; it also listens for clicks on its exit and
 * login buttons.
 */
public class UiLoginActivity extends Activity implements View.OnClickListener
{
	
	// 用户登录
	private EditText nameEt, pwdEt;
	private Button exit, login;
	private Context context;
	private ToastCommon toast;
	private connAsyncTask conn;
	/**
	 * Response lists are fields because each one is filled by a connAsyncTask request and read
	 * later by the matching Handler; each Handler reads only the last entry.
	 */
	private ArrayList<String> list, list1, wareIDList, wareNameList, wareIDList1, wareNameList1, wareIDList2,
			wareNameList2, versionList,urlListV;
	/**
	 * Online warehouse permissions are split by type: 1 holds entries whose dataPermissionType is
	 * 0, and 2 holds all other entries.
	 */
	private String[] wareID1, wareID2, wareName1, wareName2;
	private DBHelper helper;
	private SQLiteDatabase db;
	private SQLUtil su;
	/**
	 * Warehouse names for the offline choice dialog; an index here matches the same index in
	 * wareIDList.
	 */
	private CharSequence[] cs;
	private String nameStr, pwdStr;
	private AlertDialog dialog;
	private MyProgressDialog dialogM;
	/**
	 * Set in onCreate when the CacheTable folder exists or could be created; offline login is
	 * refused while it is false.
	 */
	private boolean sdCardExist = false;
	private MySharedPreference msp;// 获取存储对象
	private TextView version;
	 /**
	  * Stays 0 until a version reply parses; checkUpdate also runs with the last value when
	  * parsing fails.
	  */
	 private int serviceCode;
	
	/**
	 * 初始化界面
	 */
	private void setupView()
	{
		// The application context is used for toasts, preferences, the request helper and the
		// database, so none of them holds this activity.
		this.context = getApplicationContext();
		this.toast = ToastCommon.createToastConfig();
		this.msp = new MySharedPreference(context);// 获取存储对象
		this.conn = new connAsyncTask(context);
		su = new SQLUtil(context);
		helper = new DBHelper(context);
		// One writable handle is kept for the activity's lifetime; the carrier handler writes
		// through it.
		db = helper.getWritableDatabase();
		
		// Both fields are refilled from the values the last successful login saved.
		nameEt = (EditText) findViewById(R.id.userName);
		// 填入保存的账号
		nameEt.setText(msp.find("Account"));
		pwdEt = (EditText) findViewById(R.id.userPwd);
		pwdEt.setText(msp.find("Pwd"));
		exit = (Button) findViewById(R.id.button1);
		exit.setOnClickListener(this);
		login = (Button) findViewById(R.id.button2);
		login.setOnClickListener(this);
		// 密码框为文本密码类型
		pwdEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		version = (TextView) findViewById(R.id.vision);
		try
		{
			// If the package lookup fails, the exception is only printed and the version label
			// keeps its layout text.
			version.setText("当前版本："+context.getPackageManager().getPackageInfo("com.lanrarel.whouse", 0).versionName);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		try
		{
			// The existence check only logs a message; the version check runs either way.
			File file1 = new File("storage/sdcard1/bubu100/CacheTable");
			if (file1.exists())
			{
				System.out.println("CacheTable已经存在");
			}
			getServiceCode();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Only the network check decides whether the request starts; offline, a toast replaces the
	 * update check.
	 */
	public void getServiceCode()
	{
		if (IsNetUtil.isConnected())
		{
			try
			{
				JSONObject json = new JSONObject();
			
				json.put("AppType", "2");
				json.put("AppName", "com.lanrarel.whouse");
				// Both lists are rebuilt on each call, so replies from an earlier call are not
				// read again.
				urlListV = new ArrayList<String>();
				urlListV.add("http://update.example:8012/GetVersion");
				versionList = new ArrayList<String>();				
				System.out.println("==查看是否升级==");
				// versionHandler reads versionList after this request, so the reply is expected to
				// have been appended there.
				conn.loadListObj(urlListV, versionList, versionHandler, json);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			toast.ToastShow(context, null, "请检查网络连接");
		}
	}
	/**
	 * Parses the newest version reply and stores its update address under "url" in preferences
	 * before starting UpdateManager.
	 */
	private Handler versionHandler = new Handler()
	{
		
		@SuppressWarnings("static-access")
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			if (IsNetUtil.isConnected())
			{
				if (versionList.size() == 0)
				{
					toast.ToastShow(context, null, "服务器异常，请稍后重试");
					return;
				}
				// Only the newest entry is used, e.g. with two entries only index 1 is parsed.
				String resu = versionList.get(versionList.size() - 1);
				System.out.println("返回值：resu============" + resu);
				try
				{
					// 1.先将返回的数据转换成json对象
					JSONObject jo = new JSONObject(resu);
					// 得到服务器返回的版本号
					String code = jo.getString("Version");
					String url = jo.getString("UpdateUrl");
					// A non-numeric Version throws here; the catch swallows it, so "url" is not
					// saved and serviceCode keeps its old value.
					serviceCode = Integer.parseInt(code);
					msp.save("url", url);
					
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				// Runs even when parsing failed, so UpdateManager can get serviceCode 0 on the
				// first call.
				UpdateManager updateManager = new UpdateManager(UiLoginActivity.this, serviceCode);
				updateManager.checkUpdate(serviceCode);
			}
			else
			{
				toast.ToastShow(context, null, "请检查网络连接");
			}
		}
	};
	
	/**
	 * Order matters: the content view must be set before setupView looks up views, and the folders
	 * must be checked before the carrier download.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		// Registers the activity with BaseApp so the exit button can close it together with the
		// others.
		BaseApp.getInstance().addActivity(this);
		setupView();
		try
		{
			// 在SD卡根目录 不存在的话就创建

			File file = new File("storage/sdcard1/bubu100/CacheTable");
			if (file.exists())
			{
				System.out.println("CacheTable已经存在");
			}
			else
			{
				System.out.println("CacheTable不存在");
				// mkdirs can fail, so the check below tests again and decides whether a memory
				// card is usable.
				file.mkdirs();
			}
			if (file.exists())
			{
				sdCardExist = true;// 可以判断 是否存在内存卡
				// 判断是否存在 入库信息文件夹
				File file1 = new File("storage/sdcard1" + File.separator + "入库信息");
				if (file1.exists())
				{
					System.out.println("入库信息已经存在");
				}
				else
				{
					System.out.println("入库信息不存在");
					file1.mkdirs();
				}
				// 判断是否存在出库信息文件夹
				File file2 = new File("storage/sdcard1" + File.separator + "出库信息");
				if (file2.exists())
				{
					System.out.println("出库信息已经存在");
				}
				else
				{
					System.out.println("出库信息不存在");
					file2.mkdirs();
				}
			}
			else
			{
				System.out.println("CacheTable不存在111");
				// 不存在卡 (在次判断 没插卡情况也是这样)
				sdCardExist = false;
			}
			if (IsNetUtil.isConnected())
			{
				// The carrier download runs only when no Carrier table exists, so it runs only on
				// a first install or after that table is lost.
				if (!su.isExist("Carrier"))
				{
					if (IsNetUtil.isConnected())
					{
						dialogM = MyProgressDialog.createDialog(UiLoginActivity.this);
						dialogM.setMessage("第一次安装，正在下载承运商信息...");
						dialogM.show();
						// The request starts on a new thread; its reply comes back through
						// handler, which closes the progress dialog.
						new Thread(carrier).start();
					}
					else
					{
						toast.ToastShow(context, null, "请检查网络");
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the carrier request with a one-URL list and a JSON body containing a Name field, and
	 * sends the reply to handler.
	 */
	private Runnable carrier = new Runnable()
	{
		public void run()
		{
			String url = GlobalConst.baseUrl + GlobalConst.carryUrl;
			list = new ArrayList<String>();
			pathList = new ArrayList<String>();
			pathList.add(url);
			JSONObject json = null;
			try
			{
				json = new JSONObject();
				json.put("Name", "");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			conn.loadListObj(pathList, list, handler, json);
		}
	};
	
	/**
	 * Shared between the carrier runnable and nothing else; the login request uses its own local
	 * list.
	 */
	private ArrayList<String> pathList;
	
	/**
	 * Stores the carrier list in SQLite. Any failure or an empty dataInfo array ends with the same
	 * retry toast.
	 */
	private Handler handler = new Handler()
	{
		
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// Dismissed first so the dialog closes on every outcome, including the early returns
			// below.
			dialogM.dismiss();
			if (IsNetUtil.isConnected())
			{
				if (list.size() == 0)
				{
					toast.ToastShow(context, null, "承运商获取失败，请返回重试");
					return;
				}
				String resu = list.get(list.size() - 1);
				System.out.println("返回的承运商数据：" + resu);
				try
				{
					JSONObject json = new JSONObject(resu);
					boolean success = json.getBoolean("success");
					if (success)
					{
						JSONArray array = json.getJSONArray("dataInfo");
						if (array.length() > 0)
						{
							// The table is created only when data arrived, so an empty reply
							// leaves it absent and the next start tries again.
							db
								.execSQL("create table if not exists Carrier(id integer primary key autoincrement,carriersID integer,carriersCode varchar,carriersName varchar,updateTime varchar)");
							// 使用事务存储
							db.beginTransaction();
							// All rows commit together; if any row throws before
							// setTransactionSuccessful, endTransaction rolls back every insert.
							try
							{
								// One timestamp is shared by every row in this batch.
								String updateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
								for (int i = 0; i < array.length(); i++)
								{
									JSONObject jsonObject = array.getJSONObject(i);
									ContentValues values = new ContentValues();
									values.put("carriersID", String.valueOf(jsonObject.getInt("id")));
									values.put("carriersCode", jsonObject.getString("carriersCode"));
									values.put("carriersName", jsonObject.getString("carriersName"));
									values.put("updateTime", updateTime);
									db.insert("Carrier", null, values);
								}
								db.setTransactionSuccessful();
							}
							finally
							{
								db.endTransaction();
							}
						}
						else
						{
							toast.ToastShow(context, null, "承运商获取失败，请返回重试");
						}
					}
					else
					{
						toast.ToastShow(context, null, "承运商获取失败，请返回重试");
					}
				}
				catch (Exception e)
				{
					toast.ToastShow(context, null, "承运商获取失败，请返回重试");
				}
			}
			else
			{
				toast.ToastShow(context, null, "请检查网络");
			}
			
		}
	};
	
	/**
	 * Both buttons are handled here; the exit button closes every activity registered with
	 * BaseApp.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.button1:
			BaseApp.getInstance().exit();
			break;
		
		case R.id.button2:
			
			nameStr = nameEt.getText().toString();
			if (nameStr == null || nameStr.equals(""))
			{
				toast.ToastShow(context, null, "请输入账号");
				return;
			}
			pwdStr = pwdEt.getText().toString();
			if (pwdStr == null || pwdStr.equals(""))
			{
				toast.ToastShow(context, null, "请输入密码");
				return;
			}
			try
			{
				// 离线账号：从内存卡读取仓库数据
				if (nameStr.equals("110000") && pwdStr.equals("123"))
				{
					// The offline account needs the memory card because its warehouse list exists
					// only there as WareHouse.xml.
					if (sdCardExist)
					{
						// 条件:存在内存卡
						File file = new File("storage/sdcard1" + File.separator + "bubu100" + File.separator
								+ "CacheTable" + File.separator + "WareHouse.xml");
						if (file.exists())
						{
							DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
							DocumentBuilder builder = dbf.newDocumentBuilder();
							Document dsc = builder.parse(file);
							NodeList nl = dsc.getElementsByTagName("WareHouse");
							wareIDList = new ArrayList<String>();
							wareNameList = new ArrayList<String>();
							for (int i = 0; i < nl.getLength(); i++)
							{
								// IDs and names are paired by position: with three WareHouse
								// elements, the i-th RelationID and i-th Name are read for i from
								// 0 to 2.
								wareIDList.add(dsc.getElementsByTagName("RelationID").item(i).getFirstChild()
									.getNodeValue());
								wareNameList.add(dsc.getElementsByTagName("Name").item(i).getFirstChild().getNodeValue());
							}
							cs = wareNameList.toArray(new CharSequence[wareNameList.size()]);
							// The dialog is built in wareHandler; the break below skips the online
							// login.
							wareHandler.sendEmptyMessage(0);
							break;
						}
						else
						{
							Toast.makeText(this, "请先导入仓库数据", 3000).show();
							return;
						}
					}
					else
					{
						// 条件:没有内存卡
						Toast.makeText(this, "请先安装内存卡", 3000).show();
						return;
					}
					
				}
				else if (nameStr.equals("110000") && !pwdStr.equals("123"))
				{
					// The offline account name with any other password stops here, before any
					// network request.
					toast.ToastShow(context, null, "请输入正确密码");
					return;
				}
				if (IsNetUtil.isConnected())
				{
					dialogM = MyProgressDialog.createDialog(UiLoginActivity.this);
					dialogM.setMessage("正在登陆中...");
					dialogM.show();
					JSONObject json = new JSONObject();
					json.put("userName", nameStr);
					json.put("passWord", pwdStr);
					String url = GlobalConst.baseUrl + GlobalConst.useUrl;
					// This local list hides the pathList field, so a carrier request still running
					// keeps its own URL list.
					ArrayList<String> pathList = new ArrayList<String>();
					pathList.add(url);
					list1 = new ArrayList<String>();
					// list1 is replaced before sending, so handlerLogin reads only this attempt's
					// replies.
					conn.loadListObj(pathList, list1, handlerLogin, json);
				}
				else
				{
					toast.ToastShow(context, null, "请检查网络");
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			break;
		
		default:
			break;
		}
	}
	/**
	 * Shows the single-choice warehouse list; picking one saves the warehouse and the credentials,
	 * then opens the offline menu.
	 */
	private Handler wareHandler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			super.handleMessage(msg);
			AlertDialog.Builder builder = new AlertDialog.Builder(UiLoginActivity.this);
			builder.setTitle("请选择仓库:");
			builder.setSingleChoiceItems(cs, -1, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					// which is the clicked row, e.g. row 1 saves cs[1] as the name and
					// wareIDList.get(1) as the ID.
					msp.save("WareName", String.valueOf(cs[which]));
					msp.save("WareID", wareIDList.get(which));
					msp.save("Account", nameEt.getText().toString());
					msp.save("Pwd", pwdEt.getText().toString());
					Intent in = new Intent(UiLoginActivity.this, OffPrimaryMenuActivity.class);
					startActivity(in);
					
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			dialog = builder.create();
			dialog.show();
		}
	};
	
	/**
	 * Checks the login reply, saves the user and warehouse permissions, then opens the online
	 * menu; a failed login shows the server's remark.
	 */
	private Handler handlerLogin = new Handler()
	{
		
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			dialogM.dismiss();
			if (IsNetUtil.isConnected())
			{
				if (list1.size() == 0)
				{
					toast.ToastShow(context, null, "登陆失败");
					return;
				}
				String resu = list1.get(list1.size() - 1);
				System.out.println("登陆的返回值：" + resu);
				try
				{
					JSONObject json = new JSONObject(resu);
					boolean success = json.getBoolean("success");
					if (success)
					{
						JSONObject jsonO = json.getJSONObject("dataInfo");
						JSONArray array = jsonO.getJSONArray("dataPermissionInfo");
						int length = array.length();
						if (length > 0)
						{
							wareIDList1 = new ArrayList<String>();
							wareNameList1 = new ArrayList<String>();
							wareIDList2 = new ArrayList<String>();
							wareNameList2 = new ArrayList<String>();
							for (int i = 0; i < length; i++)
							{
								JSONObject jsonObject = array.getJSONObject(i);
								// Type 0 goes to the first pair of lists and every other type to
								// the second pair.
								if (jsonObject.getInt("dataPermissionType") == 0)
								{
									wareIDList1.add(jsonObject.getString("dataPermissionRelationID"));
									wareNameList1.add(jsonObject.getString("dataPermission"));
								}
								else
								{
									wareIDList2.add(jsonObject.getString("dataPermissionRelationID"));
									wareNameList2.add(jsonObject.getString("dataPermission"));
								}
							}
							// Arrays are rebuilt only when permissions exist; an empty array
							// leaves the four arrays as earlier logins set them.
							wareID1 = wareIDList1.toArray(new String[wareIDList1.size()]);
							wareID2 = wareIDList2.toArray(new String[wareIDList2.size()]);
							wareName1 = wareNameList1.toArray(new String[wareNameList1.size()]);
							wareName2 = wareNameList2.toArray(new String[wareNameList2.size()]);
						}
						// Credentials are saved only after the server reports success, so a failed
						// attempt keeps the earlier saved values.
						msp.save("UserName", jsonO.getString("employeeName"));
						msp.save("Account", nameEt.getText().toString());
						msp.save("Pwd", pwdEt.getText().toString());
						msp.set("wareID1", wareID1);
						msp.set("wareID2", wareID2);
						msp.set("wareName1", wareName1);
						msp.set("wareName2", wareName2);
						Intent in = new Intent(UiLoginActivity.this, PrimaryMenuActivity.class);
						startActivity(in);
					}
					else
					{
						String remark = json.getString("remark");
						toast.ToastShow(context, null, remark);
					}
				}
				catch (Exception e)
				{
					// A missing key or malformed JSON lands here, and the user sees a generic
					// server error.
					toast.ToastShow(context, null, "服务器异常，请稍后重试");
				}
			}
			else
			{
				toast.ToastShow(context, null, "请检查网络");
			}
			
		}
	};
	
}
