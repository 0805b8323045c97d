/*
 * Keeps an in-memory list of Things rebuilt through a flowed sequence. START clears the list. Each
 * NEW tid's JSON is fetched from ThingsSDK.getSyncVar, parsed and appended. REMOVE deletes the
 * first matching entry. END notifies the flowed listener and then the callback. onThingsUpdate
 * replaces an existing entry with freshly fetched JSON, keeping two values from the old entry.
 * Lookups by tid or type read the same list.
 */
package com.welnonor.net.service.manager;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.welnonor.net.service.entity.things.Things;
import com.welnonor.net.service.listener.FlowedUpdateCallback;
import com.welnonor.net.service.listener.FlowedUpdateListener;
import com.welnonor.net.service.listener.ThingsUpdateListener;
import com.welnonor.net.service.utils.SPUtils;
import com.welnonor.sdk.ThingsSDK;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ThingsManager {

    private static final String TAG = "ThingsManager";

    /**
     * Codes accepted by onFlowedUpdate. Any other value is logged and ignored.
     */
    private static final int START = 17;
    private static final int END = 18;
    private static final int NEW = 19;
    private static final int REMOVE = 20;

    private Application app;

    private List<Things> mThingsList;
    private FlowedUpdateCallback mFlowedUpdateCallback;
    private FlowedUpdateListener mFlowedUpdateListener;
    private ThingsUpdateListener mThingsUpdateListener;

    public List<Things> getThingsList() {
        return mThingsList;
    }

    /**
     * Builds a new list on every call, and returns an empty list rather than null.
     */
    public List<Things> getThingsList(final String type) {
        if (mThingsList != null) {
            List<Things> thingsList = new ArrayList<>();
            for (Things things : mThingsList) {
                if (things.getType().equals(type)) {
                    thingsList.add(things);
                }
            }
            return thingsList;
        }
        return new ArrayList<>();
    }

    /**
     * Returns the first entry with a matching tid. An unknown tid gives a new Things, never null.
     */
    public Things getThings(final String tid) {
        for (Things things : mThingsList) {
            if (things.getTid().equals(tid)) {
                return things;
            }
        }

        return new Things();
    }

    public void setFlowedUpdateListener(final FlowedUpdateListener flowedUpdateListener) {
        this.mFlowedUpdateListener = flowedUpdateListener;
    }

    public void setThingsUpdateListener(final ThingsUpdateListener thingsUpdateListener) {
        this.mThingsUpdateListener = thingsUpdateListener;
    }

    public ThingsUpdateListener getThingsUpdateListener() {
        return mThingsUpdateListener;
    }

    public ThingsManager(final Application app, final FlowedUpdateCallback flowedUpdateCallback) {
        this.app = app;
        this.mFlowedUpdateCallback = flowedUpdateCallback;
        this.mThingsList = new ArrayList<>();
    }

    /**
     * 流程更新，增量更新
     *
     * @param type
     * @param tid
     */
    public void onFlowedUpdate(final int type, final String tid) {
        Log.d(TAG, "onFlowedUpdate() msg:" + type + "  tid:" + tid);
        switch (type) {
            case START:
                // Cleared at START, so between START and END the list holds only the tids
                // announced with NEW.
                mThingsList.clear();
                if (mFlowedUpdateListener != null) {
                    mFlowedUpdateListener.onStart();
                }
                break;
            case NEW:
                addThings(tid);
                break;
            case REMOVE:
                removeThings(tid);
                break;
            case END:
                if (mFlowedUpdateListener != null) {
                    mFlowedUpdateListener.onEnd();
                }

                if (mFlowedUpdateCallback != null) {
                    mFlowedUpdateCallback.onFlowedEnd();
                }
                break;
        }
    }

    /**
     * 新增对象
     *
     * @param tid
     */
    private void addThings(final String tid) {
        // An empty result or a parse failure returns silently, with no listener notified.
        String text = getNode(tid, "");

        if (!TextUtils.isEmpty(text)) {
            Things things = null;
            try {
                things = new Gson().fromJson(text, Things.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }

            if (things == null) {
                return;
            }

            // There is no check for an existing entry with the same tid. A repeated NEW adds it
            // twice, and getThings returns the first.
            mThingsList.add(things);

            if (mFlowedUpdateListener != null) {
                // Falls back to the tid when the parsed name is empty.
                String name = tid;
                if (!TextUtils.isEmpty(things.getName())) {
                    name = things.getName();
                }
                mFlowedUpdateListener.onNew(things.getType(), name);
            }

            dispatchThings(things);
        }
    }

    private void dispatchThings(final Things things) {
        // An entry with partId "100" has its name saved under the "centerName" preference.
        if (things.getPartId() != null && things.getPartId().equals("100")) {
            SPUtils.savePref(app, "centerName", things.getName());
            Log.w(TAG, "解析出报警中心的名称：" + things.getName());
        }
    }

    /**
     * 对象数据更新
     *
     * @param status
     * @param tid
     */
    public void onThingsUpdate(final int status, final String tid) {
        Log.d(TAG, "onThingsUpdate() type:" + status + "  tid:" + tid);
        if (mThingsList == null) {
            return;
        }

        String text = getNode(tid, "");

        if (!TextUtils.isEmpty(text)) {
            try {
                Things things = new Gson().fromJson(text, Things.class);
                // Only a tid already in the list is replaced. An unknown tid is dropped with no
                // callback. A null parse result throws inside the loop, and the broad catch
                // handles it.
                for (int i = 0; i < mThingsList.size(); i++) {
                    if (tid.equals(mThingsList.get(i).getTid())) {
                        // These two values are taken from the old entry so that they survive the
                        // replacement.
                        things.setCmdPassword(mThingsList.get(i).getCmdPassword());
                        things.setHuaMaiTreeID(mThingsList.get(i).getHuaMaiTreeID());
                        mThingsList.set(i, things);
                        if (mThingsUpdateListener != null) {
                            mThingsUpdateListener.onUpdate(tid);
                        }
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "onThingsPost()  返回的Things json数据格式有误！");
            }
        }
    }

    /**
     * 移除对象
     *
     * @param tid
     */
    private void removeThings(final String tid) {
        if (mThingsList != null) {
            // The break right after remove ends the for-each loop before it can resume and throw
            // ConcurrentModificationException. Only the first match is removed.
            for (Things things : mThingsList) {
                if (things != null) {
                    if (things.getTid() != null && things.getTid().equals(tid)) {
                        mThingsList.remove(things);
                        if (mThingsUpdateListener != null) {
                            mThingsUpdateListener.onRemove(tid);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Every caller in this class passes "" as the node.
     */
    private String getNode(String tid, String node) {
        return ThingsSDK.getSyncVar(tid, node);
    }
}
