package com.tallavo.sdk.eid;

import android.graphics.Bitmap;

public class IDCardInfo {
    public String idType;               //证件类型
    public String classify;             //护照类别
    public String name;                 //姓名
    public String sex;                  //性别
    public String nation;               //民族
    public String birthDate;            //出生日期
    public String address;              //地址
    public String idnum;                //证件号码
    public String signingOrganization;  //签发机关
    public String beginTime;            //有效开始日期
    public String endTime;              //有效截止日期
    public Bitmap image;                //照片
}
