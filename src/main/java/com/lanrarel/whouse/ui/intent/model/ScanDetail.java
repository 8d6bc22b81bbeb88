package com.lanrarel.whouse.ui.intent.model;

public class ScanDetail {
	
	private String tag;
	private String carrierNum;
	private String sNum;
	/**
	 * @param carrierNum
	 * @param sNum
	 */
	public ScanDetail(String carrierNum, String sNum) {
		super();
		this.carrierNum = carrierNum;
		this.sNum = sNum;
	}
	/**
	 * @return the carrierNum
	 */
	public String getCarrierNum() {
		return carrierNum;
	}
	/**
	 * @param carrierNum the carrierNum to set
	 */
	public void setCarrierNum(String carrierNum) {
		this.carrierNum = carrierNum;
	}
	/**
	 * @return the sNum
	 */
	public String getsNum() {
		return sNum;
	}
	/**
	 * @param sNum the sNum to set
	 */
	public void setsNum(String sNum) {
		this.sNum = sNum;
	}
	/**
	 * @return the tag
	 */
	public String getTag() {
		return tag;
	}
	/**
	 * @param tag the tag to set
	 */
	public void setTag(String tag) {
		this.tag = tag;
	}
	
}
