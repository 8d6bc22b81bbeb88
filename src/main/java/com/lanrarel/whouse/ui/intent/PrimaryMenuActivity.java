/*
 * Main menu screen: a grid of five entries, each tied to an action by its drawable id. Two entries
 * open a warehouse picker and then the scan screen, one refreshes the local Carrier table from the
 * server, one loads consignor rows and then opens the Adidas scan screen, and one opens the
 * barcode totals screen. Each network load goes through connAsyncTask.loadListObj, which fills a
 * list and signals a Handler. That Handler parses the last list entry as JSON, then clears and
 * refills a SQLite table inside a transaction. setupView must run before the grid is built, and
 * the shared db field may be closed by one flow and reopened by another.
 */
package com.lanrarel.whouse.ui.intent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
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

import com.example.jartest.connAsyncTask;
import com.lanrarel.slab.util.MySharedPreference;
import com.lanrarel.whouse.R;
import com.lanrarel.whouse.custom.MyProgressDialog;
import com.lanrarel.whouse.sql.DBHelper;
import com.lanrarel.whouse.ui.intent.adidas.UiAdidasScanActivity;
import com.lanrarel.whouse.util.GlobalConst;
import com.lanrarel.whouse.util.IsNetUtil;
import com.lanrarel.whouse.util.SQLUtil;
import com.lanrarel.whouse.util.BaseApp;
import com.lanrarel.whouse.util.ToastCommon;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 主菜单
 */
