/*
 * Gets the device's position once through the AMap location SDK and reports nearby Wi-Fi access
 * points. Each result goes to the Public_Callback stored by postCall as a status code plus a
 * string. postCall must run before getLocation or wifiListJson, because both paths dereference
 * call. getLocation builds a fresh single-shot client whose result arrives later in
 * mAMapLocationListener, which packs latitude, longitude and address into a JSON string.
 * wifiListJson answers straight away instead, passing the scan list through getWifiOfJson, which
 * sorts it by signal strength and serialises at most ten entries with Gson.
 */
package com.velnovan.smartfront.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.amap.api.location.AMapLocationListener;
import com.velnovan.smartfront.utils.db.bean.DeviceInfo;
import com.velnovan.smartfront.utils.http.Public_Callback;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MapLocationUtils {

    public Public_Callback call;

    public void postCall(Public_Callback call){
        this.call=call;
    }
    /***
     * 获取位置
     *
     **/
    AMapLocationListener mAMapLocationListener =new AMapLocationListener() {
        @Override
        public void onLocationChanged(com.amap.api.location.AMapLocation amapLocation) {
            // A null location triggers no callback at all, so the caller hears nothing in that
            // case.
            if (amapLocation != null) {
                // Error code 0 is success and reports code "1" with lat, lon and place as quoted
                // JSON strings. Any other code reports "0" with a fixed failure message.
                if (amapLocation.getErrorCode() == 0) {
                    Log.e("Amap", amapLocation.getAddress());
                    String json = "{\"lat\":\""+amapLocation.getLatitude()+"\",\"lon\":\""+amapLocation.getLongitude()+"\",\"place\":\""+amapLocation.getAddress()+"\"}";
                    call.callback("1",json);
                } else {
                    //定位失败
                    Log.e("Amap", "location Error, ErrCode:"
                            + amapLocation.getErrorCode() + ", errInfo:"
                            + amapLocation.getErrorInfo());
                    call.callback("0","定位失败");
                }
            }
        }
    };
    /**
     * 获取当前位置
     * */
    public void getLocation(Context activity) {
        //初始化AMap对象
        com.amap.api.location.AMapLocationClient  mLocationClient = new com.amap.api.location.AMapLocationClient (activity);
        // A new client is created on every call and kept only in this local variable. Every client
        // reports to the same listener field, and so to the same call.
        mLocationClient.setLocationListener(mAMapLocationListener);
        //初始化定位参数
        com.amap.api.location.AMapLocationClientOption mLocationOption = new com.amap.api.location.AMapLocationClientOption();
        // 设置定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
        mLocationOption.setLocationMode(com.amap.api.location.AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // 设置是否需要显示地址信息
        mLocationOption.setNeedAddress(true);
        // 设置是否开启缓存
        mLocationOption.setLocationCacheEnable(false);
        //设置使用最新的wifi信息
        mLocationOption.setWifiActiveScan(true);
        //设置获取最新的信息
        mLocationOption.setOnceLocationLatest(true);
        // 设置为单次定位
        mLocationOption.setOnceLocation(true);
        //给定位客户端对象设置定位参数
        mLocationClient.setLocationOption(mLocationOption);
        //启动定位
        mLocationClient.startLocation();

    }
    /**
     * 获取周边wifi信号
     * */
    public void wifiListJson(Context context) {

        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = conMan.getActiveNetworkInfo();
        // Scan results are read only when the active network is Wi-Fi. With no active network, or
        // a network of another type such as mobile data, the callback still gets code "1" with an
        // empty string, which is the same output an empty scan list gives.
        if (network != null) {
            if (network.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifiM = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                List<ScanResult> list = wifiM.getScanResults();
                String wifiStr = getWifiOfJson(list);
                call.callback("1",wifiStr);
            } else {
                call.callback("1","");
            }
        } else {
            call.callback("1","");
        }
    }

    /**
     * Returns an empty string for a null or empty list. It also returns one when Gson throws,
     * since the exception is swallowed and wifiListTemp keeps its initial value.
     */
    private String getWifiOfJson(List<ScanResult> mWifiList){
        List<DeviceInfo> list =new ArrayList<>();
        String wifiListTemp="";
        if (mWifiList != null && mWifiList.size() > 0) {
            //对获得到的wifi热点进行排序,从大到小
            Collections.sort(mWifiList, new Comparator<Object>() {
                @Override
                public int compare(Object o1, Object o2) {
                    ScanResult lhs = (ScanResult) o1;
                    ScanResult rhs = (ScanResult) o2;
                    // Subtracting left from right gives descending signal level. For levels -40
                    // and -70, rhs - lhs = -70 - (-40) = -30, so the -40 entry sorts first. The
                    // sort reorders the caller's list in place.
                    return (rhs.level - lhs.level);
                }
            });
            // 想得到更多wifi就要改改这个数字了
            int bound = 9;
            for (int i = 0; i < mWifiList.size(); i++) {
                DeviceInfo deviceInfo = new DeviceInfo();
                deviceInfo.setWifiName(mWifiList.get(i).SSID);
                deviceInfo.setBssid(mWifiList.get(i).BSSID);
                deviceInfo.setRssi(mWifiList.get(i).level);
                // Sort is a 1-based rank in strength order, so the strongest access point gets 1.
                deviceInfo.setSort(i+1);
                list.add(deviceInfo);
                // The break fires only after index 9 has been added, so a bound of 9 yields up to
                // ten entries, ranked 1 to 10.
                if (i == bound) {
                    break;
                }

            }
            Gson gson = new GsonBuilder().create();
            // 转成json数据
            try {
                // TypeToken captures the generic List<DeviceInfo> type so Gson serialises the list
                // with its element type.
                Type type = new TypeToken<List<DeviceInfo>>() {}.getType();
                wifiListTemp = gson.toJson(list, type);
            } catch (Exception e) {
            }
            Log.d("owifi集合:", wifiListTemp);
        }
        return wifiListTemp;
    }
}
