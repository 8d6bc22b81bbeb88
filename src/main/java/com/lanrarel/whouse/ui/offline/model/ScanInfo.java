/*
 * Plain holder for one offline scan record. Each field is kept as a String, including the count
 * and the weight, so callers parse and format any numbers themselves; nothing is checked or
 * converted here, and the tag field is the only state meant to change after the record is built.
 */
package com.lanrarel.whouse.ui.offline.model;

public class ScanInfo
{
    private String carrynum;//承运单号
    /**
     * Stored as text, so a value such as "12" has to be parsed by whoever sums or compares counts.
     */
    private String count;//单号数量
    private String scannum;//扫描单号
    private String weicount;//货物重量
    private String carid;//车牌号
    private String carrier;//承运商
    private String warehouse;//仓库
    private String tag;//目前主要用于记录是否已经上传

    /**
     * The parameter order differs from the assignment order below: the first argument is carrynum
     * and the third is scannum, so positional calls must follow this signature, not the field
     * layout.
     */
    public ScanInfo(String carrynum, String count, String scannum, String weicount, String carid, String carrier, String warehouse, String tag)
    {
        this.scannum = scannum;
        this.count = count;
        this.carrynum = carrynum;
        this.weicount = weicount;
        this.carid = carid;
        this.carrier = carrier;
        this.warehouse = warehouse;
        this.tag=tag;
    }

    public String getTag()
    {
        return tag;
    }

    public void setTag(String tag)
    {
        this.tag = tag;
    }

    public String getScannum()
    {
        return scannum;
    }

    public void setScannum(String scannum)
    {
        this.scannum = scannum;
    }

    public String getCarrynum()
    {
        return carrynum;
    }

    public void setCarrynum(String carrynum)
    {
        this.carrynum = carrynum;
    }

    public String getCount()
    {
        return count;
    }

    public void setCount(String count)
    {
        this.count = count;
    }

    public String getWeicount()
    {
        return weicount;
    }

    public void setWeicount(String weicount)
    {
        this.weicount = weicount;
    }

    public String getCarid()
    {
        return carid;
    }

    public void setCarid(String carid)
    {
        this.carid = carid;
    }

    public String getCarrier()
    {
        return carrier;
    }

    public void setCarrier(String carrier)
    {
        this.carrier = carrier;
    }

    public String getWarehouse()
    {
        return warehouse;
    }

    public void setWarehouse(String warehouse)
    {
        this.warehouse = warehouse;
    }
}
