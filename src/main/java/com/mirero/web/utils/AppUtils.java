/*
 * Static helpers that read device and package facts for requests and update checks. They give an
 * IPv4 address chosen by the active network type, the channel meta-data value, the version code
 * and name, a foreground process name, and whether mobile or Wi-Fi is connected. getIpAddress
 * sends mobile data to getLocalIp and Wi-Fi to getWifiIp, which formats the Wi-Fi int through
 * intToIp. Exceptions are caught and replaced by fallback values (empty string, -1 or null)
 * instead of being thrown.
 */
package com.mirero.web.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;

public class AppUtils {

    /**
     * 获取本机ip地址
     */
    private static String getLocalIp() {
        try {
            // Returns the first non-loopback IPv4 address in interface enumeration order and skips
            // IPv6 addresses. It returns an empty string when none is found or the enumeration
            // throws.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress inetAddress : Collections.list(networkInterface.getInetAddresses())) {
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * wifi地址装换
     */
    private static String intToIp(int i) {
        // The int holds the address bytes lowest first, so each octet is shifted down and masked;
        // 0x0100A8C0 gives 192.168.0.1. Masking the top byte also removes sign extension.
        return (i & 0xFF) + "." +
                ((i >> 8) & 0xFF) + "." +
                ((i >> 16) & 0xFF) + "." +
                (i >> 24 & 0xFF);
    }

    /**
     * 获取渠道值
     */
    public static String getChannel(Context context) {
        try {
            // GET_META_DATA is needed for metaData to be filled. A missing key returns null; only a
            // thrown exception gives an empty string.
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("CHATAIQ_CHANNEL", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 获取前台进程的进程名
     */
    private static String getCurrentProcessName(Context context) {
        Field processStateField = null;
        try {
            // processState is read by reflection. If the lookup fails, the field stays null, each
            // getInt below throws and is caught, state stays 0, and the method returns null.
            processStateField = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
        } catch (Exception e) {
            e.printStackTrace();
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = manager.getRunningAppProcesses(); //获取运行的进程
        ActivityManager.RunningAppProcessInfo appProcess = null;
        for (int i = 0; i < appProcesses.size(); i++) {
            ActivityManager.RunningAppProcessInfo info = appProcesses.get(i);
            if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                // 前台进程中 processState 为 2 的那个
                int state = 0;
                try {
                    state = processStateField.getInt(info);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Among foreground processes, the first with processState 2 wins; if none has it,
                // null is returned.
                if (state == 2) {
                    appProcess = info;
                    break;
                }
            }
        }
        if (appProcess != null) {
            return appProcess.processName;
        }
        return null;
    }

    /**
     * 获取本机IP
     */
    public static String getIpAddress(Context context) {
        if (context == null) {
            return "";
        }
        ConnectivityManager conectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileNetInfo = conectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNetInfo = conectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Mobile data is checked first, so when both are connected the interface scan is used
        // instead of the Wi-Fi info; when neither is connected the result is empty.
        if (mobileNetInfo != null && mobileNetInfo.isConnected()) {

            return getLocalIp();
        } else if (wifiNetInfo != null && wifiNetInfo.isConnected()) {
            return getWifiIp(context);
        }
        return "";
    }

    public static int getVersionCode(Context context) {
        // -1 marks a failed lookup, and the update check compares that value against the server
        // version.
        int versionCode = -1;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * 获取版本名称
     */
    public static String getVersionName(Context context) {
        // Returns null on failure, unlike the empty-string fallbacks elsewhere.
        String versionName = null;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    private static String getWifiIp(Context context) {
        if (context == null) {
            return "";
        }
        // WifiManager is taken from the application context, not from the context passed in.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiinfo = wifiManager.getConnectionInfo();
        return intToIp(wifiinfo.getIpAddress());
    }

    /**
     * 判断网络是否可用
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager conectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileNetInfo = conectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNetInfo = conectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Only mobile and Wi-Fi count, so other transports report false. A device without one of
        // the two radios has no info for it.
        return (mobileNetInfo != null && mobileNetInfo.isConnected()) || (wifiNetInfo != null && wifiNetInfo.isConnected());
    }
}
