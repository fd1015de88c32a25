/*
 * The device's and the app's part, shared by the tests and the example: grants the permissions,
 * gives the Robolectric device Wi-Fi, an LTE cell and a cached GPS fix, and runs work on a worker
 * thread as an app must for uploads.
 */
package com.velraria.trust;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowWifiInfo;

final class Device {
    private Device() {}

    static void prepare(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setBSSID("a4:2b:b0:01:02:03");
        shadowOf(wifi).setRssi(-55);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // No TAC is set, so the cell reports it unavailable.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setAllCellInfo(List.of(
                CellInfoLteBuilder.newBuilder().setRegistered(true).setCellIdentity(
                        CellIdentityLteBuilder.newBuilder().setMcc("262").setMnc("01").setCi(1234).build()).build()));
        locate(app, LocationManager.GPS_PROVIDER, 52.52, SystemClock.elapsedRealtimeNanos());
    }

    /** Enables provider and caches a fix there at the given latitude and elapsed-realtime stamp. */
    static void locate(Application app, String provider, double latitude, long elapsedNanos) {
        Location fix = new Location(provider);
        fix.setLatitude(latitude);
        fix.setLongitude(13.40);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(elapsedNanos);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(provider, true);
        locations.setLastKnownLocation(provider, fix);
    }

    static <T> T offMain(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task).start();
        try {
            return task.get();
        } catch (ExecutionException failed) {
            throw failed.getCause() instanceof Exception ? (Exception) failed.getCause() : failed;
        }
    }
}
