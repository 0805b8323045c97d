/*
 * Turns raw pushed strings into Message objects and hands them to the issue listener. The message
 * method picks a handler from the type string. "status" bodies only toggle the network listener.
 * Event ("e") and IM bodies are comma-separated headers followed by a payload, which is read as
 * JSON or plain text. Base64 JPEG images inside a payload are decoded, written under the app's
 * external "thumb" folder, and their path is stored on the message. The listeners and the command
 * interceptor are plain fields set through setters, so they take effect on the next message.
 */
package com.welnonor.net.service.manager;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.welnonor.net.service.agent.Arguments;
import com.welnonor.net.service.agent.ThingsAgent;
import com.welnonor.net.service.entity.Message;
import com.welnonor.net.service.entity.message.Event;
import com.welnonor.net.service.entity.message.EventCim;
import com.welnonor.net.service.entity.message.IMCim;
import com.welnonor.net.service.entity.message.IMTask;
import com.welnonor.net.service.entity.things.Things;
import com.welnonor.net.service.interceptor.Interceptor;
import com.welnonor.net.service.listener.IssueMessageListener;
import com.welnonor.net.service.listener.NetworkConnectListener;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

public class MessageManager {

    private static final String TAG = "MessageManager";

    private Application app;
    /**
     * Read once from the ThingsAgent singleton at construction. dispatchIM compares its tid with
     * message senders and recipients to choose targets.
     */
    private Arguments arguments;

    /**
     * Used only for IM messages in "cmd" format. When it is null, such messages are still issued,
     * but without content, format or cmd set.
     */
    private Interceptor<String> interceptor;
    private NetworkConnectListener mNetworkConnectListener;
    private IssueMessageListener mIssueMessageListener;

    public MessageManager(final Application app) {
        this.app = app;
        this.arguments = ThingsAgent.getInstance().getArguments();
    }

    public void setInterceptor(final Interceptor<String> interceptor) {
        this.interceptor = interceptor;
    }

    public void setNetworkConnectListener(final NetworkConnectListener networkConnectListener) {
        mNetworkConnectListener = networkConnectListener;
    }

    public void setIssueMessageListener(final IssueMessageListener issueMessageListener) {
        mIssueMessageListener = issueMessageListener;
    }

    public IssueMessageListener getIssueMessageListener() {
        return mIssueMessageListener;
    }

    /**
     * Unknown types are ignored and nothing is issued. A null type throws NullPointerException,
     * because switch on a null String does.
     */
    public void message(final String type, final String body) {
        Log.v(TAG, "message  type:" + type + "  body:" + body);
        switch (type) {
            case "im":
                dispatchIM(body);
                break;
            case "e":
                dispatchEvent(body);
                break;
            case "status":
                dispatchStatus(body);
                break;
        }
    }

