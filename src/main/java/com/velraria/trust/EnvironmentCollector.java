/*
 * Gathers Wi-Fi, cellular and last-known-location readings into the "signals" object of a
 * caller-supplied JSON report, but only after the caller confirms consent. collect removes
 * duplicate requested kinds and hands each one to wifi, cells or location. Each of those checks
 * hardware and permissions first, and when a check fails it records an unavailable or
 * permission_denied status through DeviceTrust instead of a value. A SecurityException or
 * UnsupportedOperationException from one kind is caught and recorded by recordError, so the
 * remaining kinds still run. putMeasured and sampleAge turn sentinel or impossible readings into
 * JSON null.
 */
package com.velraria.trust;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.CellIdentityNr;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.EnumSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EnvironmentCollector {
    /**
     * Kinds a caller can request; because collect iterates an EnumSet, they are always processed
     * in this declaration order, whatever order the arguments use.
     */
    public enum Collection {WIFI, CELL, LOCATION}

    private EnvironmentCollector() {}

    /**
     * The report must already contain a "signals" object, since getJSONObject throws JSONException
     * when the key is missing. With no collections passed, consent and that object are still
     * checked, but nothing is written.
     */
    public static void collect(
            Context context,
            JSONObject report,
            boolean consentGranted,
            Collection... collections
    ) throws JSONException {
        // Consent is checked before any system service or permission is touched, so a refused call
        // writes nothing into the report.
        if (!consentGranted) {
            throw new IllegalStateException("Consent required before collecting environment signals");
        }
        Context app = context.getApplicationContext();
        JSONObject signals = report.getJSONObject("signals");
        // Deduplicates the varargs: collect(..., CELL, WIFI, CELL) runs wifi once, then cells
        // once.
        EnumSet<Collection> enabled = EnumSet.noneOf(Collection.class);
        for (Collection collection : collections) {
            enabled.add(collection);
        }
        for (Collection collection : enabled) {
            try {
                switch (collection) {
                    case WIFI:
                        wifi(app, signals);
                        break;
                    case CELL:
                        cells(app, signals);
                        break;
                    case LOCATION:
                        location(app, signals);
                        break;
                }
            } catch (SecurityException error) {
                recordError(signals, collection, "permission_denied", error);
            } catch (UnsupportedOperationException error) {
                recordError(signals, collection, "error", error);
            }
        }
    }

    /**
     * Mirrors the key layout of the collectors: a Wi-Fi failure marks both bssid and wifiRssi,
     * while CELL and LOCATION each mark their single key. The exception's toString is used as the
     * detail text.
     */
    private static void recordError(
            JSONObject signals,
            Collection collection,
            String status,
            RuntimeException error
    ) throws JSONException {
        Log.e("DeviceTrust", error.toString(), error);
        if (collection == Collection.WIFI) {
            DeviceTrust.status(signals, "bssid", status, error.toString());
            DeviceTrust.status(signals, "wifiRssi", status, error.toString());
        } else {
            DeviceTrust.status(
                    signals,
                    collection == Collection.CELL ? "cell" : "location",
                    status,
                    error.toString()
            );
        }
    }

    /**
     * Checks run in a fixed order (hardware, ACCESS_WIFI_STATE, connection, RSSI, then fine
     * location), and every early return still leaves a status on each key it skips.
     */
    private static void wifi(Context app, JSONObject signals) throws JSONException {
        if (!app.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI)) {
            DeviceTrust.status(signals, "bssid", "unavailable", "Wi-Fi hardware not available");
            DeviceTrust.status(signals, "wifiRssi", "unavailable", "Wi-Fi hardware not available");
            return;
        }
        if (app.checkSelfPermission(android.Manifest.permission.ACCESS_WIFI_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            DeviceTrust.status(
                    signals,
                    "bssid",
                    "permission_denied",
                    android.Manifest.permission.ACCESS_WIFI_STATE
            );
            DeviceTrust.status(
                    signals,
                    "wifiRssi",
                    "permission_denied",
                    android.Manifest.permission.ACCESS_WIFI_STATE
            );
            return;
        }
        WifiManager manager =
                (WifiManager) app.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A null connection info is treated as no connection, and both keys are marked
        // unavailable.
        WifiInfo info = manager.getConnectionInfo();
        if (info == null) {
            DeviceTrust.status(signals, "bssid", "unavailable", "no accessible Wi-Fi connection");
            DeviceTrust.status(signals, "wifiRssi", "unavailable", "no accessible Wi-Fi connection");
            return;
        }
        // RSSI is recorded before the fine-location check, so wifiRssi can be available while
        // bssid ends up permission_denied.
        if (info.getRssi() == WifiInfo.INVALID_RSSI) {
            DeviceTrust.status(signals, "wifiRssi", "unavailable", "no RSSI measurement");
        } else {
            DeviceTrust.available(signals, "wifiRssi", info.getRssi());
        }
        // Only the BSSID needs fine location here; the RSSI above needs only ACCESS_WIFI_STATE.
        if (app.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            DeviceTrust.status(
                    signals,
                    "bssid",
                    "permission_denied",
                    android.Manifest.permission.ACCESS_FINE_LOCATION
            );
            return;
        }
        String bssid = info.getBSSID();
        // The system reports this placeholder address when the real BSSID is withheld.
        if (bssid == null || bssid.isEmpty() || "02:00:00:00:00:00".equals(bssid)) {
            DeviceTrust.status(signals, "bssid", "unavailable", "system returned no accessible BSSID");
        } else {
            DeviceTrust.available(signals, "bssid", bssid);
        }
    }

    /**
     * Builds one JSON sample per cell the telephony service reports, registered or not, and stores
     * the whole array under "cell".
     */
    private static void cells(Context app, JSONObject signals) throws JSONException {
        if (!app.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            DeviceTrust.status(signals, "cell", "unavailable", "telephony hardware not available");
            return;
        }
        // Cell info is gated on fine location only; coarse location alone leads to
        // permission_denied.
        if (app.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            DeviceTrust.status(
                    signals,
                    "cell",
                    "permission_denied",
                    android.Manifest.permission.ACCESS_FINE_LOCATION
            );
            return;
        }
        TelephonyManager manager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A null list and an empty list are handled the same way, as no samples.
        List<CellInfo> cells = manager.getAllCellInfo();
        if (cells == null || cells.isEmpty()) {
            DeviceTrust.status(signals, "cell", "unavailable", "no cached cell samples");
            return;
        }
        JSONArray samples = new JSONArray();
        for (CellInfo cell : cells) {
            // Every sample gets registered and ageMillis whatever its technology, so downstream
            // readers can rely on those two keys.
            JSONObject sample = new JSONObject()
                    .put("registered", cell.isRegistered())
                    .put("ageMillis", sampleAge(cell.getTimeStamp()));
            if (cell instanceof CellInfoLte) {
                CellInfoLte value = (CellInfoLte) cell;
                sample.put("technology", "LTE");
                // The string MCC/MNC getters are only called on API 28 and above; on older devices
                // these keys are simply absent from LTE, GSM and WCDMA samples.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    sample.put("mcc", value.getCellIdentity().getMccString())
                            .put("mnc", value.getCellIdentity().getMncString());
                }
                putMeasured(sample, "cellId", value.getCellIdentity().getCi());
                putMeasured(sample, "areaCode", value.getCellIdentity().getTac());
                putMeasured(sample, "dbm", value.getCellSignalStrength().getDbm());
            } else if (cell instanceof CellInfoGsm) {
                CellInfoGsm value = (CellInfoGsm) cell;
                sample.put("technology", "GSM");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    sample.put("mcc", value.getCellIdentity().getMccString())
                            .put("mnc", value.getCellIdentity().getMncString());
                }
                putMeasured(sample, "cellId", value.getCellIdentity().getCid());
                putMeasured(sample, "areaCode", value.getCellIdentity().getLac());
                putMeasured(sample, "dbm", value.getCellSignalStrength().getDbm());
            } else if (cell instanceof CellInfoWcdma) {
                CellInfoWcdma value = (CellInfoWcdma) cell;
                sample.put("technology", "WCDMA");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    sample.put("mcc", value.getCellIdentity().getMccString())
                            .put("mnc", value.getCellIdentity().getMncString());
                }
                putMeasured(sample, "cellId", value.getCellIdentity().getCid());
                putMeasured(sample, "areaCode", value.getCellIdentity().getLac());
                putMeasured(sample, "dbm", value.getCellSignalStrength().getDbm());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cell instanceof CellInfoNr) {
                CellInfoNr value = (CellInfoNr) cell;
                CellIdentityNr identity = (CellIdentityNr) value.getCellIdentity();
                sample.put("technology", "NR");
                sample.put("mcc", identity.getMccString()).put("mnc", identity.getMncString());
                // getNci returns a long, which is why putMeasured also tests Long.MAX_VALUE as a
                // sentinel.
                putMeasured(sample, "cellId", identity.getNci());
                putMeasured(sample, "areaCode", identity.getTac());
                putMeasured(sample, "dbm", value.getCellSignalStrength().getDbm());
            } else {
                sample.put("technology", cell.getClass().getSimpleName());
                sample.put("status", "unsupported");
            }
            samples.put(sample);
        }
        DeviceTrust.available(signals, "cell", samples);
    }

    /**
     * int readings widen to long. A value equal to CellInfo.UNAVAILABLE or Long.MAX_VALUE is
     * written as JSON null, so a TAC reported as CellInfo.UNAVAILABLE becomes "areaCode": null.
     */
    private static void putMeasured(JSONObject sample, String name, long value)
            throws JSONException {
        sample.put(name, value == CellInfo.UNAVAILABLE || value == Long.MAX_VALUE
                ? JSONObject.NULL : value);
    }

    /**
     * Both timestamps are on the elapsedRealtime clock. For example, now = 5_000_000_000 ns and
     * sampled = 2_000_000_000 ns give 3000 ms. A zero, negative or future stamp yields null. The
     * Object return type lets either a Long or JSONObject.NULL go into put.
     */
    private static Object sampleAge(long sampledAtNanos) {
        long now = SystemClock.elapsedRealtimeNanos();
        return sampledAtNanos > 0 && sampledAtNanos <= now
                ? (now - sampledAtNanos) / 1_000_000L : JSONObject.NULL;
    }

    private static void location(Context app, JSONObject signals) throws JSONException {
        // Either fine or coarse location is enough; status is denied only when both are missing.
        if (app.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && app.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            DeviceTrust.status(
                    signals,
                    "location",
                    "permission_denied",
                    "location permission not granted"
            );
            return;
        }
        LocationManager manager =
                (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location latest = null;
        // Only enabled providers are queried, and the newest cached fix by elapsed realtime wins.
        // On equal timestamps the fix seen first is kept, because the comparison is strict.
        for (String provider : manager.getProviders(true)) {
            Location sample = manager.getLastKnownLocation(provider);
            if (sample != null && (latest == null
                    || sample.getElapsedRealtimeNanos() > latest.getElapsedRealtimeNanos())) {
                latest = sample;
            }
        }
        if (latest == null) {
            DeviceTrust.status(signals, "location", "unavailable", "no cached location");
            return;
        }
        // timeMillis is the fix's wall-clock time, while ageMillis comes from the elapsed-realtime
        // clock, so the age is not affected by wall-clock changes.
        JSONObject value = new JSONObject()
                .put("latitude", latest.getLatitude())
                .put("longitude", latest.getLongitude())
                .put("timeMillis", latest.getTime())
                .put("ageMillis", sampleAge(latest.getElapsedRealtimeNanos()))
                .put("accuracyMeters", latest.hasAccuracy() ? latest.getAccuracy()
                        : JSONObject.NULL)
                .put("mock", Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? latest.isMock() : latest.isFromMockProvider())
                .put("provider", latest.getProvider())
                .put("coordinateSystem", "WGS84");
        // The location object is stored under the same "location" key that recordError and the
        // permission branch use for their statuses.
        DeviceTrust.available(signals, "location", value);
    }
}
