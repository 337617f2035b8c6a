/*
 * Pairs a date string with the pushes under it. The list is stored as passed, so later changes to
 * it show through getRecords.
 */
package com.soldatra.acledapush.model;

import java.util.List;

public class DateGroup {
    private String date;
    private List<Push> records;

    public DateGroup(String date, List<Push> records) {
        this.date = date;
        this.records = records;
    }

    public String getDate() {
        return date;
    }

    public List<Push> getRecords() {
        return records;
    }
}
