/*
 * LitePal record for one logged event: each field becomes a column of the logevent table, filled
 * through these setters and stored with save. The tests expect a main screen to write one when it
 * is destroyed, with event set to the screen's class name plus " onDestroy". They also expect rows
 * from other dates to be removed on the next start.
 */
package com.velvefen.customer.model;

import org.litepal.crud.LitePalSupport;

public class LogEvent extends LitePalSupport {

    private String deviceId;
    private String phoneVersion;
    private int phoneBattery;
    private String appFlag;
    private String appInfo;
    private String userTel;
    private String topics;
    private String event;
    private String time;
    /**
     * The test stores "2000-01-01" here and expects the row to be gone after the screen opens
     * again.
     */
    private String date;

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setPhoneVersion(String phoneVersion) {
        this.phoneVersion = phoneVersion;
    }

    public void setPhoneBattery(int phoneBattery) {
        this.phoneBattery = phoneBattery;
    }

    public void setAppFlag(String appFlag) {
        this.appFlag = appFlag;
    }

    public void setAppInfo(String appInfo) {
        this.appInfo = appInfo;
    }

    public void setUserTel(String userTel) {
        this.userTel = userTel;
    }

    public void setTopics(String topics) {
        this.topics = topics;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
