/*
 * Stand-in for com.welnonor.sdk.ThingsImp, the callback interface of the alarm cloud's native
 * client (ThingsSDK), which can't be had; the stand-in ThingsSDK beside it calls it.
 */
package com.welnonor.sdk;

public interface ThingsImp {

    /** code > 0: connected, conIP is the session; -2 network error; -3 account error. */
    void onConnect(int code, byte[] conIP);

    /** A pushed message: filter is its type ("im", "e", "status"), dat its body. */
    void onThingsPost(byte[] filter, byte[] dat);

    /** The list of things: 17 start, 19 new (idPart is the tid), 20 removed, 18 end. */
    void onFlowedUpdate(int msg, String idPart);

    void onConnectImmediately(int cid);

    void onResponse(int statusCode, int reqId, byte[] data, byte[] context);

    /** A thing's variables changed; varName is its tid. */
    void onVarsPost(int flag, byte[] varName);
}
