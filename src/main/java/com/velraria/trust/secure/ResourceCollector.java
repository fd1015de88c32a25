/*
 * Gathers a consented snapshot of device facts into the signals object already present in the
 * report. Build fields, memory and core count go under resourceJava, the native library's JSON
 * under resourceNative, the available default sensors under sensors, and signer digests for a
 * fixed package list under systemPackages. Every top-level entry is wrapped by put with status
 * available, while each package records its own outcome, so an absent or hidden package never
 * aborts the collection.
 */
package com.velraria.trust.secure;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;

import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Resource collector.
 *
 * The collector intentionally records observed values rather than making a
 * device-vendor risk judgement.
 */
public final class ResourceCollector {
    private ResourceCollector() {}

    /**
     * Fixed package names whose visibility, signer digests, system flag and version are recorded
     * in list order; one result object is produced per name.
     */
    public static final String[] PACKAGES = {
        "android",
        "com.android.settings",
        "com.android.systemui",
        "com.miui.securitycenter",
        "com.miui.home",
        "com.xiaomi.market",
        "com.huawei.hwid",
        "com.huawei.appmarket",
        "com.heytap.market",
        "com.oplus.safecenter",
        "com.bbk.appstore",
        "com.bbk.launcher2",
        "com.hihonor.appmarket"
    };

    public static void collect(Context context, JSONObject report, boolean consented) throws Exception {
        // Consent is checked before any system service is touched, so nothing is read when consent
        // is false.
        if (!consented) {
            throw new IllegalStateException("Consent required before collecting resources");
        }
        // The caller must have created a signals object in the report beforehand; org.json throws
        // JSONException if the key is missing or is not an object.
        JSONObject signals = report.getJSONObject("signals");
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
        JSONObject java = new JSONObject()
                .put("brand", Build.BRAND)
                .put("manufacturer", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("device", Build.DEVICE)
                .put("hardware", Build.HARDWARE)
                .put("board", Build.BOARD)
                .put("product", Build.PRODUCT)
                .put("supportedAbis", new JSONArray(Build.SUPPORTED_ABIS))
                .put("memoryBytes", memory.totalMem)
                .put("availableCores", Runtime.getRuntime().availableProcessors());
        // SOC model and manufacturer exist only from API 31, so older devices simply omit these
        // two keys.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            java.put("socModel", Build.SOC_MODEL).put("socManufacturer", Build.SOC_MANUFACTURER);
        }
        put(signals, "resourceJava", java);
        // The native string must parse as a JSON object; malformed output throws here, after
        // resourceJava has already been written.
        put(signals, "resourceNative", new JSONObject(NativeFrame.resources()));

        JSONArray sensors = new JSONArray();
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Only sensors the device reports as present are added, so the array can be empty but
        // never holds nulls.
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_PRESSURE}) {
            Sensor sensor = sensorManager.getDefaultSensor(type);
            if (sensor != null) {
                sensors.put(new JSONObject()
                        .put("type", type)
                        .put("vendor", sensor.getVendor())
                        .put("name", sensor.getName())
                        .put("version", sensor.getVersion()));
            }
        }
        put(signals, "sensors", sensors);

        JSONArray packages = new JSONArray();
        PackageManager manager = context.getPackageManager();
        for (String packageName : PACKAGES) {
            JSONObject item = new JSONObject().put("package", packageName);
            try {
                // From API 28 the signing-certificates flag and signingInfo are used; earlier
                // releases fall back to the legacy signatures array.
                PackageInfo info = manager.getPackageInfo(
                        packageName,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
                Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? info.signingInfo.getApkContentsSigners()
                        : info.signatures;
                JSONArray digests = new JSONArray();
                // Each signer becomes a 64-character lowercase hex SHA-256 of its encoded
                // certificate, in the order the platform returns them.
                for (Signature signature : signatures) {
                    digests.put(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
                }
                // Version uses the long code from API 28 and the int versionCode before that.
                item.put("status", "visible")
                        .put("signers", digests)
                        .put("system", (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                        .put("version", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode);
            } catch (PackageManager.NameNotFoundException missing) {
                // NameNotFoundException covers both an uninstalled package and one hidden by
                // package-visibility rules, which the status deliberately does not tell apart.
                item.put("status", "not_visible_or_absent");
            } catch (SecurityException denied) {
                item.put("status", "permission_denied").put("error", denied.toString());
            }
            // Every package gets an entry whatever its status, so the array length always equals
            // PACKAGES.length.
            packages.put(item);
        }
        put(signals, "systemPackages", packages);
    }

    /**
     * Each named signal is stored as {status: available, value: ...}; put replaces any existing
     * entry with the same name.
     */
    private static void put(JSONObject signals, String name, Object value) throws Exception {
        signals.put(name, new JSONObject().put("status", "available").put("value", value));
    }

    /**
     * Lowercase hex, two characters per byte: 0xAB gives (171 >>> 4) = 10 → 'a' and 0xAB & 0xF =
     * 11 → 'b', so "ab"; an empty array yields "".
     */
    private static String hex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        char[] digits = "0123456789abcdef".toCharArray();
        for (int i = 0; i < bytes.length; ++i) {
            chars[i * 2] = digits[(bytes[i] & 0xFF) >>> 4];
            chars[i * 2 + 1] = digits[bytes[i] & 0xF];
        }
        return new String(chars);
    }
}
