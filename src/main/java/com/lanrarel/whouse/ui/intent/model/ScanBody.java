package com.lanrarel.whouse.ui.intent.model;

import org.json.JSONArray;

public class ScanBody {
	/**
	 *  InCallBackBilCode	String （入库编码）
	 * MaterialCode		String（预报编码或订单编码）
	 * ScanNumber		String（暂时不用）
	 * turnWeight		String（重量）
	 * turnVolume		String（体积）
	 * TurnCtnsQty		String（箱子数量，也就是标签数量）
	 * PalletArray		String（标签编码集合，用分号作为分割符;；两边可以没有分号）
	 */
	private String backCode;
	private String scanNum;
	private String count;
	private String wei;
	private String vol;
	private int barCount;
	private JSONArray array;
	/**
	 * @param backCode , scanNum
	 *            , count, wei, vol
	 */
	public ScanBody(String backCode, String scanNum, String count, String wei,
			String vol,int barCount,JSONArray array) {
		super();
		this.backCode = backCode;
		this.scanNum = scanNum;
		this.count = count;
		this.wei = wei;
		this.vol = vol;
		this.barCount = barCount;
		this.array = array;
	}
	/**
	 * @return the backCode
	 */
	public String getBackCode() {
		return backCode;
	}
	/**
	 * @param backCode
	 *            the backCode to set
	 */
	public void setBackCode(String backCode) {
		this.backCode = backCode;
	}
	/**
	 * @return the scanNum
	 */
	public String getScanNum() {
		return scanNum;
	}
	/**
	 * @param scanNum
	 *            the scanNum to set
	 */
	public void setScanNum(String scanNum) {
		this.scanNum = scanNum;
	}
	/**
	 * @return the count
	 */
	public String getCount() {
		return count;
	}
	/**
	 * @param count
	 *            the count to set
	 */
	public void setCount(String count) {
		this.count = count;
	}
	/**
	 * @return the wei
	 */
	public String getWei() {
		return wei;
	}
	/**
	 * @param wei
	 *            the wei to set
	 */
	public void setWei(String wei) {
		this.wei = wei;
	}
	/**
	 * @return the vol
	 */
	public String getVol() {
		return vol;
	}
	/**
	 * @param vol
	 *            the vol to set
	 */
	public void setVol(String vol) {
		this.vol = vol;
	}
	/**
	 * @return the barCount
	 */
	public int getBarCount() {
		return barCount;
	}
	/**
	 * @param barCount the barCount to set
	 */
	public void setBarCount(int barCount) {
		this.barCount = barCount;
	}
	public JSONArray getArray() {
		return array;
	}
	public void setArray(JSONArray array) {
		this.array = array;
	}
}
