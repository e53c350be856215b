/*
 * Plain mutable holder of one programme-guide entry, kept entirely as strings with no parsing.
 */
package com.example.jphd.coredata;

public class ItemEpg {
    public String id;                   //频道ID
    public String name;                 //频道名
    public String title;                //节目名称
    public String date;                 //日期
    public String stop;                 //结束时间
    public String start;                //开始时间

    public ItemEpg(){

    }
}
