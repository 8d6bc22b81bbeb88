package com.lanrarel.whouse.util;

/**
 * @Description:放接口
 */
public class GlobalConst {
    /**
     * 基地址
     */
    public static String baseUrl="http://api.example:8090/TuneServer/";

    /**
     * 消息推送
     */
    public static String SendMessageUrl=baseUrl+"SendDingTalk";
    /**
     * 手机获取最新版本号
     */
    public static String updateUrl="GetVersion";
    /**
     * 全网点更新
     */
    public static String allCompanyBranchUrl="GetAllCompanyBranch";
    /**
     * 司机登录
     */
    public static String useUrl="UserSeach";
    /**
     * 装货卸货
     */
    public static String loadUrl="LoadOrUnload";
    /**
     * 发车上传
     */
    public static String scheduleInfoUrl="ScheduleInfo";
    /**
     * 承运商信息
     */
    public static String carryUrl="CarriorInfo";
    /**
     * 扫描获取运单信息(带重量)
     */
    public static String importInformationUrl="Import_Information";
    /**
     * 快递员扫描运单
     */
    public static String deliveryScannUrl="Delivery_Scann";
    /**
     * 扫描图片进行识别
     */
    public static String informationExtractionUrl="InformationExtraction";
    /**
     * 异常图片上传
     */
    public static String saveBarCodeUrl="SaveBarCode";

}
