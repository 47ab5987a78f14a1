/*
 * Room status parsed case-sensitively from poller responses; any value other than "available" or
 * "locked" throws IllegalArgumentException.
 */
package com.velrarel.libconnect.api;

public enum RoomStatus {
    Available,
    Locked;

    public static RoomStatus fromString(String status) {
        if (status.equals("available")) {
            return Available;
        } else if (status.equals("locked")) {
            return Locked;
        }

        throw new IllegalArgumentException("Uknown room status \"" + status + "\"");
    }
}
