/*
 * Produces a device identifier string and keeps it the same across calls and app restarts.
 * getDeviceId checks a static cache first, then a private SharedPreferences file, and only when
 * both are empty builds a new value and writes it back. Below API 23 a new value is a UUID built
 * from hashes of Build fields. Otherwise it is built from hashes of the serial number, the Android
 * ID or brand plus product, with two SecureRandom longs as the last fallback. The hex builders
 * always give 16 hex digits, while the UUID path gives the dashed 36-character form.
 */
package cn.com.selmetix.wid;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.security.SecureRandom;
import java.util.UUID;

/**
 * 获取设备标识WID
 */
public final class DeviceUtils {
    /**
     * Process-wide cache: once it is non-empty, getDeviceId returns it without reading storage.
     */
    private static String deviceWindId;
    private static final String KEY_WD_ID = "wd_id";
    private static final String SP_FILE_FLAG = "wind_device_info";


    /**
     * 获取设备标识
     * @param context 上下文
     * @return W.ID
     */
    public static String getDeviceId(Context context) {
        if (!TextUtils.isEmpty(deviceWindId)) {
            return deviceWindId;
        }

        try {
            //读取SharedPreferences是否有保存WD_ID
            deviceWindId = getDeviceIdBySp(context);
            if (!TextUtils.isEmpty(deviceWindId)) {
                return deviceWindId;
            }

            //创建WD_ID
            deviceWindId = createDeviceId(context);
            if (!TextUtils.isEmpty(deviceWindId)) {
                setDeviceIdToSp(context, deviceWindId);
                return deviceWindId;
            }
        } catch (Exception exception) {
            // After an exception the method falls through and returns whatever the field holds at
            // that point, which can be empty or null.
            exception.printStackTrace();
        }

        return deviceWindId;
    }

    private static String getDeviceIdBySp(Context context) {
        if (null != context) {
            // Returns "" when the key is missing, so a missing entry and an empty one both lead to
            // creating a new identifier.
            return context.getSharedPreferences(SP_FILE_FLAG, Context.MODE_PRIVATE).getString(KEY_WD_ID, "");
        }
        return "";
    }

    private static void setDeviceIdToSp(Context context, String deviceId) {
        if (null != context) {
            // apply() writes asynchronously; the static field already holds the value, so later
            // calls in this process do not wait on the write.
            context.getSharedPreferences(SP_FILE_FLAG, Context.MODE_PRIVATE).edit().putString(KEY_WD_ID, deviceId).apply();
        }
    }

    private static String createDeviceId(Context context) {
        String deviceId = null;

        // Only before API 23 is the Build-field UUID tried; any non-empty result ends the method
        // there.
        if (Build.VERSION_CODES.M > Build.VERSION.SDK_INT) {
            deviceId = getUniqueID();

            if (!TextUtils.isEmpty(deviceId)) {
                return deviceId;
            }
        }

        if (null != context) {
            String androidId = getAndroidId(context);
            String pseudoUniqueId = androidId;

            // An Android ID of 12 characters or fewer is rejected, and brand plus product becomes
            // the second hash source instead.
            if (!checkValidDeviceId(androidId)) {
                pseudoUniqueId = Build.BRAND + Build.PRODUCT;
            }

            String serialUniqueId = getSerialNumber(context);
            if (checkValidDeviceId(serialUniqueId)) {

                // With a usable serial, its hash forms the high half and the Android ID (or brand
                // plus product) hash forms the low half.
                return buildWDID(serialUniqueId.hashCode(), pseudoUniqueId.hashCode());
            }

            // Without a serial, a usable Android ID gives the high half and brand plus product
            // gives the low half.
            if (checkValidDeviceId(androidId)) {
                String pseudoWDID = Build.BRAND + Build.PRODUCT;
                return buildWDID(androidId.hashCode(), pseudoWDID.hashCode());
            }

        }

        // Reached when context is null or neither source is longer than 12 characters, so only the
        // stored preference keeps this random value stable.
        return buildRandomWDID();
    }

    private static boolean checkValidDeviceId(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return false;
        }
        // For example, a 16-character Android ID passes, while a 12-character value fails.
        return deviceId.length() > 12;
    }

    private static String getSerialNumber(Context context) {
        // On API 29 and later the serial is always "", so it never passes checkValidDeviceId.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return "";
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // If this call throws, the exception is swallowed and the legacy Build.SERIAL
                // field is read instead.
                return Build.getSerial();
            } catch (Exception exception) {

            }
        }

        String serial = Build.SERIAL;
        // Build.UNKNOWN is mapped to "" so it fails the validity check.
        return !Build.UNKNOWN.equalsIgnoreCase(serial) ? serial : "";
    }

    private static String getAndroidId(Context context) {
        return Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static String buildRandomWDID() {
        final SecureRandom random = new SecureRandom();
        return buildWDID(random.nextLong(), random.nextLong());
    }

    /**
     * The int hashes are widened to long; high 0x12345678 gives digits(0x1234,4)="1234" and
     * digits(...,4)="5678", low 0xABCDEF01 gives "abcdef01", so the result is "12345678abcdef01".
     */
    private static String buildWDID(long widHightHalf, long widLowerHalf) {
        return digits(widHightHalf >> 16, 4) + digits(widHightHalf, 4) + digits(widLowerHalf, 8);
    }

    private static String digits(long val, int digits) {
        // hi is a marker bit just above the kept digits, so leading zeros survive toHexString;
        // substring(1) drops it, e.g. digits(0x2A,4): 0x1002A -> "1002a" -> "002a".
        long hi = 1L << (digits * 4);
        return Long.toHexString(hi | (val & (hi - 1))).substring(1);
    }

    private static String getUniqueID() {
        // One digit per Build field (its length mod 10) after a fixed prefix; the hash of this
        // string becomes the UUID's most significant bits.
        String m_szDevIDShort = "35" +
                (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) +
                (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) +
                (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) +
                (Build.PRODUCT.length() % 10);

        String serial = null;

        try {
            serial = Build.SERIAL;

            if (TextUtils.isEmpty(serial)) {
                serial = Build.class.getField("SERIAL").get(null).toString();
            }

            if (!Build.UNKNOWN.equalsIgnoreCase(serial)) {
                UUID deviceUuid = new UUID(m_szDevIDShort.hashCode(), serial.hashCode());
                return deviceUuid.toString();
            }
        } catch (Exception exception) {
            // Replaces the serial with a fixed literal so a UUID can still be formed below.
            serial = "serial";
        }

        // Reached when the serial equals Build.UNKNOWN or after an exception; both halves still
        // come from hashes, so the result is repeatable on the same device.
        UUID deviceUuid = new UUID(m_szDevIDShort.hashCode(), serial.hashCode());
        return deviceUuid.toString();
    }
}
