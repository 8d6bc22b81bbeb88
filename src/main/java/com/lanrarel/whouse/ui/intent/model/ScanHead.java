package com.lanrarel.whouse.ui.intent.model;

import org.json.JSONArray;

/**
 * 将所有送货命令集合
 */
public class ScanHead {
	private String backBillCode;
	private String backBillCodeName;
	private String backBillCodeDetailName;
	private JSONArray array;
	/**
	 * @param backBillCode
	 * @param backBillCodeName
	 * @param backBillCodeDetailName
	 * @param array
	 */
	public ScanHead(String backBillCode, String backBillCodeName,
			String backBillCodeDetailName, JSONArray array) {
		super();
		this.backBillCode = backBillCode;
		this.backBillCodeName = backBillCodeName;
		this.backBillCodeDetailName = backBillCodeDetailName;
		this.array = array;
	}
	/**
	 * @return the backBillCode
	 */
	public String getBackBillCode() {
		return backBillCode;
	}
	/**
	 * @param backBillCode the backBillCode to set
	 */
	public void setBackBillCode(String backBillCode) {
		this.backBillCode = backBillCode;
	}
	/**
	 * @return the backBillCodeName
	 */
	public String getBackBillCodeName() {
		return backBillCodeName;
	}
	/**
	 * @param backBillCodeName the backBillCodeName to set
	 */
	public void setBackBillCodeName(String backBillCodeName) {
		this.backBillCodeName = backBillCodeName;
	}
	/**
	 * @return the backBillCodeDetailName
	 */
	public String getBackBillCodeDetailName() {
		return backBillCodeDetailName;
	}
	/**
	 * @param backBillCodeDetailName the backBillCodeDetailName to set
	 */
	public void setBackBillCodeDetailName(String backBillCodeDetailName) {
		this.backBillCodeDetailName = backBillCodeDetailName;
	}
	/**
	 * @return the array
	 */
	public JSONArray getArray() {
		return array;
	}
	/**
	 * @param array the array to set
	 */
	public void setArray(JSONArray array) {
		this.array = array;
	}
}
