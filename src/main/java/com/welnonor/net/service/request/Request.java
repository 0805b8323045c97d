package com.welnonor.net.service.request;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.welnonor.net.service.agent.ThingsAgent;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

/**
 * A request over the alarm cloud's connection: cmd is a path with its query, address the device
 * it goes to ("" for the server itself). Callers subclass it anonymously; the reply's JSON is read
 * into the subclass's type argument T. Callbacks: onStart on send, then onResponse with the raw
 * reply, onSuccess (status 200 and JSON that fits T) or onFailure, and onFinish.
 */
public abstract class Request<T> {

    private final String address;
    private final String cmd;

    public Request(String cmd) {
        this("", cmd);
    }

    public Request(String address, String cmd) {
        this.address = address;
        this.cmd = cmd;
    }

    public String getAddress() {
        return address;
    }

    public String getCmd() {
        return cmd;
    }

    /**
     * Handed to the SDK with the request and returned with its reply.
     */
    public String getContext() {
        // Same as cmd, so a reply's context names the command it answers.
        return cmd;
    }

    public void send() {
        // onStart runs before the request is queued, so it comes before any reply callback.
        onStart();
        ThingsAgent.getInstance().addRequest(this);
    }

    public void onStart() {
    }

    public void onResponse(int statusCode, String data, String context) {
    }

    public void onSuccess(T t) {
    }

    public void onFailure(int code, String desc) {
    }

    public void onFinish() {
    }

    public void onCallback(int statusCode, byte[] data, byte[] context) {
        // A null body becomes "", which Gson reads as null: a 200 with no body gives
        // onSuccess(null).
        String body = data == null ? "" : new String(data, StandardCharsets.UTF_8);
        onResponse(statusCode, body, context == null ? "" : new String(context, StandardCharsets.UTF_8));
        if (statusCode == 200) {
            T result = null;
            String error = null;
            try {
                result = new Gson().fromJson(body, resultType());
            } catch (JsonParseException e) {
                error = e.getMessage();
            }
            if (error == null) {
                onSuccess(result);
            } else {
                // Malformed JSON on a 200 still reports code 200, with the parser's message as
                // desc.
                onFailure(statusCode, error);
            }
        } else {
            onFailure(statusCode, body);
        }
        onFinish();
    }

    private Type resultType() {
        // T comes from the anonymous subclass's declaration; without a type argument Object is
        // used, and Gson yields maps, lists and doubles.
        Type type = getClass().getGenericSuperclass();
        if (type instanceof ParameterizedType) {
            return ((ParameterizedType) type).getActualTypeArguments()[0];
        }
        return Object.class;
    }
}
