/*
 * Carries the eight text columns that DatabaseHelper.queryPushes reads, in its constructor's
 * parameter order, plus one flag that isn't stored in the table. Built with the no-argument
 * constructor, every string field stays null.
 */
package com.soldatra.acledapush.model;

/**
 * One push row of DatabaseHelper's push table.
 */
public class Push {
    private String location, ip, exptime, date, action, message, pushtransactionid, pushtxstatus;
    /**
     * false by default. No constructor sets it, so only setIsLastRecord changes it.
     */
    private boolean isLastRecord;

    public Push() {
    }

    /**
     * Every parameter is a String, so swapping two arguments would still compile. Callers must
     * keep this exact order, as queryPushes does.
     */
    public Push(String location, String ip, String exptime, String date, String action, String message,
                String pushtransactionid, String pushtxstatus) {
        this.location = location;
        this.ip = ip;
        this.exptime = exptime;
        this.date = date;
        this.action = action;
        this.message = message;
        this.pushtransactionid = pushtransactionid;
        this.pushtxstatus = pushtxstatus;
    }

    public String getLocation() {
        return location;
    }

    public String getIp() {
        return ip;
    }

    public String getExptime() {
        return exptime;
    }

    public String getDate() {
        return date;
    }

    public String getAction() {
        return action;
    }

    public String getMessage() {
        return message;
    }

    public String getPushtransactionid() {
        return pushtransactionid;
    }

    public String getPushtxstatus() {
        return pushtxstatus;
    }

    public boolean getIsLastRecord() {
        return isLastRecord;
    }

    public void setIsLastRecord(boolean isLastRecord) {
        this.isLastRecord = isLastRecord;
    }
}
