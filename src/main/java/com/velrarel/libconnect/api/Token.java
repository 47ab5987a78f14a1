package com.velrarel.libconnect.api;

/**
 * A token of the appointment service. It stays valid for its lifetime, in milliseconds, counted
 * from when it was received.
 */
public class Token {
    private String mToken;
    private long mValidUntil;

    public Token(String token, long expiration) {
        mToken = token;
        mValidUntil = System.currentTimeMillis() + expiration;
    }

    public String getToken() {
        return mToken;
    }

    public boolean isValid() {
        return System.currentTimeMillis() < mValidUntil;
    }
}
