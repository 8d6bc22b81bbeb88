package com.lanrarel.whouse.ui.intent.adidas.model;

public class BarTotal {
	private String bar;
	private String time;
	/**
	 * @param bar
	 *            , time
	 */
	public BarTotal(String bar, String time) {
		super();
		this.bar = bar;
		this.time = time;
	}

	/**
	 * @return the bar
	 */
	public String getBar() {
		return bar;
	}

	/**
	 * @param bar
	 *            the bar to set
	 */
	public void setBar(String bar) {
		this.bar = bar;
	}

	/**
	 * @return the time
	 */
	public String getTime() {
		return time;
	}

	/**
	 * @param time
	 *            the time to set
	 */
	public void setTime(String time) {
		this.time = time;
	}
}