public class PrimaryMenuActivity extends Activity {
    /**
     * Parallel arrays filled in setupView, so index i of each describes grid cell i. The click
     * listener switches on images[position], so a cell's action follows its drawable, not its
     * position in the grid.
     */
    private String[] texts = null;
    private int[] images = null;
    private String[] carryID = null;
    /**
     * Built fresh by showDialog and shown by the click listener straight after; it only holds the
     * most recent build.
     */
    private AlertDialog dialog1;
    /**
     * Opened in setupView and shared by both Handlers. The warehouse choice and the consignor flow
     * close db, which is why each Handler checks isOpen before writing.
     */
    private DBHelper helper;
    private TextView upData, title;
    private Button back;
    private SQLiteDatabase db;
    private SQLUtil sUtil;// SQLUtil工具类实例就是用来判断数据表是否存在的类
    private connAsyncTask conn;
    private boolean flag = true;
    private ToastCommon toast;
    private ArrayList<String> cPathList = null;
    /**
     * Runs after loadListObj has filled clientDataList; the Message itself is ignored. The
     * progress dialog is dismissed first so that every exit path below clears it.
     */
    private Handler clientHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            dialog.dismiss();
            if (!IsNetUtil.isConnected()) {
                toast.ToastShow(PrimaryMenuActivity.this, null, "请检查网络");
                return;
            }
            // --
            if (clientDataList.size() == 0) {
                toast.ToastShow(PrimaryMenuActivity.this, null, "托运方获取失败，请重试");
                return;
            }
            // Only one URL is placed in cPathList, so the last list entry is taken as the server's
            // reply.
            final String reply = clientDataList.get(clientDataList.size() - 1);
            System.out.println("获取到的托运方的数据：" + reply);
            if (reply != null && !reply.equals("")) {
                try {
                    JSONObject json = new JSONObject(reply);
                    // -
                    boolean success = json.getBoolean("success");
                    // On a false success flag the server's remark is shown and the consignor table
                    // is left as it was.
                    if (!success) {
                        String remark = json.getString("remark");
                        toast.ToastShow(PrimaryMenuActivity.this, null, remark);
                        return;
                    }
                    // -- 打开数据库
                    if (db.isOpen()) {
                        System.out.println("数据库打开");
                    } else {
                        // Needed when a warehouse choice or an earlier consignor load has closed
                        // db. A new helper supplies a writable database.
                        helper = new DBHelper(PrimaryMenuActivity.this);
                        db = helper.getWritableDatabase();
                    }
                    // -- 判断托运方表是否存在
                    System.out.println("判断托运方表是否存在");
                    // The existence check keeps the delete from running against a missing table on
                    // first use. Clearing old rows makes the table hold only this reply.
                    boolean isExist = sUtil.isExist("ConsignmenterInfo");
                    if (isExist) {
                        System.out.println("执行删除");
                        int result = db.delete("ConsignmenterInfo", null, null);
                        System.out.println("删除结果：" + result);
                    }
                    System.out.println("判断结束");
                    // -
                    final JSONObject dataJson = json.getJSONObject("dataInfo");
                    JSONArray array = dataJson.getJSONArray("dataDetail");
                    int sum = array.length();
                    System.out.println("托运方的个数：" + sum);
                    // Runs after the delete, so on first use this is what creates the table. If
                    // the table already exists it does nothing.
                    db.execSQL("create table if not exists" +
                            " ConsignmenterInfo(id integer primary key autoincrement" +
                            ",relationID integer,name varchar,consignmenterID varchar" +
                            ",consignmenterCode varchar,consignmenterName varchar" +
                            ",bcompanyID integer)");
                    // -
                    db.beginTransaction();// 开始事务
                    // All inserts share one transaction. If a row lacks a key, endTransaction
                    // rolls the inserts back. The delete above ran outside the transaction, so the
                    // table is then left empty and the catch shows the retry toast.
                    try {
                        ContentValues values = null;
                        JSONObject o = null;
                        for (int i = 0; i < sum; i++) {
                            o = array.getJSONObject(i);
                            values = new ContentValues();
                            values.put("relationID", o.getInt("RelationID"));
                            values.put("name", o.getString("NAME"));
                            values.put("consignmenterID", o.getString("ConsignmenterID"));
                            values.put("consignmenterCode", o.getString("ConsignmenterCode"));
                            values.put("consignmenterName", o.getString("ConsignmenterName"));
                            values.put("bcompanyID", o.getInt("BcompanyID"));
                            db.insert("ConsignmenterInfo", null, values);
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                    // --
                    Intent i = new Intent(PrimaryMenuActivity.this, UiAdidasScanActivity.class);
                    // The scan screen starts only after the rows are committed. db is closed
                    // afterwards, so later writes depend on the isOpen checks.
                    startActivity(i);
                    db.close();
                } catch (Exception e) {
                    toast.ToastShow(PrimaryMenuActivity.this, null, "托运方获取失败，请重试");
                }
            } else {
                toast.ToastShow(PrimaryMenuActivity.this, null, "托运方获取失败，请重试");
            }
        }
    };
    /**
     * Reply buffer for the carrier load. The carrier runnable recreates it on each run, and the
     * handler reads the same object.
     */
    private ArrayList<String> list = null;
    /**
     * Recreated by each requestClient call, so a reply from an earlier request is never read
     * again.
     */
    private ArrayList<String> clientDataList = null;
    /**
     * Progress dialog shared by both network loads. It is created before each request and
     * dismissed by whichever Handler answers.
     */
    private MyProgressDialog dialog;
    // ----- 同步时获取承运商(运输方)数据
    private ArrayList<String> pathList = null;
    private MySharedPreference msp;
    /**
     * Holds the carrier update text: read back from the Carrier table in setupView, or set when a
     * carrier reply is stored.
     */
    private String time;
    // -- 更新承运商(运输方)信息
    private Runnable carrier = new Runnable() {
        @Override
        public void run() {
            String baseUrl = GlobalConst.baseUrl + GlobalConst.carryUrl;
            list = new ArrayList<String>();
            pathList = new ArrayList<String>();
            pathList.add(baseUrl);
            JSONObject json = null;
            try {
                json = new JSONObject();
                json.put("Name", "");// 传值
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // loadListObj fills list and then signals handler, which runs on the UI thread and
            // reads the same list object.
            conn.loadListObj(pathList, list, handler, json);
        }
    };
    // -- 转给UI更新的Handler
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            dialog.dismiss();
            if (!IsNetUtil.isConnected()) {
                toast.ToastShow(PrimaryMenuActivity.this, null, "请检查网络");
                return;
            }
            // --
            if (list.size() == 0) {
                toast.ToastShow(PrimaryMenuActivity.this, null, "承运商获取失败，请返回重试");
                return;
            }
            // As with the consignor reply, the last list entry is the reply for the single URL.
            final String reply = list.get(list.size() - 1);
            System.out.println("返回的承运商数据：" + reply);
            try {
                JSONObject json = new JSONObject(reply);
                boolean success = json.getBoolean("success");
                if (success) {
                    System.out.println("开始删除数据");
                    // --
                    if (db.isOpen()) {
                        System.out.println("数据库打开");
                    } else {
                        // Reopens through the helper created in setupView. db may have been closed
                        // by a warehouse choice.
                        db = helper.getWritableDatabase();
                    }
                    // Old carrier rows are removed before the array is checked. An empty array
                    // therefore still leaves the table empty.
                    int result = db.delete("Carrier", null, null);
                    System.out.println("删除承运商数据的结果：" + result);
                    // --
                    JSONArray array = json.getJSONArray("dataInfo");
                    if (array.length() > 0) {
                        db.execSQL("create table if not exists Carrier" +
                                "(id integer primary key autoincrement" +
                                ",carriersID integer,carriersCode varchar,carriersName varchar" +
                                ",updateTime varchar)");
                        db.beginTransaction();// 开始事务
                        try {
                            // One timestamp in the pattern yyyy-MM-dd HH:mm:ss is taken before the
                            // loop. Every row gets the same updateTime, and the label shows that
                            // same value.
                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            time = df.format(new Date());// new Date()为获取当前系统时间
                            ContentValues values = null;
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject o = array.getJSONObject(i);
                                values = new ContentValues();
                                // The id goes in as text. Because the column is declared integer,
                                // SQLite's type affinity stores numeric text such as "12" as the
                                // integer 12.
                                values.put("carriersID", String.valueOf(o.getInt("id")));
                                values.put("carriersCode", o.getString("carriersCode"));
                                values.put("carriersName", o.getString("carriersName"));
                                values.put("updateTime", time);
                                db.insert("Carrier", null, values);
                            }
                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                        // Updated only after the transaction commits, so the label never shows a
                        // time for rows that were rolled back.
                        upData.setText("承运商信息更新于" + time);
                    } else {
                        // Reached when the server returns success with no carriers. The rows have
                        // already been cleared at this point, and the label keeps its old text.
                        toast.ToastShow(PrimaryMenuActivity.this, null, "承运商获取失败，请返回重试");
                    }
                } else {
                    toast.ToastShow(PrimaryMenuActivity.this, null, "承运商获取失败，请返回重试");
                }
            } catch (Exception e) {
                toast.ToastShow(PrimaryMenuActivity.this, null, "承运商获取失败，请返回重试");
            }
        }
    };

    /**
     * setupView has to run before the adapter is built, because it fills images and texts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.primary_menu);
        // --
        BaseApp.getInstance().addActivity(this);
        // --
        setupView();
        GridView gridview = (GridView) findViewById(R.id.driver_gridview);
        ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
        // One map per cell. The itemImage and itemText keys are bound to the itemImage and
        // itemText views of night_item by the adapter below.
        for (int i = 0; i < images.length; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("itemImage", images[i]);
            map.put("itemText", texts[i]);
            lstImageItem.add(map);
        }
        SimpleAdapter saImageItems = new SimpleAdapter(this, lstImageItem,
                R.layout.night_item, new String[]{"itemImage", "itemText"}, new int[]{
                R.id.itemImage, R.id.itemText});
        gridview.setAdapter(saImageItems);
        gridview.setOnItemClickListener(new ItemClickListener());
    }

    // ------
    private void setupView() {
        // Opens the database shared by the Handlers and the warehouse picker. It is also read
        // below for the last carrier update time.
        helper = new DBHelper(this);
        db = helper.getWritableDatabase();
        sUtil = new SQLUtil(this);// 数据表查想是否存在使用的工具类
        // --
        conn = new connAsyncTask(this);
        toast = ToastCommon.createToastConfig();
        // 分别初始化本地存储对象
        msp = new MySharedPreference(this);
        // Warehouse IDs and names are loaded from shared preferences: set 1 feeds the inbound
        // picker and set 2 the outbound one. Each ID array must match its name array index by
        // index, because a pick saves ids[which] alongside items[which].
        wareID1 = msp.get("wareID1");
        wareID2 = msp.get("wareID2");
        wareName1 = msp.get("wareName1");
        wareName2 = msp.get("wareName2");
        System.out.println(
                "接收到的仓库的个数：" + wareName1.length + "_____" + wareName2.length);
        String model = Build.MODEL;
        System.out.println("Model======" + model);
        // --
        texts = new String[]{ "入库扫描(1)", "出库扫描(2)","承运商更新(3)",
                "提货扫描(4)", "条码收集(5)" };

        images = new int[]{ R.drawable.dayin, R.drawable.shanghui2,
                R.drawable.jianli_set,  R.drawable.jiaqian3aa,
                R.drawable.adi};
        // --

        title = (TextView) findViewById(R.id.topbar_title);
        title.setText("菜单选项");
        upData = (TextView) findViewById(R.id.updata);
        // -->
        back = (Button) findViewById(R.id.menuBtn);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // ---->
        try {
            // Walks every Carrier row and keeps the updateTime of the last one read. The handler
            // writes the same time to every row of a refresh, so any row gives it. Any exception,
            // such as a missing table, is swallowed and leaves the label untouched.
            Cursor cursor = db.rawQuery("select * from Carrier", null);
            if (cursor != null) {
                db.beginTransaction();// 开始事务
                while (cursor.moveToNext()) {
                    time = cursor.getString(cursor.getColumnIndex("updateTime"));
                }
                cursor.close();
                db.setTransactionSuccessful();
                db.endTransaction();
            }
            // When the table has no rows, time stays null and the label is cleared.
            if (time != null && !time.equals("")) {
                upData.setText("承运商信息更新于" + time);
            } else {
                upData.setText("");
            }
        }catch(Exception e){
        }

    }

    class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent,// The AdapterView where the
                                // click happened
                                View view,// The view within the AdapterView that was
                                // clicked
                                int position,// The position of the view in the adapter
                                long id// The row id of the item that was clicked
        ) {
            Intent i;
            // The switch keys on the drawable of the clicked cell. Reordering images changes which
            // position triggers which flow, but not which flow a drawable triggers.
            switch (images[position]) {
                case R.drawable.dayin:
                    // Builds the picker from warehouse set 1 with tag A (inbound). dialog1 is only
                    // assigned inside showDialog, so it must be built before show.
                    showDialog(wareName1, "A", wareID1);

                    dialog1.show();

                    break;
                case R.drawable.jianli_set:

                    // The connection is checked before the progress dialog appears, so no dialog
                    // is left open without a pending reply.
                    if (!IsNetUtil.isConnected()) {
                        toast.ToastShow(PrimaryMenuActivity.this, null, "请检查网络连接");
                        return;
                    }
                    // --
                    dialog = MyProgressDialog.createDialog(PrimaryMenuActivity.this);
                    dialog.setMessage("正在更新承运商信息...");
                    dialog.show();
                    // The background thread only sends the request. The UI work happens later in
                    // handler.
                    new Thread(carrier).start();
                    break;
                case R.drawable.adi:
                    i = new Intent(PrimaryMenuActivity.this, ScanBarTotalActivity.class);
                    startActivity(i);
                    break;
                case R.drawable.shanghui2:
                    // Same picker as the inbound case, but with warehouse set 2 and tag B
                    // (outbound).
                    showDialog(wareName2, "B", wareID2);
                    dialog1.show();
                    break;
                case R.drawable.jiaqian3aa:
                    requestClient();
                    break;

            }
        }
    }

    /**
     * Starts the consignor load. It checks the connection, shows progress, then posts a request
     * with Name set to Adi. The reply is handled in clientHandler, which stores the rows and opens
     * the Adidas scan screen.
     */
    private void requestClient() {
        if (!IsNetUtil.isConnected()) {
            toast.ToastShow(this, null, "请检查网络");
            return;
        }
        // --
        dialog = MyProgressDialog.createDialog(this);
        dialog.setMessage("正在获取托运方信息...");
        dialog.show();

        try {
            String clientUrl = GlobalConst.baseUrl;
            // 然后，添加方法名称后缀
            clientUrl = clientUrl + GlobalConst.allCompanyBranchUrl;
            System.out.println("获取托运方的地址：" + clientUrl);
            cPathList = new ArrayList<String>();
            cPathList.add(clientUrl);
            // A fresh list means clientHandler never sees an earlier request's reply as the last
            // entry.
            clientDataList = new ArrayList<String>();
            // --
            JSONObject json = new JSONObject();
            json.put("Name", "Adi");
            conn.loadListObj(cPathList, clientDataList, clientHandler, json);
        } catch (Exception e) {
        }

    }

    // 定义一个数组用来盛放String值
    private String[] carryName;
    private ArrayList<String> carrierNameList;
    private ArrayList<String> carrierIDList;
    private String[] wareID1, wareID2, wareName1, wareName2; // 此处用来接收仓库数组

    // AlertDialog是一个对话框
    private void showDialog(final String[] items, final String tag, final String[] ids) {
        // Only dialog1 keeps the built result.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The title shows how many warehouses are offered; for example, three names give a count
        // of 3.
        builder.setTitle("请选择仓库：    " + items.length + "个");

        // 单选框

        // 传入三个参数，第一个参数是 内容数组
        // 第二个参数重要，-1表示不设置默认 选中，0表示默认第一个选中
        // 而且当点击选中行时，返回的编号，就哪一行被选中了，这就是返回的参数。
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The chosen ID and name are saved before the scan screen starts, so that screen
                // can read WareID and WareName. ids[which] must line up with items[which].
                msp.save("WareID", ids[which]);
                msp.save("WareName", items[which]);
                // The full name and ID lists are stored next to the chosen pair.
                msp.set("Items", items);
                msp.set("Items1", ids);
                Intent i;
                // The tag only picks the TITLE and TAG extras; both branches start the same scan
                // screen.
                if (tag.equals("A")) {
                    i = new Intent(PrimaryMenuActivity.this, UiIntentScanActivity.class);
                    i.putExtra("TITLE", "入库扫描(1)");
                    i.putExtra("TAG", "A");
                    startActivity(i);
                    // The database is closed once the scan screen starts. The carrier and
                    // consignor Handlers reopen it when they next write.
                    db.close();
                } else {
                    i = new Intent(PrimaryMenuActivity.this, UiIntentScanActivity.class);
                    i.putExtra("TITLE", "出库扫描(2)");
                    i.putExtra("TAG", "B");
                    startActivity(i);
                    db.close();
                }
                // Dismissing after the activity starts means the picker is gone when the user
                // returns to the menu.
                dialog.dismiss();
            }
        });

        // 取消按钮，点击此按钮，对话框消失。
        builder.setPositiveButton(R.string.neg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Only assigns dialog1. The caller shows it, and each call replaces the previous dialog.
        dialog1 = builder.create();
    }
}
