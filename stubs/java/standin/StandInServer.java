/*
 * STAND-IN for the company's server (http://api.example:8090/TuneServer/) and its update host
 * (http://update.example:8012/), which can't be had here. It is not the real server: it answers
 * every call the app makes from the data in stubs/server-data.json and from the request, and keeps
 * what is submitted so that later answers show it. Like the real server it answers in GBK
 * (application/json; charset=GBK); request bodies are read as UTF-8. stubs/hosts points both names
 * at 127.0.0.1.
 * Run on its own: see the README.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
    private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /** The server's data; submissions are recorded in it ("loaded", "saved", "collected", "messages"). */
    public final JSONObject data;
    private final File dir;
    private final List<HttpServer> servers = new ArrayList<>();

    public StandInServer(JSONObject data, File dir) {
        this.data = data;
        this.dir = dir;
    }

    /** Reads the data file; "daysAgo" of schedules and orders becomes their "date". */
    public static JSONObject loadData(File file) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        for (String list : new String[] { "schedules", "orders" }) {
            JSONArray items = data.getJSONArray(list);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                long ago = item.getLong("daysAgo") * 24L * 3600 * 1000;
                item.put("date", TIME.format(new Date(System.currentTimeMillis() - ago)));
            }
        }
        for (String list : new String[] { "loaded", "saved", "collected", "messages" }) {
            data.put(list, list.equals("loaded") ? new JSONObject() : new JSONArray());
        }
        return data;
    }

    public void start() throws IOException {
        HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 8090), 0);
        api.createContext("/TuneServer/", ex -> reply(ex, ex.getRequestURI().getPath().substring(12)));
        HttpServer update = HttpServer.create(new InetSocketAddress("127.0.0.1", 8012), 0);
        update.createContext("/GetVersion", ex -> reply(ex, "GetVersion"));
        update.createContext("/download/", this::download);
        for (HttpServer s : Arrays.asList(api, update)) {
            s.start();
            servers.add(s);
        }
    }

    public void stop() {
        for (HttpServer s : servers) {
            s.stop(0);
        }
        servers.clear();
    }

    private void reply(HttpExchange ex, String method) throws IOException {
        int status = 200;
        String body;
        try {
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                body = answer(method, new JSONObject(text.isEmpty() ? "{}" : text)).toString();
            }
        } catch (Exception e) {
            status = e instanceof UnsupportedOperationException ? 404 : 400;
            body = "{\"success\":false,\"remark\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        send(ex, status, "application/json; charset=GBK", body.getBytes("GBK"));
    }

    private void download(HttpExchange ex) throws IOException {
        File f = new File(dir, new File(ex.getRequestURI().getPath()).getName());
        if (f.isFile()) {
            send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(f.toPath()));
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    JSONObject answer(String method, JSONObject req) throws JSONException {
        switch (method) {
        case "CarriorInfo": return carriers(req);
        case "UserSeach": return login(req);
        case "GetAllCompanyBranch": return branches(req);
        case "ScheduleInfo": return schedules(req);
        case "LoadOrUnload": return loadOrUnload(req);
        case "Import_Information": return orders(req);
        case "Delivery_Scann": return delivery(req);
        case "InformationExtraction": return collect(req);
        case "SaveBarCode": return saveBarCode(req);
        case "SendDingTalk": return sendDingTalk(req);
        case "GetVersion": return version(req);
        default: throw new UnsupportedOperationException("unknown call " + method);
        }
    }

    private static JSONObject result(boolean success, String remark) throws JSONException {
        return new JSONObject().put("success", success).put("remark", remark);
    }

    private JSONObject carriers(JSONObject req) throws JSONException {
        String name = req.optString("Name");
        JSONArray found = new JSONArray();
        JSONArray all = data.getJSONArray("carriers");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("carriersName").contains(name)) {
                found.put(all.getJSONObject(i));
            }
        }
        return result(found.length() > 0, found.length() > 0 ? "" : "没有承运商信息").put("dataInfo", found);
    }

    private JSONObject login(JSONObject req) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (!u.getString("userName").equals(req.optString("userName"))) {
                continue;
            }
            if (!u.getString("passWord").equals(req.optString("passWord"))) {
                break;
            }
            JSONArray perms = new JSONArray();
            JSONArray own = u.getJSONArray("permissions");
            for (int j = 0; j < own.length(); j++) {
                JSONObject p = own.getJSONObject(j);
                perms.put(new JSONObject().put("dataPermissionType", p.getInt("type"))
                        .put("dataPermissionRelationID", p.getString("id")).put("dataPermission", p.getString("name")));
            }
            return result(true, "").put("dataInfo", new JSONObject().put("employeeName", u.getString("employeeName"))
                    .put("dataPermissionInfo", perms));
        }
        return result(false, "账号或密码错误");
    }

    private JSONObject branches(JSONObject req) throws JSONException {
        String name = req.optString("Name").toLowerCase();
        JSONArray found = new JSONArray();
        JSONArray all = data.getJSONArray("branches");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("ConsignmenterName").toLowerCase().contains(name)) {
                found.put(all.getJSONObject(i));
            }
        }
        return result(found.length() > 0, found.length() > 0 ? "" : "没有托运方信息")
                .put("dataInfo", new JSONObject().put("dataDetail", found));
    }

    private static boolean inRange(JSONObject item, JSONObject req) throws JSONException {
        String date = item.getString("date");
        return date.compareTo(req.getString("StarDate")) >= 0 && date.compareTo(req.getString("EndDate")) <= 0;
    }

    private JSONObject schedules(JSONObject req) throws JSONException {
        JSONArray codes = new JSONArray(), goods = new JSONArray();
        JSONArray all = data.getJSONArray("schedules");
        String carrier = req.optString("carriersName");
        for (int i = 0; i < all.length(); i++) {
            JSONObject s = all.getJSONObject(i);
            if (s.getInt("actionType") != req.getInt("actionType")
                    || !s.getString("vehicleCode").contains(req.getString("vehicleCode"))
                    || !s.getString("warehouse").equals(req.getString("warehouse"))
                    || !(carrier.equals("-1") || s.getString("carriersName").equals(carrier)) || !inRange(s, req)) {
                continue;
            }
            for (int j = 0; j < s.getJSONArray("codes").length(); j++) {
                codes.put(s.getJSONArray("codes").getJSONObject(j));
            }
            for (int j = 0; j < s.getJSONArray("goods").length(); j++) {
                goods.put(new JSONObject(s.getJSONArray("goods").getJSONObject(j).toString())
                        .put("VehicleCode", s.getString("vehicleCode")));
            }
        }
        if (codes.length() == 0) {
            return result(false, "没有查询到调度单");
        }
        return result(true, "").put("dataInfo", new JSONObject().put("dataCodeInfo", codes).put("dataGoodsInfo", goods));
    }

    private JSONObject findCode(String backBillCode) throws JSONException {
        JSONArray all = data.getJSONArray("schedules");
        for (int i = 0; i < all.length(); i++) {
            JSONArray codes = all.getJSONObject(i).getJSONArray("codes");
            for (int j = 0; j < codes.length(); j++) {
                if (codes.getJSONObject(j).getString("BackBillCode").equals(backBillCode)) {
                    return codes.getJSONObject(j);
                }
            }
        }
        return null;
    }

    /** Records the loaded (ActionType 1) or unloaded (0) labels of each code; all rows or none. */
    private JSONObject loadOrUnload(JSONObject req) throws JSONException {
        JSONArray rows = req.getJSONArray("BarInfo");
        String kind = req.getInt("ActionType") == 0 ? "卸货" : "装货";
        JSONObject loaded = data.getJSONObject("loaded");
        JSONObject next = new JSONObject();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String code = row.getString("BackBillCode");
            JSONObject known = findCode(code);
            if (known == null) {
                return message(false, "单号不存在：" + code);
            }
            int total = known.getInt("TotalCount");
            if (row.getInt("ScanCount") > total) {
                return message(false, code + " 扫描件数超过总件数 " + total);
            }
            TreeSet<Integer> indexes = new TreeSet<>();
            JSONArray had = loaded.optJSONArray(kind + code);
            for (int j = 0; had != null && j < had.length(); j++) {
                indexes.add(had.getInt(j));
            }
            JSONArray detail = row.getJSONArray("BarDetail");
            for (int j = 0; j < detail.length(); j++) {
                int index = detail.getJSONObject(j).getInt("Index");
                if (index < 1 || index > total) {
                    return message(false, code + " 序号超出总件数 " + total);
                }
                indexes.add(index);
            }
            next.put(kind + code, new JSONArray(indexes));
        }
        StringBuilder done = new StringBuilder(kind + "成功");
        for (java.util.Iterator<String> keys = next.keys(); keys.hasNext();) {
            String key = keys.next();
            loaded.put(key, next.getJSONArray(key));
            String code = key.substring(2);
            done.append("，").append(code).append(" 已").append(kind).append(next.getJSONArray(key).length())
                    .append("/").append(findCode(code).getInt("TotalCount"));
        }
        return message(true, done.toString());
    }

    private static JSONObject message(boolean success, String message) throws JSONException {
        return new JSONObject().put("success", success).put("message", message);
    }

    private JSONObject orders(JSONObject req) throws JSONException {
        List<String> companies = Arrays.asList(req.getString("BcompanyID").split(","));
        JSONArray found = new JSONArray();
        JSONArray all = data.getJSONArray("orders");
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.getJSONObject(i);
            if (companies.contains(String.valueOf(o.getInt("BcompanyID")))
                    && o.getString("ShipperID").equals(req.getString("ShipperID")) && inRange(o, req)) {
                found.put(o);
            }
        }
        return result(found.length() > 0, found.length() > 0 ? "" : "没有查询到预订单")
                .put("dataInfo", new JSONObject().put("dataDetail", found));
    }

    /** Adds each QuantityShipped to its order's InstallCount; refuses all if one would pass TotalCount. */
    private JSONObject delivery(JSONObject req) throws JSONException {
        JSONArray scans = req.getJSONArray("ListScan");
        JSONArray all = data.getJSONArray("orders");
        List<JSONObject> targets = new ArrayList<>();
        for (int i = 0; i < scans.length(); i++) {
            JSONObject scan = scans.getJSONObject(i);
            JSONObject order = null;
            for (int j = 0; j < all.length(); j++) {
                if (all.getJSONObject(j).getInt("BackBillOrderEarlyID") == scan.getInt("BackBillOrderEarlyID")) {
                    order = all.getJSONObject(j);
                }
            }
            if (order == null) {
                return result(false, "单号不存在：" + scan.getString("OrderCode"));
            }
            if (order.getInt("InstallCount") + scan.getInt("QuantityShipped") > order.getInt("TotalCount")) {
                return result(false, scan.getString("OrderCode") + " 装货数量超过总数");
            }
            targets.add(order);
        }
        for (int i = 0; i < targets.size(); i++) {
            JSONObject order = targets.get(i);
            order.put("InstallCount", order.getInt("InstallCount") + scans.getJSONObject(i).getInt("QuantityShipped"));
        }
        return result(true, "提交成功，共" + scans.length() + "单");
    }

    private JSONObject collect(JSONObject req) throws JSONException {
        JSONArray body = req.getJSONArray("body");
        JSONArray collected = data.getJSONArray("collected");
        for (int i = 0; i < body.length(); i++) {
            collected.put(body.getJSONObject(i));
        }
        return new JSONObject().put("success", body.length() > 0)
                .put("remarks", body.length() > 0 ? "提交成功" + body.length() + "条，累计" + collected.length() + "条" : "没有条码");
    }

    private JSONObject saveBarCode(JSONObject req) throws JSONException {
        JSONArray rows = req.getJSONArray("BarInfo");
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getInt("ScanCount") <= 0) {
                return message(false, rows.getJSONObject(i).getString("Barcode") + " 数量必须大于0");
            }
        }
        JSONArray saved = data.getJSONArray("saved");
        for (int i = 0; i < rows.length(); i++) {
            saved.put(new JSONObject(rows.getJSONObject(i).toString()).put("VehicleCode", req.getString("VehicleCode"))
                    .put("ActionType", req.getInt("ActionType")).put("Warehouse", req.getString("Warehouse")));
        }
        return message(rows.length() > 0, "保存成功" + rows.length() + "条，累计" + saved.length() + "条");
    }

    private JSONObject sendDingTalk(JSONObject req) throws JSONException {
        JSONArray messages = data.getJSONArray("messages");
        messages.put(req);
        return new JSONObject().put("message", "已通知" + req.getString("LoadCompanyName") + "：车辆"
                + req.getString("CarNumber") + "装车完成（第" + messages.length() + "条）");
    }

    private JSONObject version(JSONObject req) throws JSONException {
        JSONArray all = data.getJSONArray("versions");
        for (int i = 0; i < all.length(); i++) {
            JSONObject v = all.getJSONObject(i);
            if (v.getString("AppName").equals(req.optString("AppName"))) {
                return new JSONObject().put("Version", v.getString("Version"))
                        .put("UpdateUrl", "http://update.example:8012/download/" + v.getString("file"));
            }
        }
        return new JSONObject().put("Version", "0").put("UpdateUrl", "");
    }

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "stubs");
        StandInServer server = new StandInServer(loadData(new File(dir, "server-data.json")), dir);
        server.start();
        System.out.println("stand-in server on 127.0.0.1:8090 (api.example) and :8012 (update.example)");
    }
}
