/*
 * Sends HTTP requests and returns the response bodies as strings. The two synchronous helpers POST
 * a JSON body through HttpURLConnection and return the GBK-decoded reply, or null on any other
 * status or on an exception. Each load method builds a one-off AsyncTask that makes one request
 * per URL on a background thread and collects the bodies in a Hashtable keyed by URL. Back on the
 * UI thread, it appends the bodies to the caller's replies list and then sends empty message 0 to
 * the caller's handler. The Context from the constructor is used only to show a Toast when a 200
 * response has no entity.
 */
package com.example.jartest;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class connAsyncTask {
private Context context;
public connAsyncTask(Context context){
	this.context = context;
}

/**
 * Blocks the calling thread for the whole request, so on Android it must run off the main thread.
 * The JSON object's toString() is sent as the raw POST body.
 */
public String getStringObj(String url, JSONObject body){
	try {
		URL uri = new URL(url);
		HttpURLConnection conn = (HttpURLConnection)uri.openConnection();
		// Only connecting is bounded, at 5000 ms; no read timeout is set, so waiting for the reply
		// has no limit here.
		conn.setConnectTimeout(5000);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		// getBytes() with no argument uses the platform default charset, while the reply is
		// decoded as GBK in stream2String.
		byte[] data = body.toString().getBytes();
		OutputStream out = conn.getOutputStream();
		out.write(data);
		out.close();
		// getInputStream() throws for error statuses such as 404 or 500, so those reach the catch
		// and return null before the status check runs.
		InputStream resultStream = conn.getInputStream();
		int resultCode = conn.getResponseCode();
		// A 2xx status other than 200, for example 204, skips this branch and the method returns
		// null.
		if(resultCode == HttpURLConnection.HTTP_OK){
			return stream2String(resultStream);
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
	return null;	
}
/**
 * Works the same way as getStringObj, but serializes a JSONArray as the body, so the two must be
 * changed together.
 */
public String getStringJarray(String url, JSONArray body){
	try {
		URL uri = new URL(url);
		HttpURLConnection conn = (HttpURLConnection)uri.openConnection();
		conn.setConnectTimeout(5000);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		byte[] data = body.toString().getBytes();
		OutputStream out = conn.getOutputStream();
		out.write(data);
		out.close();
		InputStream resultStream = conn.getInputStream();
		int resultCode = conn.getResponseCode();
		if(resultCode == HttpURLConnection.HTTP_OK){
			return stream2String(resultStream);
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
	return null;
}
/**
 * The loaders run on a background thread, which has no Looper for a Toast: the message is shown
 * on the main thread.
 */
private void showError(){
	new Handler(Looper.getMainLooper()).post(new Runnable(){
		public void run(){
			Toast.makeText(context, "服务器连接异常，请重试", 1000).show();
		}
	});
}
/**
 * Reads the whole stream into memory in 1024-byte chunks. For example, a 2500-byte body is read as
 * 1024, 1024 and 452 bytes before read() returns -1.
 */
private static String stream2String(InputStream inStream) throws IOException{
	if(inStream == null){
		return "";
	}
	int tempSize = 0;
	byte[] readBuffer = new byte[1024];
	ByteArrayOutputStream rtnStream = new ByteArrayOutputStream();
	while ((tempSize = inStream.read(readBuffer)) != -1) {
		rtnStream.write(readBuffer, 0, tempSize);
	}
	// Decoding the collected bytes once, rather than chunk by chunk, keeps a two-byte GBK
	// character whole even when it straddles a 1024-byte buffer boundary. GBK is used whatever
	// charset the server declares.
	String rtnStr = new String(rtnStream.toByteArray(),"GBK");
	inStream.close();
	return rtnStr;
}
/**
 * GETs each URL in turn on a background thread, then appends the bodies to replies on the UI
 * thread. Results are keyed by URL in a Hashtable, so duplicate URLs collapse into one entry, and
 * the order of replies need not match the input order.
 */
public void loadList(ArrayList<String> url, final ArrayList<String> replies, final Handler handler){
	final AsyncTask<List<String>, Integer, Hashtable<String, SoftReference<String>>> task = new AsyncTask<List<String>, Integer, Hashtable<String, SoftReference<String>>>(){
		// This field lives as long as the task and outlasts each loop pass, which is why it is
		// reset to null at the top of each iteration.
		private String result1 = null;
		@Override
		protected Hashtable<String, SoftReference<String>> doInBackground(List<String>... params) {
			Hashtable<String, SoftReference<String>> tables = new Hashtable<String, SoftReference<String>>();
			for(String url:params[0]){
				result1 = null;
				try {
					// Each URL gets a new client with 8000 ms connect and read timeouts, and the
					// client is shut down once its entity has been read.
					HttpClient httpClient = new DefaultHttpClient();
					HttpGet httpGet = new HttpGet(url);
					HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 8000);
					HttpConnectionParams.setSoTimeout(httpClient.getParams(), 8000);
					HttpResponse response = httpClient.execute(httpGet);
					// A non-200 status leaves result1 null. A 404, for example, still stores an
					// entry whose reference holds null, and that entry later reaches replies as
					// null.
					if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
						if(response.getEntity() == null){
							showError();
						}else{
							 result1 = EntityUtils.toString(response.getEntity());
						}
					}
					// Shutdown comes after EntityUtils.toString has consumed the entity, because
					// reading it needs the connection still open.
					httpClient.getConnectionManager().shutdown();
					SoftReference<String> strSoft = new SoftReference<String>(result1);
					tables.put(url, strSoft);					
				} catch (Exception e) {
					// An exception skips the put. A URL that throws therefore adds nothing to
					// replies, while a non-200 status adds a null.
					e.printStackTrace();
				}
			}
			return tables;
		}
		@Override
		protected void onPostExecute(Hashtable<String, SoftReference<String>> result) {
			super.onPostExecute(result);
			Iterator<Entry<String,SoftReference<String>>> it = result.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<String, SoftReference<String>> entry = it.next();
				// get() returns null if the soft reference was cleared or held null, so replies may
				// receive null entries.
				replies.add(entry.getValue().get());
			}
			// Message 0 is sent even when every request failed, so the handler has to inspect
			// replies itself.
			handler.sendEmptyMessage(0);	
		}
		
	};
	// Each call builds a new task, because an AsyncTask instance can execute only once. The call
	// is made on the UI thread, as AsyncTask requires.
	task.execute(url);	
}

/**
 * POSTs the same JSON object to every URL. Unlike loadList, it sets no timeouts, so the client
 * defaults apply.
 */
public void loadListObj(ArrayList<String> url, final ArrayList<String> replies, final Handler handler, final JSONObject jsonObj){
	final AsyncTask<List<String>, Integer, Hashtable<String, SoftReference<String>>> task = new AsyncTask<List<String>, Integer, Hashtable<String, SoftReference<String>>>(){
		private String result1;
		private StringEntity paramsEntity;
		@Override
		protected Hashtable<String, SoftReference<String>> doInBackground(List<String>... params) {
			Hashtable<String, SoftReference<String>> tables = new Hashtable<String, SoftReference<String>>();
			for(String url:params[0]){
				// The reset keeps the previous URL's body from being stored under a URL whose
				// status was not 200.
				result1 = null;
				try {
					HttpClient httpClient = new DefaultHttpClient();
					HttpPost httpPost = new HttpPost(url);
					// StringEntity with a charset argument encodes the body as UTF-8 and labels it
					// text/plain rather than JSON.
					paramsEntity = new StringEntity(jsonObj.toString(),"UTF-8");
					httpPost.setEntity(paramsEntity);
					HttpResponse response = httpClient.execute(httpPost);
					if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
						if(response.getEntity() == null){
							showError();
					        // an empty response ends the whole batch
					        return tables;
						}else{
							 result1 = EntityUtils.toString(response.getEntity());
						}
					}
					httpClient.getConnectionManager().shutdown();
					SoftReference<String> strSoft = new SoftReference<String>(result1);
					tables.put(url, strSoft);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return tables;
		}
		@Override
		protected void onPostExecute(Hashtable<String, SoftReference<String>> result) {
			super.onPostExecute(result);
			Iterator<Entry<String,SoftReference<String>>> it = result.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<String, SoftReference<String>> entry = it.next();
				// Entries come from the Hashtable, so their order can differ from the URL order,
				// and a URL that returned a non-200 status contributes a null.
				replies.add(entry.getValue().get());
			}
			// This message is also sent after an early return on an empty entity, and the handler
			// then sees only the replies gathered before it.
			handler.sendEmptyMessage(0);	
		}
		
	};
	task.execute(url);	
}

/**
 * POSTs the same JSON array to every URL, then URL-decodes each reply as GBK before storing it.
 */
public void loadListJarray(ArrayList<String> url, final ArrayList<String> replies, final Handler handler, final JSONArray body){
	final AsyncTask<List<String>, Integer, Hashtable<String, SoftReference<String>>> task = new AsyncTask<List<String>, Integer, Hashtable<String, SoftReference<String>>>(){
		private String result1;
		private StringEntity paramsEntity;
		@Override
		protected Hashtable<String, SoftReference<String>> doInBackground(List<String>... params) {
			Hashtable<String, SoftReference<String>> tables = new Hashtable<String, SoftReference<String>>();
			for(String url:params[0]){
				result1 = null;
				try {
					HttpClient httpClient = new DefaultHttpClient();
					HttpPost httpPost = new HttpPost(url);
					paramsEntity = new StringEntity(body.toString(),"UTF-8");
					httpPost.setEntity(paramsEntity);
					HttpResponse response = httpClient.execute(httpPost);
					if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
						if(response.getEntity() == null){
							showError();
						}else{
							 result1 = EntityUtils.toString(response.getEntity());
						}
					}
					httpClient.getConnectionManager().shutdown();
					// URLDecoder turns '+' into a space and %XX escapes into bytes, so "a+b%2C"
					// becomes "a b,". On a non-200 status result1 is null, decode throws, and that
					// URL is skipped entirely rather than stored as null.
					SoftReference<String> strSoft = new SoftReference<String>(URLDecoder.decode(result1, "gbk"));
					tables.put(url, strSoft);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return tables;
		}
		@Override
		protected void onPostExecute(Hashtable<String, SoftReference<String>> result) {
			super.onPostExecute(result);
			Iterator<Entry<String,SoftReference<String>>> it = result.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<String, SoftReference<String>> entry = it.next();
				replies.add(entry.getValue().get());
			}
			handler.sendEmptyMessage(0);	
		}
		
	};
	task.execute(url);	
}

/**
 * POSTs the caller's string unchanged, encoded as UTF-8, to every URL, with client default
 * timeouts.
 */
public void loadListString(ArrayList<String> url, final ArrayList<String> replies, final Handler handler, final String body){
	final AsyncTask<List<String>, Integer, Hashtable<String, SoftReference<String>>> task = new AsyncTask<List<String>, Integer, Hashtable<String, SoftReference<String>>>(){
		private String result1;
		private StringEntity paramsEntity;
		@Override
		protected Hashtable<String, SoftReference<String>> doInBackground(List<String>... params) {
			Hashtable<String, SoftReference<String>> tables = new Hashtable<String, SoftReference<String>>();
			for(String url:params[0]){
				result1 = null;
				try {
					HttpClient httpClient = new DefaultHttpClient();
					HttpPost httpPost = new HttpPost(url);
					// Each iteration builds a new entity, so every request carries a fresh copy of
					// the body.
					paramsEntity = new StringEntity(body,"UTF-8");
					httpPost.setEntity(paramsEntity);
					HttpResponse response = httpClient.execute(httpPost);
					if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
						if(response.getEntity() == null){
							showError();
						}else{
							 result1 = EntityUtils.toString(response.getEntity());
						}
					}
					httpClient.getConnectionManager().shutdown();
					SoftReference<String> strSoft = new SoftReference<String>(result1);
					tables.put(url, strSoft);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return tables;
		}
		@Override
		protected void onPostExecute(Hashtable<String, SoftReference<String>> result) {
			super.onPostExecute(result);
			Iterator<Entry<String,SoftReference<String>>> it = result.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<String, SoftReference<String>> entry = it.next();
				replies.add(entry.getValue().get());
			}
			handler.sendEmptyMessage(0);	
		}
		
	};
	task.execute(url);	
}

/**
 * Wraps the single URL in a list so it can reuse the multi-URL task shape; replies gains at most
 * one entry.
 */
public void loadString(String url, final ArrayList<String> replies, final Handler handler){
	final AsyncTask<List<String>, Integer, Hashtable<String, SoftReference<String>>> task = new AsyncTask<List<String>, Integer, Hashtable<String, SoftReference<String>>>(){
		// This field is never reset, which is harmless only because the task is always given a
		// single URL.
		private String result1;
		@Override
		protected Hashtable<String, SoftReference<String>> doInBackground(List<String>... params) {
			Hashtable<String, SoftReference<String>> tables = new Hashtable<String, SoftReference<String>>();
			for(String url:params[0]){
				try {
					HttpClient httpClient = new DefaultHttpClient();
					HttpGet httpGet = new HttpGet(url);
					// No timeouts are set, unlike loadList, so this GET waits as long as the
					// client defaults allow.
					HttpResponse response = httpClient.execute(httpGet);
					if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
						if(response.getEntity() == null){
							showError();
						}else{
							 result1 = EntityUtils.toString(response.getEntity());
						}
					}
					httpClient.getConnectionManager().shutdown();
					SoftReference<String> strSoft = new SoftReference<String>(result1);
					tables.put(url, strSoft);					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return tables;
		}
		@Override
		protected void onPostExecute(Hashtable<String, SoftReference<String>> result) {
			super.onPostExecute(result);
			Iterator<Entry<String,SoftReference<String>>> it = result.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<String, SoftReference<String>> entry = it.next();
				// At most one entry is appended: the body, or null if the status was not 200.
				// Nothing is appended if the request threw.
				replies.add(entry.getValue().get());
			}
			handler.sendEmptyMessage(0);	
		}
		
	};
	ArrayList<String> list = new ArrayList<String>();
	list.add(url);
	// The one-element list becomes params[0] in doInBackground.
	task.execute(list);	
}
}
