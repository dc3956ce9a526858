/*
 * Returns the most recent cached location from Android's LocationManager. It tries GPS first and
 * then the network provider, each only when the matching fine or coarse permission is granted. It
 * never requests a fresh fix, and it returns null when neither provider has a location or an
 * exception occurs.
 */
package com.talderex.amonsul.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * 获取当前位置信息
 */
public class LocationHelper {

    private Context context;
    private LocationManager manager;

    /**
     * constructor
     * @param context 上下文
     */
    public LocationHelper(Context context) {
        this.context = context;

    }

    /**
     * 
     * @return 返回可用的位置信息
     */
    public Location getLocation() {

        try {
            // The manager is looked up again on every call, so the field only holds the last one
            // fetched.
            this.manager = (LocationManager)(this.context.getSystemService(Context.LOCATION_SERVICE));
            Location loc = null;
            if(null != manager){
                if(ToolUtils.hasPermission(this.context, android.Manifest.permission.ACCESS_FINE_LOCATION)){
                    loc =  manager.getLastKnownLocation(LocationManager.GPS_PROVIDER); 
                    if(loc != null){
                        return loc;
                    }
                }
                if(ToolUtils.hasPermission(this.context, android.Manifest.permission.ACCESS_COARSE_LOCATION)){
                    loc = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if(loc != null){
                        return loc;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
