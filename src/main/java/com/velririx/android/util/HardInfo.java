/*
 * Mutable holder for a device model string and an Android version string; both stay null until
 * their setters run, and getters return them unchanged.
 */
package com.velririx.android.util;

/**
 * 硬體信息實體類
 */
public class HardInfo {
    /**
     * 手機型號
     */
    String machine;

    /**
     * 安卓系統版本
     */
    String sysVersion;

    public String getMachine() {
        return machine;
    }

    public void setMachine(String machine) {
        this.machine = machine;
    }

    public String getSysVersion() {
        return sysVersion;
    }

    public void setSysVersion(String sysVersion) {
        this.sysVersion = sysVersion;
    }

}
