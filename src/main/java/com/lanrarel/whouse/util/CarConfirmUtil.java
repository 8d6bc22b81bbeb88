package com.lanrarel.whouse.util;

import android.content.Context;

public class CarConfirmUtil
{
    String[] name = { "京", "津", "沪", "渝", "黑", "吉", "辽", "蒙", "冀", "晋", "鲁", "豫", "鄂", "皖", "苏", "浙", "赣", "湘",
            "贵", "川", "闽", "粤", "桂", "云", "港", "澳", "琼", "台", "藏", "陕", "甘", "宁", "青", "新" };
    Context context;
    public CarConfirmUtil(Context context)
    {
        this.context=context;
    }
    /**
     * carNum must not be null. Example: "京A12345" passes, "京a12345" fails the uppercase test and
     * "京O12345" fails the I/O test.
     */
    public boolean carConfirm(String carNum){
        if(carNum.length()!=7){//长度 7 位 ;
            return false;
        }
        String firstFlag=carNum.substring(0,1);
        int i = 0;
        for ( ; i < name.length; i++)
        {
            if (firstFlag.equals(name[i]))
            {
                // 比较是否是简称的字
                break;
            }
        }
        // Running off the end of the list means no abbreviation matched, so i becomes -1 and the
        // method returns false.
        if (i == name.length)
        {
            i = -1;
        }
        if(i==-1){//第一位汉字简称输入有误
            return false;
        }
        char[] chars = carNum.substring(1, 2).toCharArray();//第二位字符
//                 判断第二位是不是大写字母
        if (!Character.isUpperCase(chars[0]))
        {
            System.out.println("第二个不是大写字母");
            return false;
        }
        boolean flag1=carNum.substring(1, 2).equalsIgnoreCase("I");
        boolean flag2=carNum.substring(1, 2).equalsIgnoreCase("O");
//                 判断第二位是I 或者 O
        if (flag1||flag2)
        {
            System.out.println("第二个大写字母不能是I或者O");
            return false;
        }

        return true;

    }
}
