/*
 * Holds what a successful join returns (room id, API key, session id, token and role) and makes it
 * Parcelable for Android. writeToParcel and CREATOR must use the same field order: the int id,
 * three strings, then the role's ordinal.
 */
package com.velrarel.libconnect.api;

import android.os.Parcel;
import android.os.Parcelable;

public class RoomData implements Parcelable {
    private int roomId;
    private String apiKey;
    private String sessionId;
    private String token;

    private RoomRole role;

    public RoomData(int roomId, String apiKey, String sessionId, String token, RoomRole role) {
        this.roomId = roomId;
        this.apiKey = apiKey;
        this.sessionId = sessionId;
        this.token = token;
        this.role = role;
    }

    public int getRoomId() {
        return roomId;
    }

    public void setRoomId(int roomId) {
        this.roomId = roomId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public RoomRole getRole() {
        return role;
    }

    public void setRole(RoomRole role) {
        this.role = role;
    }

    public static final Parcelable.Creator<RoomData> CREATOR = new Parcelable.Creator<RoomData>() {
        public RoomData createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, which matches the write order. The role
            // is restored by ordinal, so 1 maps to Publisher, and reordering the RoomRole
            // constants changes what parcels decode to.
            return new RoomData(in.readInt(), in.readString(), in.readString(), in.readString(), RoomRole.values()[in.readInt()]);
        }

        public RoomData[] newArray(int size) {
            return new RoomData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(roomId);
        out.writeString(apiKey);
        out.writeString(sessionId);
        out.writeString(token);
        // role must be non-null here, since calling ordinal() on null throws.
        out.writeInt(role.ordinal());
    }
}
