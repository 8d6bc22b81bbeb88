/*
 * Network helpers. getNetType sorts the active connection into one of the int codes defined here.
 * isConnected reports whether the active network is connected, using the context stored by
 * BaseApp. getImageStream issues an HTTP GET and hands back the response body.
 */
package com.lanrarel.whouse.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络相关帮助类
 * 
 */
public class IsNetUtil {
	private static final String TAG = "NetUtil";
	public static String APN_TYPE_3GNET = "3gnet";	//联通3g上网卡
	public static String APN_TYPE_3GWAP = "3gwap";  //联通3g wap上网卡
	public static String APN_TYPE_CMNET = "cmnet";  //移动net上网卡
	public static String APN_TYPE_CMWAP = "cmwap";  //移动wap上网卡
	public static String APN_TYPE_CTNET = "ctnet";	//电信net上网卡
	public static String APN_TYPE_CTWAP = "ctwap";	//电信wap上网卡
	public static String APN_TYPE_UNINET = "uninet";//联通net上网卡
	public static String APN_TYPE_UNIWAP = "uniwap";//联通wap上网卡
	
	public static final String PROXY_CM_WAP="10.0.0.172";	//中国移动(CMWAP)	默认代理: 10.0.0.172, 端口号: 80  
	public static final String PROXY_CT_WAP="10.0.0.200";	//中国电信(CTWAP)	默认代理: 10.0.0.200, 端口号: 80 
	/**
	 * These are the codes getNetType returns; they are not ranked by quality, for example no
	 * network is 4 and Wi-Fi is 3.
	 */
	public static int NONET_INT=4;
	public static int NET_INT=2;
	public static int CMWAP_INT=1;
	public static int CTWAP_INT=5;
	public static int WIFI_INT=3;
	
	public static final byte PROXY_TYPE_CM=0;//中国移动
	public static final byte PROXY_TYPE_CT=1;//中国电信
	
	/**
	 * 得到网络状态信息 网络类型
	 * @return
	 */
	public static int getNetType(Context context) {//移动 联通 电信
		ConnectivityManager connManager = null;
		try {
			connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		} catch (Exception e) {
		}
		if(connManager==null){
			return NONET_INT;
		}
		NetworkInfo mNetworkInfo = connManager.getActiveNetworkInfo();
		if(mNetworkInfo==null){//无网络
			return NONET_INT;
		}
		if (!mNetworkInfo.isAvailable()) {
			return NONET_INT;
		}

		int iNetWorkType = mNetworkInfo.getType(); //网络类型
		String sAPNType = mNetworkInfo.getExtraInfo();

		// The extra info is trimmed and compared ignoring case, so " CMNET " still matches and
		// gives NET_INT.
		if (sAPNType != null) {
			sAPNType = sAPNType.trim();
		}
		if (iNetWorkType == ConnectivityManager.TYPE_WIFI) {//wifi
			return WIFI_INT;
		} else if (sAPNType != null) {
			if (APN_TYPE_3GNET.equalsIgnoreCase(sAPNType)){
				return NET_INT; //"联通3g上网卡"
			} else if (APN_TYPE_UNINET.equalsIgnoreCase(sAPNType)){
				return NET_INT; //"联通net上网卡"
			} else if (APN_TYPE_CTNET.equalsIgnoreCase(sAPNType)){	
				return NET_INT; //"电信net上网卡"
			} else if(APN_TYPE_CMNET.equalsIgnoreCase(sAPNType)){
				return NET_INT;//移动net上网卡
			}
		}
		// Reached for a non-Wi-Fi network whose APN is missing or is not one of the four net APNs.
		// A set default proxy counts as wap: the telecom proxy gives CTWAP_INT and any other host
		// gives CMWAP_INT. With no proxy the result is NET_INT.
		String sProxyHost = Proxy.getDefaultHost();
		if (sProxyHost != null && !"".equals(sProxyHost)) {
			if (PROXY_CT_WAP.equals(sProxyHost)) {
				return CTWAP_INT;
			}else{
				return CMWAP_INT;
			}
		}
		return NET_INT;
	}
	/**
	 * 判断是否有网络
	 * @return
	 */
	public static boolean isConnected() {
		
		/**判断是否联网**/
		ConnectivityManager conManager = (ConnectivityManager) BaseApp.getContext()
		.getSystemService(Context.CONNECTIVITY_SERVICE);
		// BaseApp.getContext() is null before BaseApp.onCreate runs, and then the call above fails
		// with NullPointerException.
		NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
		if (networkInfo != null) {
			return networkInfo.isConnected();
		}
		return false;
	}
	
	public static InputStream getImageStream(String path) throws Exception{
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection)url.openConnection(); 
		// Only the connect timeout is set. On 200 the open stream is returned and the caller must
		// close it; otherwise the connection is dropped and null is returned. URL and I/O errors
		// propagate to the caller.
		conn.setConnectTimeout(5*1000);
		conn.setRequestMethod("GET");
		if(conn.getResponseCode()==HttpURLConnection.HTTP_OK){
			return conn.getInputStream();
		}
		conn.disconnect();
		return null;
	}
	
}
