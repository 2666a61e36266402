package com.norrirex.android.rosssuperpc.Models;

/**
 * One row of a list: a company (name, business number, streaming id, POS server status) or a plain
 * text entry, where only the name is set.
 */
public class Item {
    private String name;
    private String phoneNumber;
    private String streamingID;
    private String status;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getStreamingID() {
        return streamingID;
    }

    public void setStreamingID(String streamingID) {
        this.streamingID = streamingID;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
