/*
 * Robolectric tests for device ids: a first call must produce 16 lowercase hex characters, store
 * them under "wd_id" in the "wind_device_info" preferences and return the same value next time,
 * while an id already stored there must come back unchanged.
 */
package cn.com.selmetix.wid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {
    private Context context;
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        // Nulls the static deviceWindId field before each test so a value from an earlier test
        // cannot leak into the next.
        ReflectionHelpers.setStaticField(DeviceUtils.class, "deviceWindId", null);
        context = RuntimeEnvironment.getApplication();
        preferences = context.getSharedPreferences("wind_device_info", Context.MODE_PRIVATE);
    }

    @Test
    public void makesAnIdOnceAndKeepsIt() {
        String id = DeviceUtils.getDeviceId(context);
        assertTrue(id, id.matches("[0-9a-f]{16}"));
        assertEquals(id, preferences.getString("wd_id", ""));
        assertEquals(id, DeviceUtils.getDeviceId(context));
    }

    @Test
    public void givesBackAStoredId() {
        preferences.edit().putString("wd_id", "0123456789abcdef").commit();
        assertEquals("0123456789abcdef", DeviceUtils.getDeviceId(context));
    }
}
