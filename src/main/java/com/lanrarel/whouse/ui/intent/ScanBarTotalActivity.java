/*
 * Collects barcodes delivered by a scan broadcast, stamps each new one with the current date, and
 * submits the whole batch with a customer name to a server. The receiver registered in setupView
 * appends to two parallel lists, one of codes and one of dates, then asks refreshHandler to
 * rebuild the list adapter; a repeated code is rejected with a toast, beep and vibration pattern.
 * The Submit button opens a customer-name dialog, then submit() builds a JSON body with one object
 * per scan and passes it to connAsyncTask together with handler. handler reads the last entry of
 * dataList as the reply and clears both lists when it reports success.
 */
package com.lanrarel.whouse.ui.intent;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.jartest.connAsyncTask;
import com.lanrarel.whouse.R;
import com.lanrarel.whouse.custom.MyProgressDialog;
import com.lanrarel.whouse.ui.intent.adidas.model.BarTotal;
import com.lanrarel.whouse.util.GlobalConst;
import com.lanrarel.whouse.util.IsNetUtil;
import com.lanrarel.whouse.util.BaseApp;
import com.lanrarel.whouse.util.ToastCommon;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScanBarTotalActivity extends Activity {


    /**
     * Parallel to barTimeList: entry i of each belongs to the same scan, and submit and
     * ScanTotalAdapter read both at the same i, so the two lists must grow and be replaced
     * together.
     */
    private ArrayList<String> barCodeList = new ArrayList<>();
    private ArrayList<String> barTimeList = new ArrayList<>();
    private TextView submit, title;
    private Context context;
    private Button back;
    private MediaPlayer mediaPlayer;
    private static final String SCANACTION = "com.lanrarel.broadcast";
    private boolean playBeep = true;
    private int soundid;// 定义声音变量
    private SoundPool soundpool;

    private static final float BEEP_VOLUME = 0.10f;
    private static final long VIBRATE_DURATION = 200L;
    private Vibrator vb;
    private ToastCommon toast;
    private ListView lvInfo;

    private connAsyncTask conn;
    private ArrayList<String> urlList;
    private ArrayList<String> dataList;

    private MyProgressDialog pDialog = null;

    /**
     * Prepares the beep from the raw resource only once, guarded by the null check; on IOException
     * the player is set back to null, and playBeepSoundAndVibrate then skips the sound but still
     * vibrates.
     */
    private void initBeepSound() {
        if (playBeep && mediaPlayer == null) {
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
     * When the beep has finished playing, rewind to queue up another one.
     */
    private final OnCompletionListener beepListener = new OnCompletionListener() {
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.seekTo(0);
        }
    };

    /**
     * Called only for duplicate scans: plays the prepared beep if there is one, then always
     * vibrates for VIBRATE_DURATION (200 ms) through a freshly looked-up Vibrator.
     */
    private void playBeepSoundAndVibrate() {
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }

        Vibrator vibrator = (Vibrator) this
                .getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(VIBRATE_DURATION);

    }

    private BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Newlines are stripped so that a code read with a trailing line break compares equal
            // to the same code without one in the contains check below.
            String barCode = intent.getStringExtra("scannerdata").replaceAll(
                    "\n", "");
            System.out.println("扫描到的条码是====" + barCode);
            // The duplicate test is an exact string match against every code collected since the
            // last successful submit.
            if (barCodeList.contains(barCode)) {
                toast.ToastShow(context, null, "该条码已扫描，请查看");
                long[] pattern = {200, 100, 200, 100, 200, 100}; // OFF/ON/OFF/ON
                // Started after the beep's own 200 ms vibration, so the pattern replaces it.
                playBeepSoundAndVibrate();
                // With repeat -1 the pattern plays once: wait 200 ms, buzz 100 ms, three times
                // over, about 900 ms in all.
                vb.vibrate(pattern, -1);
            } else {
                barCodeList.add(barCode);
                // Only the date is kept, with no time of day, so all scans made on the same day
                // carry the same Scanningtime value.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                // Accepted scans get the short SoundPool sound at full volume on both channels, no
                // loop, normal rate, instead of the beep.
                soundpool.play(soundid, 1f, 1f, 0, 0, 1f);
                barTimeList.add(format.format(new Date()));
                // The view is not touched here; the empty message makes refreshHandler rebuild the
                // adapter from the current lists.
                refreshHandler.sendEmptyMessage(0);
            }
        }
    };

    private Handler refreshHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A new adapter is built on every refresh, copying both lists at this moment; after a
            // successful submit the lists are empty, so the view is cleared.
            ScanTotalAdapter sta = new ScanTotalAdapter(barCodeList, barTimeList);
            lvInfo.setAdapter(sta);
        }
    };

    private void setupView() {
        context = getApplicationContext();
        title = (TextView) findViewById(R.id.topbar_title);
        title.setText("条码收集(5)");
        conn = new connAsyncTask(context);
        toast = ToastCommon.createToastConfig();
        back = (Button) findViewById(R.id.menuBtn);
        back.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                ScanBarTotalActivity.this.finish();
            }
        });

        // At most one stream plays at a time, on the notification stream.
        soundpool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 100);
        // Loads the sound from an absolute file path on the device, not from the app package; the
        // returned id is what the receiver passes to play.
        soundid = soundpool.load("/etc/Scan_new.ogg", 1); // 提示音播放设置
        initBeepSound();
        try {
            vb = (Vibrator) getApplication().getSystemService(
                    VIBRATOR_SERVICE);

        } catch (Exception e) {
            e.printStackTrace();
        }
        submit = (TextView) findViewById(R.id.submit);
        submit.setOnClickListener(new Submit());
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(SCANACTION);
        // Highest priority, so this receiver is offered ordered broadcasts of the scan action
        // ahead of lower-priority receivers.
        iFilter.setPriority(Integer.MAX_VALUE); // 设置广播接收的优先级
        // Registered here and unregistered in onDestroy, so scans keep arriving for the activity's
        // whole life, including while it is in the background.
        registerReceiver(mScanReceiver, iFilter); // 注册监听
        lvInfo = (ListView) findViewById(R.id.lvInfo);
    }

    /**
     * The window feature has to be requested before setContentView, and setupView needs the
     * inflated layout for its findViewById calls.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        BaseApp.getInstance().addActivity(this);
        this.setContentView(R.layout.scanbar_total);
        setupView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in setupView; the media player is released only if
        // initBeepSound managed to prepare it.
        unregisterReceiver(mScanReceiver);
        soundpool.release();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    class Submit implements OnClickListener {
        public void onClick(View v) {
            // An empty batch only shows a toast; the customer dialog opens only when at least one
            // code has been scanned.
            if (barCodeList.size() == 0) {
                toast.ToastShow(context, null, "请先扫描条码，再提交");
            } else {
                showClient();
            }
        }
    }


    /**
     * Asks for a customer name; a non-empty entry closes the dialog and calls submit(client),
     * while an empty one only shows a toast.
     */
    private void showClient() {
        //自定义一个布局文件
        AlertDialog.Builder builder = new AlertDialog.Builder(ScanBarTotalActivity.this);
        builder.setTitle("请输入客户名称:");
        LayoutInflater inflater = LayoutInflater.from(ScanBarTotalActivity.this);
        View myview = inflater.inflate(R.layout.client, null);
        final EditText et = (EditText) myview.findViewById(R.id.editText1);
        builder.setView(myview);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String client = et.getText().toString();
                if (client != null && !client.equals("")) {
                    dialog.dismiss();
                    submit(client);
                } else {
                    toast.ToastShow(context, null, "请输入客户名称");
                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Checks connectivity, then builds {"body":[{"BarCode","Scanningtime","Customer"}, ...]} in
     * scan order, shows a progress dialog and starts the request. For example, scans A and B with
     * customer X give two objects, both carrying Customer X.
     */
    private void submit(String client) {
        if (!IsNetUtil.isConnected()) {
            toast.ToastShow(context, null, "请检查网络连接");
            return;
        }

        String url = GlobalConst.baseUrl + GlobalConst.informationExtractionUrl;
        try {

            JSONObject jo2 = null;
            JSONArray ja = new JSONArray();
            for (int i = 0; i < barCodeList.size(); i++) {
                jo2 = new JSONObject();
                jo2.put("BarCode", barCodeList.get(i));
                jo2.put("Scanningtime", barTimeList.get(i));
                jo2.put("Customer", client);
                ja.put(jo2);
            }
            JSONObject jo1 = new JSONObject();
            jo1.put("body", ja);
            System.out.println(url + "====开始提交参数===" + jo1.toString());
            // Fresh lists are made for every request, so the data handler reads after its message
            // belongs to this submission.
            urlList = new ArrayList<>();
            urlList.add(url);
            pDialog = MyProgressDialog.createDialog(ScanBarTotalActivity.this);
            pDialog.setMessage("正在提交中....");
            pDialog.show();
            dataList = new ArrayList<>();
            // handler treats the last string in dataList as the server reply once it receives a
            // message.
            conn.loadListObj(urlList, dataList, handler, jo1);
        } catch (Exception e) {

        }

    }

    // 读取服务端返回信息
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The progress dialog opened in submit is closed first, so it goes away on every path
            // below.
            pDialog.dismiss();
            if (!IsNetUtil.isConnected()) {
                toast.ToastShow(context, null, "请检查网络连接");
                return;
            }
            if (dataList.size() == 0) {
                toast.ToastShow(context, null, "数据提交异常，请重试");
                return;
            }
            // The reply must be a JSON object with a "remarks" string and a "success" boolean;
            // invalid JSON or a missing key ends in the catch with the retry toast.
            String res = dataList.get(dataList.size() - 1);
            System.out.println("提交的返回值===" + res);


            try {
                JSONObject jsonObj = new JSONObject(res);
                String remarks = jsonObj.getString("remarks");
                // The remarks are shown before success is checked, so the server's message appears
                // whether the submit succeeded or not.
                toast.ToastShow(context, null, "" + remarks);
                if (jsonObj.getBoolean("success")) {
                    // On success both lists are replaced together, keeping them parallel, and the
                    // view is refreshed empty; on failure the scans stay for another attempt.
                    barCodeList = new ArrayList<>();
                    barTimeList = new ArrayList<>();
                    refreshHandler.sendEmptyMessage(0);
                }
            } catch (Exception e) {
                toast.ToastShow(context, null, "数据提交异常，请重试");
            }

        }
    };

    /**
     * Takes a snapshot of both lists as BarTotal pairs when constructed; later changes to the
     * lists only show up through a new adapter from refreshHandler.
     */
    class ScanTotalAdapter extends BaseAdapter {
        List<BarTotal> list = null;

        public ScanTotalAdapter(ArrayList<String> barCodeList, ArrayList<String> barTimeList) {
            list = new ArrayList<>();
            for (int i = 0; i < barCodeList.size(); i++) {
                BarTotal t = new BarTotal(barCodeList.get(i), barTimeList.get(i));
                list.add(t);
            }
        }

        public int getCount() {
            return list.size();

        }

        public Object getItem(int position) {
            return list.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh = null;
            // A row is inflated only when no recycled view is passed in; the holder in the tag
            // saves repeating findViewById on reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(ScanBarTotalActivity.this).inflate(R.layout.bartotal_item, null);
                vh = new ViewHolder();
                vh.num = (TextView) convertView.findViewById(R.id.num);
                vh.bar = (TextView) convertView.findViewById(R.id.bar);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            // Numbering is 1-based, so position 0 shows as item 1; only the code is displayed, not
            // the date.
            vh.num.setText((position + 1) + "、");
            vh.bar.setText(list.get(position).getBar() + "");
            return convertView;
        }

    }

    class ViewHolder {
        TextView num;
        TextView bar;
    }

}
