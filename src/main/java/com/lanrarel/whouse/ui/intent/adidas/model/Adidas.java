package com.lanrarel.whouse.ui.intent.adidas.model;

//存储信息不同供应商不同单号的扫描熟记
public class Adidas {

	//入库标签编码
	private String backBillCode;
	//订单编码
	private String orderCode;
	//可入库箱数
	private int count;
	//已入库箱数
	private int counted;
	//正在入库箱数
	private int counting;
	//错入其它已入库箱数
	private int counting0;
	//可入库总数
	private String num;
	//入库单内id
	private int backBillID;
	/**
	 * 获取入库标签
	 * @return
	 */
	public String getBackBillCode() {
		return backBillCode;
	}
	/**
	 * 设置入库标签
	 * @param backBillCode
	 */
	public void setBackBillCode(String backBillCode) {
		this.backBillCode = backBillCode;
	}
	
	public String getOrderCode() {
		return orderCode;
	}
	public void setOrderCode(String orderCode) {
		this.orderCode = orderCode;
	}
	/**
	 * 获取可入库箱数
	 * @return
	 */
	public int getCount() {
		return count;
	}
	/**
	 * 设置可入库箱数
	 * @param count
	 */
	public void setCount(int count) {
		this.count = count;
	}
	/**
	 * @return the counting
	 */
	public int getCounting() {
		return counting;
	}
	/**
	 * @param counting the counting to set
	 */
	public void setCounting(int counting) {
		this.counting = counting;
	}
	/**
	 * 获取实际可入库总数
	 * @return
	 */
	public String getNum() {
		return num;
	}
	/**
	 * 设置实际可入库总数
	 * @param num
	 */
	public void setNum(String num) {
		this.num = num;
	}
	/**
	 * @return the counted
	 */
	public int getCounted() {
		return counted;
	}
	/**
	 * @param counted the counted to set
	 */
	public void setCounted(int counted) {
		this.counted = counted;
	}
	/**
	 * @return the backBillID
	 */
	public int getBackBillID() {
		return backBillID;
	}
	/**
	 * @param backBillID the backBillID to set
	 */
	public void setBackBillID(int backBillID) {
		this.backBillID = backBillID;
	}
	public Adidas(){}
	public Adidas(String backBillCode, String orderCode, int count,
			int counted, int counting,int counting0, String num, int backBillID) {
		super();
		this.backBillCode = backBillCode;
		this.orderCode = orderCode;
		this.count = count;
		this.counting = counting;
		this.num = num;
		this.counted = counted;
		this.backBillID = backBillID;
		this.counting0 = counting0;
	}
	/**
	 * @return the counting0
	 */
	public int getCounting0() {
		return counting0;
	}
	/**
	 * @param counting0 the counting0 to set
	 */
	public void setCounting0(int counting0) {
		this.counting0 = counting0;
	}

}
