/*
 * Restricts the app to a fixed set of device models. deviceCheck asks getDeviceType for the model,
 * which runs getprop on up to three system properties in turn and caches the first non-empty
 * answer in a static field. deviceCheck then compares that answer against the allowed list, and if
 * nothing matches it shows a failure toast and finishes the activity.
 */
package com.velririx.android.app;

import android.app.Activity;
import android.util.Log;

import com.velririx.android.R;
import com.velririx.android.ui.tip.NDToast;
import com.velririx.android.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 系统环境监测
 *
 */
public class DeviceCheckUtils {

    private static final String LOG_TAG = DeviceCheckUtils.class.getName();

    /**
     * Cached model shared by both methods; once non-empty, later checks skip getprop, while an
     * empty result makes the next check query again.
     */
    private static String deviceType = null;

    //可以使用的设备类型.
    private static String[] availableDeviceTypeArray = new String[]{
            "F7V1", "F8", "S8V2", "F9", "F9V1", "F9V2", "S9V1", "S9V2", "S10V1",
            "ZWXAM805HD", "M805HD", "RK30SDK", "M1", "A9"
    };

    /**
     * 进行设备判断,只能在指定的设备上使用.
     *
     * @param activity 当前界面,设备不符合时会被关闭
     */
    public static void deviceCheck(Activity activity) {
        getDeviceType();
        if (!StringUtil.isEmpty(deviceType)) {
            for (int i = 0; i < availableDeviceTypeArray.length; i++) {
                // Prefix match on the upper-cased model: "RK30SDK-ABC" starts with "RK30SDK" at
                // index 0 and passes, while "XF8" holds "F8" only at index 1 and fails.
                if (StringUtil.toUpperCase(deviceType).indexOf(availableDeviceTypeArray[i]) == 0) {
                    return;
                }
            }
        }
        // Reached when the model is empty or matches no prefix; the caller's activity is closed
        // right after the toast.
        NDToast.makeText(activity, R.drawable.toast_failure_icon, "当前应用只能在示例平板上使用,不兼容其他的设备.\n欢迎访问示例平板官方网站:Http://www.tablet-vendor.example,\n获取更多信息.", 1).show();
        activity.finish();
    }

    /**
     * 获取设备的型号或机器类型
     */
    private static void getDeviceType() {
        Process process = null;
        // Each later block runs only if earlier properties gave nothing, so the first non-empty
        // property wins.
        if (StringUtil.isEmpty(deviceType)) {
            try {
                process = Runtime.getRuntime().exec("getprop ro.product.model");
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                // Only the first output line of getprop is kept as the model.
                deviceType = StringUtil.toString(reader.readLine());
                Log.e(LOG_TAG, "current device name ::->" + deviceType);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Destroying the child process in finally ends it whether or not reading
                // succeeded.
                if (process != null) {
                    process.destroy();
                }
            }
        }
        if (StringUtil.isEmpty(deviceType)) {
            try {
                process = Runtime.getRuntime().exec("getprop ro.device.model");
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                deviceType = StringUtil.toString(reader.readLine());
                Log.e(LOG_TAG, "current device name ::->" + deviceType);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (process != null) {
                    process.destroy();
                }
            }
        }
        if (StringUtil.isEmpty(deviceType)) {
            try {
                // Last fallback; if this also yields nothing, deviceCheck treats the device as
                // unsupported.
                process = Runtime.getRuntime().exec("getprop ro.yifang.devicename");
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                deviceType = StringUtil.toString(reader.readLine());
                Log.e(LOG_TAG, "current device name ::->" + deviceType);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (process != null) {
                    process.destroy();
                }
            }
        }
    }

}
