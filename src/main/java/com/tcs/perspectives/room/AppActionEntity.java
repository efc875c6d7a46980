package com.tcs.perspectives.room;

/**
 * Mutable holder for one app_action_entity row. AppActionDao_Impl fills it from the cursor and
 * binds it in column order.
 */
public class AppActionEntity {

    /**
     * Starts at 0 on a new object, which the insert turns into an auto-assigned id.
     */
    private int rowId;

    public String getAppActionName() {
        return appActionName;
    }

    public int getRowId() {
        return rowId;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setAppActionName(String appActionName) {
        this.appActionName = appActionName;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    private String appActionName;

    private String timeStamp;
}
