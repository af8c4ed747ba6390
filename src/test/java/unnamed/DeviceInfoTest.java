package unnamed;

import static org.junit.Assert.assertEquals;

import android.os.Build;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    @Test
    public void deviceNameIsBrandAndBoardAndSerialIsKept() {
        assertEquals(Build.BRAND + "_" + Build.BOARD, DeviceInfo.getDeviceName());
        String serial = DeviceInfo.getDeviceSerial(RuntimeEnvironment.getApplication());
        assertEquals(serial, DeviceInfo.getDeviceSerial(RuntimeEnvironment.getApplication()));
    }
}
