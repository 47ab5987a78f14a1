/*
 * Lets Connection attach the cached access token before queuing a request.
 */
package com.velrarel.libconnect.api;

interface RequestWithToken {
    public void setToken(String token);
}
