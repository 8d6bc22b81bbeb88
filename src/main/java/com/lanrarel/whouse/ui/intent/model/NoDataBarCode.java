/*
 * A mutable bean for one barcode and its piece count, weight and volume; unset fields read null, 0
 * and 0.0, and no setter checks its value.
 */
package com.lanrarel.whouse.ui.intent.model;

/**
 * 无调度单时扫描的一个条码：数量、重量、体积由用户填写
 */
public class NoDataBarCode {
	private String barCode;
	private int count;
	private double weight;
	private double volum;

	public String getBarCode() {
		return barCode;
	}

	public void setBarCode(String barCode) {
		this.barCode = barCode;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	public double getVolum() {
		return volum;
	}

	public void setVolum(double volum) {
		this.volum = volum;
	}
}
