/*
 * Process-wide static holders for the channel catalogue, the EPG lookup map and account messages.
 * The collections are final, but their contents are mutable and shared without synchronization.
 */
package com.example.jphd.coredata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ChannelData {
    //频道类别，用TreeMap按字母顺序排列
    public static final Map<String, ArrayList<Channel>> mapCategory = new TreeMap<>();
    //频道总表
    public static final List<Channel> listChannel = new ArrayList<>();
    public static final Map<String, ItemEpg> mapEpg = new HashMap<>();

    public static String loginMessage;
    public static String pushMessage = "";
    public static String expiredTime = "";
    public static String contact = "";

    public ChannelData()
    {

    }
}
