/*
 * Holds one scanned pair of a carrier number and a waybill number, plus a free tag string; it only
 * stores values and checks nothing.
 */
package com.lanrarel.whouse.ui.offline.model;

public class ScanDetail
{
    private String carrierNum;//承运单号
    private String sNum;//运单号
    private String tag;
    /**
     * The tag is not set here and stays null until setTag is called.
     */
    public ScanDetail(String carrierNum, String sNum)
    {
        this.carrierNum = carrierNum;
        this.sNum = sNum;
    }

    public String getCarrierNum()
    {
        return carrierNum;
    }

    public void setCarrierNum(String carrierNum)
    {
        this.carrierNum = carrierNum;
    }

    public String getsNum()
    {
        return sNum;
    }

    public void setsNum(String sNum)
    {
        this.sNum = sNum;
    }

    public String getTag()
    {
        return tag;
    }

    public void setTag(String tag)
    {
        this.tag = tag;
    }
}
