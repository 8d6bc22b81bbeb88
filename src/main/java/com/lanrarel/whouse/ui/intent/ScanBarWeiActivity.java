/*
 * Shows a numbered list of labels of the form barCode-count-i built from the launching intent's
 * extras. With Tag "FinishScan" it lists every index from 1 to count; with any other Tag it parses
 * BarDetail as a JSON array of objects with an Index field and lists only the indices in 1..count
 * that are absent from it. setupView reads the extras and attaches BarAdapter once, and onStart
 * rebuilds the shared list and notifies the adapter.
 */
package com.lanrarel.whouse.ui.intent;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrarel.whouse.R;
import com.lanrarel.whouse.util.BaseApp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanBarWeiActivity extends Activity {

    private Context context;
    private ListView lvInfo;
    private TextView barTv, title;
    private int count;
    private JSONArray array;
    private String barCode = "", tag = "";
    private BarAdapter bap;
    private ArrayList<String> list;
    private ArrayList<Integer> indexList;
    private ArrayList<Integer> weiList;
    private Button back;

    private void setupView() {
        context = getApplicationContext();
        // onStart calls equals on this value, so the launching intent is expected to supply Tag.
        tag = getIntent().getStringExtra("Tag");
        barTv = (TextView) findViewById(R.id.barcode);
        lvInfo = (ListView) findViewById(R.id.lvInfo);
        title = (TextView) findViewById(R.id.topbar_title);
        list = new ArrayList<>();
        barCode = getIntent().getStringExtra("BarCode");

        barTv.setText(barCode);
        // The default of -1 makes both loops in onStart run zero times, leaving the list empty.
        count = getIntent().getIntExtra("BarCount", -1);
        try {
            // If BarDetail does not parse, array stays null; in the non-FinishScan branch
            // array.length() then throws inside the try, and the list stays empty.
            array = new JSONArray(getIntent().getStringExtra("BarDetail"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        back = (Button) findViewById(R.id.menuBtn);
        back.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                ScanBarWeiActivity.this.finish();
            }
        });
        bap = new BarAdapter();
        lvInfo.setAdapter(bap);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        BaseApp.getInstance().addActivity(this);
        this.setContentView(R.layout.barl);
        setupView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs again when the screen comes back, so the list is built anew each time.
        list.clear();
        if (tag.equals("FinishScan")) {
            title.setText("已扫条码列表");
            for (int i = 1; i < count + 1; i++) {
                // For example, barCode X with count 3 gives X-3-1, X-3-2 and X-3-3.
                list.add(barCode + "-" + count + "-" + i);
            }
        } else {
            try {
                indexList = new ArrayList<>();
                weiList = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jo1 = array.getJSONObject(i);
                    int index = jo1.getInt("Index");
                    indexList.add(index);
                }
                // For example, with count 4 and Index values 1 and 3 in BarDetail, the list gets
                // X-4-2 and X-4-4 and weiList holds 2 and 4; contains boxes i, so the match is by
                // value.
                for (int i = 1; i < count + 1; i++) {
                    if (!indexList.contains(i)) {
                        weiList.add(i);
                        list.add(barCode + "-" + count + "-" + i);
                    }
                }
            } catch (Exception e) {
            }
            title.setText("未扫条码列表");
        }
        // The adapter reads list directly, so notifying it is enough to show the rebuilt entries.
        bap.notifyDataSetChanged();
    }


    class BarAdapter extends BaseAdapter {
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
            if (convertView == null) {
                convertView = LayoutInflater.from(
                        ScanBarWeiActivity.this.getApplicationContext())
                        .inflate(R.layout.bar_item, null);
                vh = new ViewHolder();
                vh.tv = (TextView) convertView.findViewById(R.id.textView1);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            // Numbering is 1-based, so position 0 shows as item 1.
            vh.tv.setText((position + 1) + "、" + list.get(position));
            return convertView;
        }

    }

    class ViewHolder {
        TextView tv;

    }
}
