/*
 * Reads the current Wi-Fi connection from WifiManager into a JSON object holding BSSID, SSID,
 * frequency, IPv4 address, link speed, MAC address, RSSI and supplicant state.
 */
package io.pristine.eyesight.api.model;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

import io.pristine.eyesight.api.logging.FileLogger;

/**
 * Wifi details information receiver
 */
public class WifiDetails {
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static JSONObject getWifiInfo(Application application) throws JSONException {
        JSONObject json = new JSONObject();
        WifiManager wifiManager = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        json.put("bssid", wifiInfo.getBSSID());
        json.put("mSSID", wifiInfo.getSSID());
        // getFrequency needs Lollipop, so older versions report 0.
        json.put("frequency", Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? wifiInfo.getFrequency(): 0);
        // getIpAddress holds the first octet in its lowest byte, so the int is written
        // little-endian into the 4 bytes getByAddress takes.
        byte[] ipAddress = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(wifiInfo.getIpAddress()).array();
        try {
            // If the address cannot be built, the warning is logged, the "ipAddress" key is left
            // out, and the remaining fields are still filled.
            json.put("ipAddress", InetAddress.getByAddress(ipAddress).getHostAddress());
        } catch (UnknownHostException e) {
            FileLogger.warning("[ NI ]", "Failed to parse ip address", e);
        }
        json.put("linkSpeed", wifiInfo.getLinkSpeed());
        json.put("macAddress", wifiInfo.getMacAddress());
        json.put("rssi", wifiInfo.getRssi());
        json.put("supplicantState", wifiInfo.getSupplicantState());
        return json;
    }
}
