/*
 * Role given on joining a room, parsed from the server's lowercase role names; moderators and
 * publishers can publish, subscribers cannot.
 */
package com.velrarel.libconnect.api;

public enum RoomRole {
    Moderator,
    Publisher,
    Subscriber;

    public boolean canPublish() {
        return this == Moderator || this == Publisher;
    }

    /**
     * Case-sensitive; null throws NullPointerException.
     */
    public static RoomRole fromString(String role) {
        if (role.equals("moderator")) {
            return Moderator;
        } else if (role.equals("publisher")) {
            return Publisher;
        } else if (role.equals("subscriber")) {
            return Subscriber;
        }

        throw new IllegalArgumentException("Uknown role \"" + role + "\"");
    }
}