    /**
     * The pattern "[0-9]*" also matches the empty string, so "" counts as numeric. A sign such as
     * "-1" does not.
     */
    private boolean isNumeric(String str) {
        if (str == null) {
            return false;
        }

        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    /**
     * Returns null when the JSON is malformed, so the caller only has to null-check.
     */
    private EventCim parseEventCim(final String dat) {
        try {
            return new Gson().fromJson(dat, EventCim.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Base64.decode throws IllegalArgumentException on bad input, and BitmapFactory returns null
     * for bytes it cannot decode. Both cases end in null here.
     */
    private Bitmap decodeBitmap(final String data) {
        try {
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 网络状态
     *
     * @param body
     */
    private void dispatchStatus(String body) {
        // Defaults to disconnected. For example, "" passes isNumeric but parseInt throws, and
        // "99999999999" overflows int, so both leave 0. "-1" is not numeric. "007" parses to 7 and
        // counts as connected.
        int status = 0;
        if (isNumeric(body)) {
            try {
                status = Integer.parseInt(body);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                status = 0;
            }
        }

        if (status == 0) {
            if (mNetworkConnectListener != null) {
                mNetworkConnectListener.onDisconnect();
            }
        } else {
            if (mNetworkConnectListener != null) {
                mNetworkConnectListener.onConnect();
            }
        }
    }

    private void dispatchEvent(final String body) {
        String mid, time, to, code, dat;
        // The limit of 5 keeps any commas inside the payload. For example,
        // "m1,t1,T9,8,{"a":1,"b":2}" gives dat = {"a":1,"b":2} whole.
        String[] items = body.split(",", 5);
        if (items.length < 5) {
            Log.w(TAG, "dispatchEvent() malformed body:" + body);
            return;
        }
        mid = items[0];
        time = items[1];
        to = items[2];
        code = items[3];
        dat = items[4];

        // Events addressed to this fixed recipient are dropped before any parsing.
        if (to != null && to.equals("PRIV-ALL-00-001")) {
            return;
        }

        Message message = new Message();
        message.setMid(mid);
        message.setTime(time);
        message.setTo(to);
        message.setCode(code);
        // Every event is given target 1.
        message.setTarget(1);

        // Only code "8" is parsed and issued. For any other code, the message built above is
        // discarded.
        if ("8".equals(code)) {
            try {
                // The payload is first tried as Event. A syntax error there falls through to the
                // EventCim shape below. A second syntax error is logged and the message is
                // dropped.
                Event event = new Gson().fromJson(dat, Event.class);
                // A null result, as Gson can give for an empty payload, issues nothing and skips
                // the EventCim path, because no exception was thrown.
                if (event != null) {
                    if (event.getUsr() != null) {
                        message.setEid(event.getUsr().getEid());
                        message.setCid(event.getUsr().getCid());
                        message.setUid(event.getUsr().getUid());
                        message.setAlarmTime(event.getUsr().getAlarmTime());
                    }

                    if (event.getMsg() != null) {
                        message.setContent(event.getMsg().getDat());
                    }

                    if (event.getExt() != null) {
                        message.setLinkage(event.getExt().getLinkage());
                        // Hard linkage is set whenever ext exists, even if its linkage is null.
                        // The EventCim path below also requires a non-null linkage.
                        message.setHardLinkage(true);
                    }

                    if (mIssueMessageListener != null) {
                        mIssueMessageListener.issue(message);
                    }

                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();

                // Second attempt at the same payload. This path copies fewer user fields than the
                // Event path: only eid and cid, with no uid or alarm time.
                EventCim eventCim = parseEventCim(dat);
                if (eventCim != null) {
                    EventCim.Msg msg = eventCim.getMsg();
                    if (msg != null) {
                        EventCim.Dat data = msg.getDat();
                        if (data != null) {
                            List<EventCim.Content> contents = data.getContent();
                            // Only the first content entry is read. Any further entries are
                            // ignored.
                            if (contents != null && contents.size() > 0) {
                                EventCim.Content content = contents.get(0);
                                if (content != null) {
                                    String format = content.getFormat();
                                    if ("text".equals(format)) {
                                        message.setContent(content.getData());
                                    } else if ("jpg".equals(format)) {
                                        // Without READ_EXTERNAL_STORAGE the image is skipped. The
                                        // message is still issued below, with no content and no
                                        // image.
                                        if (ActivityCompat.checkSelfPermission(app, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                            Bitmap b = decodeBitmap(content.getData());
                                            if (b != null) {

                                                String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + app.getPackageName() + "/thumb/";
                                                // The file is named by the current millisecond time.
                                                String fileName = System.currentTimeMillis() + ".jpg";
                                                File file = new File(filePath);
                                                if (!file.exists()) {
                                                    file.mkdirs();
                                                }
                                                try {
                                                    // Writes at JPEG quality 100. Stream errors are only
                                                    // printed, and the image path below is set either
                                                    // way.
                                                    FileOutputStream fos = new FileOutputStream(filePath + "/" + fileName);
                                                    b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                                    fos.flush();
                                                    fos.close();
                                                } catch (FileNotFoundException e1) {
                                                    e1.printStackTrace();
                                                } catch (IOException e1) {
                                                    e1.printStackTrace();
                                                }

                                                // The bitmap's memory is released here, so it must
                                                // not be used after this line.
                                                b.recycle();

                                                message.setImage(filePath + "/" + fileName);
                                                message.setUrl(content.getUrl());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    EventCim.Usr usr = eventCim.getUsr();
                    if (usr != null) {
                        message.setEid(usr.getEid());
                        message.setCid(usr.getCid());
                    }

                    EventCim.Ext ext = eventCim.getExt();
                    // Linkage is copied only when it is non-null, which differs from the Event
                    // path above.
                    if (ext != null && ext.getLinkage() != null) {
                        message.setLinkage(ext.getLinkage());
                        message.setHardLinkage(true);
                    }

                    // Issued even if no text or image was extracted, as long as the payload parsed
                    // as EventCim.
                    if (mIssueMessageListener != null) {
                        mIssueMessageListener.issue(message);
                    }

                }

            }
        }
    }

    private void dispatchIM(final String body) {
        String mid, time, from, to, data;
        // First split, with limit 5: the fifth part holds "format,content". The second split, with
        // limit 2, keeps commas in the content. For example, "m1,t1,A,B,text,hi, there" gives
        // format "text" and content "hi, there".
        String[] items = body.split(",", 5);
        if (items.length < 5) {
            Log.w(TAG, "dispatchIM() malformed body:" + body);
            return;
        }
        mid = items[0];
        time = items[1];
        from = items[2];
        to = items[3];
        data = items[4];

        items = data.split(",", 2);
        if (items.length < 2) {
            Log.w(TAG, "dispatchIM() malformed data:" + data);
            return;
        }
        String format, content;
        format = items[0];
        content = items[1];

        // Read for every message, so a tid changed in arguments takes effect at once.
        String tid = arguments.getTid();

        Message message = new Message();
        message.setType("im");
        message.setMid(mid);
        message.setTime(time);
        message.setFrom(from);
        message.setTo(to);

        // Any other format is issued below with only the type, mid, time, from and to set.
        switch (format) {
            case "cim":
                // getThings returns a new Things instead of null for an unknown tid, so in
                // practice the type check decides which branch runs.
                Things things = ThingsAgent.getInstance().getThingsManager().getThings(message.getFrom());
                if (things == null || things.getType() == null) {
                    message.setLocal(true);
                } else {
                    // When the sender is a known thing with a type, from and to are swapped. From
                    // here on, getTo() holds the original sender, and that is what the tid
                    // comparison below tests.
                    String temp = message.getFrom();
                    message.setFrom(message.getTo());
                    message.setTo(temp);
                    message.setLocal(false);
                }
                try {
                    IMCim imCim = new Gson().fromJson(items[1], IMCim.class);
                    if (imCim != null) {
                        if (imCim.getContent() != null) {
                            // Only "jpg" entries are handled. Each one overwrites image, url,
                            // target and format, so the last jpg entry wins. With no jpg entry,
                            // format stays unset and the message is issued with only its header
                            // fields.
                            for (int i = 0; i < imCim.getContent().size(); i++) {
                                IMCim.Content imCimContent = imCim.getContent().get(i);
                                String imCimContentFormat = imCimContent.getFormat();
                                if (imCimContentFormat != null && imCimContentFormat.equals("jpg")) {
                                    if (ActivityCompat.checkSelfPermission(app, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                        Bitmap b = decodeBitmap(imCimContent.getData());
                                        if (b != null) {

                                            String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + app.getPackageName() + "/thumb/";
                                            String fileName = System.currentTimeMillis() + ".jpg";
                                            File file = new File(filePath);
                                            if (!file.exists()) {
                                                file.mkdirs();
                                            }
                                            try {
                                                FileOutputStream fos = new FileOutputStream(filePath + "/" + fileName);
                                                b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                                fos.flush();
                                                fos.close();
                                            } catch (FileNotFoundException e1) {
                                                e1.printStackTrace();
                                            } catch (IOException e1) {
                                                e1.printStackTrace();
                                            }

                                            b.recycle();

                                            message.setImage(filePath + "/" + fileName);
                                            message.setUrl(imCimContent.getUrl());
                                        }
                                    }

                                    // Target 2 when the (possibly swapped) recipient equals this
                                    // tid. Otherwise target 1 for a "device" and 3 for a "group".
                                    // Any other type leaves the target unset.
                                    if (message.getTo().equals(tid)) {
                                        message.setTarget(2);
                                    } else {
                                        Things thingsTo = ThingsAgent.getInstance().getThingsManager().getThings(message.getTo());
                                        if (thingsTo != null && thingsTo.getType() != null) {
                                            if (thingsTo.getType().equals("device")) {
                                                message.setTarget(1);
                                                message.setLocal(false);
                                            } else if (thingsTo.getType().equals("group")) {
                                                message.setTarget(3);
                                                message.setLocal(false);
                                            }
                                        }
                                    }

                                    message.setFormat("cim");
                                }
                            }
                        }

                    }
                } catch (JsonSyntaxException e) {
                    // The message is still issued after a syntax error, with header fields and
                    // local set but no content.
                    e.printStackTrace();
                }
                break;
            case "cmd":
                // The command name is the first comma field of the content, and the interceptor
                // also gets the whole content. For example, "reboot,now" gives cmd "reboot".
                String cmd = items[1].split(",", 2)[0];
                if (interceptor != null) {
                    String msg = interceptor.intercept(app, cmd, items[1]);
                    // A null result from the interceptor drops the message: return skips the issue
                    // call at the end.
                    if (msg == null) {
                        return;
                    }

                    message.setContent(msg);
                    message.setFormat("cmd");
                    message.setCmd(cmd);
                    message.setTarget(1);
                }
                // Marked local whether or not an interceptor is set.
                message.setLocal(true);
                break;
            case "task":
                try {
                    IMTask task = new Gson().fromJson(items[1], IMTask.class);
                    if (task != null) {
                        IMTask.Case data1 = task.getCase();
                        // A task without a case is issued with no content.
                        message.setTarget(4);
                        message.setFormat(format);
                        message.setContent(data1 != null ? data1.getContent() : null);
                        message.setTaskType(task.getType());
                    }
                } catch (JsonSyntaxException e) {
                    // After a syntax error the message is still issued, with only its header
                    // fields and type.
                    e.printStackTrace();
                }
                break;
            case "text":
                message.setFormat("text");
                // For example, to == tid gives target 2. A "user" recipient gives target 2 and
                // local. A "group" recipient gives target 3, and local only when from == tid. An
                // unknown or untyped recipient stays at target 3 and is not local.
                if (message.getTo().equals(tid)) {
                    message.setTarget(2);
                } else {
                    message.setTarget(3);
                    Things thingsTo = ThingsAgent.getInstance().getThingsManager().getThings(message.getTo());
                    if (thingsTo != null && thingsTo.getType() != null) {
                        if (thingsTo.getType().equals("user")) {
                            message.setTarget(2);
                            message.setLocal(true);
                        } else if (thingsTo.getType().equals("group")) {
                            if (message.getFrom().equals(tid)) {
                                message.setLocal(true);
                            }
                        }
                    }
                }
                // The content is everything after the format field, commas included.
                message.setContent(items[1]);
                break;
            default:
        }
        // Reached by every IM that passed the header checks and was not dropped by the cmd
        // interceptor, whatever its format.
        if (mIssueMessageListener != null) {
            mIssueMessageListener.issue(message);
        }
    }
}
