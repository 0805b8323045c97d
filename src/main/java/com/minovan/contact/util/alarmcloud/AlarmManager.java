/*
 * Wraps the ThingsAgent and ThingsSDK cloud client behind one process-wide instance. initInstance
 * must run first: it initializes the agent and starts AppService, and login then authenticates
 * through the agent. Messages fetched with Request are transformed, appended to mMessageList and
 * checked for linkage data. That data either comes with the message or is built from a
 * linkage-configuration query, and playLinkage later reads it back. Device commands are
 * comma-separated strings pushed on the "im" channel for the device held in mThings. Other methods
 * build query and report URLs and handle the replies in anonymous Request callbacks.
 */
package com.minovan.contact.util.alarmcloud;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.welnonor.net.service.agent.ThingsAgent;
import com.welnonor.net.service.entity.Message;
import com.welnonor.net.service.entity.linkage.LinkageRule;
import com.welnonor.net.service.entity.linkage.LinkageRuleResult;
import com.welnonor.net.service.entity.message.Linkage;
import com.welnonor.net.service.entity.output.Output;
import com.welnonor.net.service.entity.stream.Stream;
import com.welnonor.net.service.entity.stream.VideoChannel;
import com.welnonor.net.service.entity.things.Runtime.Zones;
import com.welnonor.net.service.entity.things.Session;
import com.welnonor.net.service.entity.things.Things;
import com.welnonor.net.service.interceptor.CmdInterceptor;
import com.welnonor.net.service.listener.LoginListener;
import com.welnonor.net.service.request.Request;
import com.welnonor.net.service.utils.IpUtils;
import com.welnonor.net.service.utils.SPUtils;
import com.welnonor.sdk.ThingsSDK;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlarmManager {

    public final String AlarmManager_TAG = "警云Function";
    /**
     * The activity's base context is used for preference reads and writes and for message
     * transforms, and the activity starts AppService in the constructor.
     */
    private Activity activity;
    private Application application;

    /**
     * Guards logout: cancelLogin is called only while this flag is true.
     */
    public Boolean isLogin = false;

    /**
     * Returns null until initInstance has run, then the instance built by the most recent
     * initInstance call.
     */
    public static AlarmManager getInstance() {
        return instance;
    }

    private static AlarmManager instance;

    /**
     * 第一步：初始化
     */
    public static void initInstance(Application application, Activity activity) {
        // Each call replaces the instance, so calling it again re-initializes the agent, starts
        // the service again and begins with an empty message list.
        instance = new AlarmManager(application, activity);
    }

    /**
     * 构造方法
     */
    private AlarmManager(Application application, Activity activity) {
        // The list must exist before any request callback can reach parserMessage and append to
        // it.
        mMessageList = new ArrayList<>();
        this.application = application;
        this.activity = activity;

        // The agent is initialized before the service starts because AppService.onCreate registers
        // listeners and an interceptor on the agent's managers.
        ThingsAgent.getInstance().initialize(this.application);//初始化数据代理句柄
        activity.startService(new Intent(activity, AppService.class));//消息中心
    }


    /**
     * 第二步：登录
     */
    public void login(String account, String password, String ip, String port,LoginListener loginCallback) {
        // Delegates to the agent; the outcome arrives through loginCallback, not as a return
        // value.
        ThingsAgent.getInstance().login(account, password, ip, port, loginCallback);
    }

    //使用令牌登录
    public void loginWithToken(String token,String account,String ip,LoginListener loginCallback) {
        // Token variant of login: only the token, account and ip are passed, with no password or
        // port.
        ThingsAgent.getInstance().login(token,account,ip,loginCallback);
    }
    /**
     * 第三步：退出登录
     */
    public void logout() {
        if (isLogin) {
            ThingsAgent.getInstance().cancelLogin();
        }
    }

    /**
     * Reads the ability flags and the role from the agent's login arguments; the command methods
     * check ableVideo, ableDefense and ableBypass from the same object.
     */
    private void permission() {

        //获取权限
        ThingsAgent.getInstance().getArguments().getAble();
        ThingsAgent.getInstance().getArguments().getRole();
    }

    /**
     * 获取设备列表
     */
    public List<Things> getDeviceList() {
        // Fetches things of type "device". For each one it reads the status fields and resets the
        // unread counter stored in SharedPreferences, then returns the same list. getDataTime()
        // must hold at least two entries: index 0 is the arm time and index 1 the disarm time.
        List<Things> listThings = ThingsAgent.getInstance().getThingsManager().getThingsList("device");

        for (int i = 0 ; i < listThings.size() ; i ++) {
            Things things = listThings.get(i);

            String tid = things.getTid();//设备tid
            String name = things.getName();//设备名称
            boolean online = things.isOnline();//设备在线状态
            String deployTime = things.getDataTime()[0];//布防时间
            String disarmTime = things.getDataTime()[1];//撤防时间
            things.getDeviceState();//设备状态
            boolean armState = things.getZoneState().isAlarm();//设备布撤防状态

            // The counter key is the tid followed by "unreadMessageCount", so tid T1 uses key
            // T1unreadMessageCount; reading then writing 0 clears the count on every fetch.
            int unreadMessageCount = SPUtils.getIntPref(activity.getBaseContext(), tid + "unreadMessageCount");
            SPUtils.saveIntPref(activity.getBaseContext(), tid + "unreadMessageCount", 0);
        }

        return listThings;
    }


    /**
     * 获取设备的历史消息
     */
    private void getDeviceHistoryMessage() {
        String tid = "COWN-36Q-SM-LP2";
        int limit = 10;

        // The path carries the device id and the page size, e.g. tid T1 with limit 10 gives
        // /message/last?of=T1&limit=10.
        String message = "/message/last" + "?of=" + tid + "&limit=" + limit;

        new Request<MessageResult>(message) {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(MessageResult messageResult) {
                // A null result is dropped; otherwise the list goes to parserMessage, which
                // transforms, stores and checks the messages.
                if (messageResult != null) {
                    parserMessage(messageResult.getResult());
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onFailure(int code, String desc) {
                super.onFailure(code, desc);
            }

            @Override
            public void onResponse(int responseCode, String desc, String raw) {
            }
        }.send();
    }

    public String getArgumentsSession() {
        // Returns the current session string from the agent's arguments and logs it.
        String session = ThingsAgent.getInstance().getArguments().getSession();
        Log.d("AlarmManager","getArgumentsSession: "+session);
        return session;
    }

    /**
     * Every message passed to parserMessage is appended here in order; playLinkage reads element 0
     * from this list.
     */
    private List<Message> mMessageList;//原始消息数据
    /**
     * Device that the command, video and record methods dereference directly;
     * checkMessageHasLinkageAlarm fills device data only when it is non-null.
     */
    private Things mThings;

    private void parserMessage(List<Message> messageList) {
        // Each message is first transformed in place with a CmdInterceptor and the activity's
        // context, and only then are its source, target, time, client id and content read.
        for (int i = 0; i < messageList.size(); i++) {
            Message message = messageList.get(i);
            //转换
            message.transform(activity.getBaseContext(), new CmdInterceptor());

            String from = message.getFrom();//消息来源
            String to = message.getTo();//消息去向
            String time = message.getTime();//消息时间
            if (message.getCid() != null) {//客户端标识
                int cidType = IpUtils.getCidType(message.getCid());
            }

            String content = message.getContent();//文本内容
            if (message.getImage() != null) {
                message.getImage();//图片内容(本地压缩)
                int port = 0;
                // When the picture port is 0, the main port string is parsed instead; a
                // non-numeric port makes Integer.parseInt throw NumberFormatException.
                if (ThingsAgent.getInstance().getArguments().getPicturePort() == 0) {
                    port = Integer.parseInt(ThingsAgent.getInstance().getArguments().getPort());
                }
                String addr = ThingsAgent.getInstance().getArguments().getIp();
                String url = message.getUrl();//图片URL
                String session = ThingsAgent.getInstance().getArguments().getSession();//拼接参数
            }
        }

        // Messages are stored only after all of them are transformed, and the linkage checks run
        // afterwards, so each check sees transformed data.
        mMessageList.addAll(messageList);
        for (Message message : messageList) {
            checkMessageHasLinkageAlarm(message);
        }
    }

    /**
     * 判断消息是否有联动
     */
    private void checkMessageHasLinkageAlarm(Message msg) {
        // There are two paths. A message with code "8" that already carries a linkage gets its tid
        // and device name filled in from mThings, on each extra as well. Otherwise, when uid and
        // cid are both non-empty, the linkage configuration is queried and a new linkage is
        // attached when the reply arrives. A null code skips both paths.
        if (msg == null) return;
        if (msg.getCode() == null) return;
        if (msg.getCode().equals("8") && msg.getLinkage() != null) {
            //服务器端联动
            //如果消息的设备信息，则重新填充设备数据
            if (mThings != null) {
                // The message's target becomes the linkage tid.
                msg.getLinkage().setTid(msg.getTo());
                msg.getLinkage().setDeviceName(mThings.getName());

                //多联动； 填充设备数据
                if (msg.getLinkage().getExtras() != null && msg.getLinkage().getExtras().size() > 0) {
                    for (Linkage link : msg.getLinkage().getExtras()) {
                        link.setDeviceName(mThings.getName());
                        link.setTid(msg.getTo());
                    }
                }
            }
            // Code-8 messages return here, so they never reach the remote query.
            return;
        } else if (!TextUtils.isEmpty(msg.getUid()) && !TextUtils.isEmpty(msg.getCid())) {
            //有联动设置的设备；
            String uid = msg.getUid();
            String cid = msg.getCid();
            // Example: uid U1 and cid C1 give /als/config/query?clientid=U1&cid=C1.
            String url = "/als/config/query" + "?clientid=" + uid + "&cid=" + cid;
            new Request<LinkageRuleResult>(url) {
                @Override
                public void onSuccess(LinkageRuleResult linkageRuleResult) {
                    super.onSuccess(linkageRuleResult);

                    if (linkageRuleResult != null && linkageRuleResult.getResult() != null) {
                        Map<String, List<LinkageRule>> linkageRuleMap = linkageRuleResult.getResult();
                        if (linkageRuleMap != null && linkageRuleMap.size() > 0) {
                            // Rules from every map key are flattened into this one list, and null
                            // rules are skipped.
                            ArrayList<Linkage> list = new ArrayList<>();
                            Linkage linkage = null;
                            // Every generated linkage carries the eid of the originating message.
                            String coid = msg.getEid();

                                List<LinkageRule> linkageRuleList = null;
                                for (String key : linkageRuleMap.keySet()) {
                                    linkageRuleList = linkageRuleMap.get(key);
                                    if (linkageRuleList != null && linkageRuleList.size() > 0) {
                                        for (LinkageRule linkageRule : linkageRuleList) {
                                            if (linkageRule == null) continue;

                                            linkage = new Linkage();
                                            linkage.setTid(linkageRule.getVideotid());
                                            linkage.setChannelName(linkageRule.getChannelname());
                                            linkage.setCh(linkageRule.getChannel());
                                            linkage.setEid(coid);
                                            // Clip timing comes from the rule: with beforesec 10,
                                            // delay 2 and aftersec 20, start is 10 - 2 = 8 and
                                            // duration is 10 + 20 = 30.
                                            linkage.setStart(linkageRule.getBeforesec() - linkageRule.getDelay());
                                            linkage.setDuration(linkageRule.getBeforesec() + linkageRule.getAftersec());
                                            linkage.setT_alarm(String.valueOf(0L));

                                            // The device name is looked up by the rule's video
                                            // tid; when the agent has no such thing, the name
                                            // stays unset.
                                            Things things = ThingsAgent.getInstance().getThingsManager().getThings(linkage.getTid());
                                            if (things != null) {
                                                linkage.setDeviceName(things.getName());
                                            }
                                            list.add(linkage);
                                        }
                                    }
                                }

                                // The collected linkages become the extras of a new wrapper that
                                // replaces the message's linkage. This happens even when every
                                // rule list was empty, which leaves empty extras.
                                linkage = new Linkage();
                                linkage.setExtras(list);
                                msg.setLinkage(linkage);
                            }
                    }
                }
            }.send();
        }
    }

    /**
     * 播放联动
     */
    private void playLinkage() {
        // Works on the first stored message only; the list must be non-empty, or get(0) throws
        // IndexOutOfBoundsException.
        Message msg = mMessageList.get(0);
        if (msg.getLinkage() != null) {
            Linkage linkage = msg.getLinkage();
            if (linkage == null) return;
            String server = "http://" + ThingsAgent.getInstance().getArguments().getIntranetIP() + ":" + ThingsAgent.getInstance().getArguments().getIntranetPort();
            linkage.setServer(server);

            // A missing tid falls back to the message's sender.
            if (TextUtils.isEmpty(linkage.getTid())) {
                linkage.setTid(msg.getFrom());
            }

            // When there are extras, only the extras are passed on and the wrapper itself is left
            // out; otherwise the list holds the single linkage.
            ArrayList<Linkage> list = new ArrayList<>();
            //普通的联动
            if (linkage.getExtras() != null && linkage.getExtras().size() > 0) {
                list.addAll(linkage.getExtras());
                for (Linkage lk : list) {
                    lk.setServer(server);
                    if (TextUtils.isEmpty(lk.getTid())) {
                        lk.setTid(msg.getFrom());
                    }
                }
            } else {
                list.add(linkage);
            }

            playLinkage(list);

        }
    }

    /**
     * 默认播放联动设备第一个设备通道
     */
    private void playLinkage(ArrayList<com.welnonor.net.service.entity.message.Linkage> linkage) {
        // Uses element 0, so the list needs at least one linkage. It returns early without an eid;
        // otherwise it forms the clip query URL from the server base plus /cms/query-clip-by-tag
        // and URL-encodes the eid.
        String deviceName = null, channelName = null;
        Linkage lk = null;

        //  默认播放第一个
        lk = linkage.get(0);
        deviceName = lk.getDeviceName();
        channelName = lk.getChannelName();

        String eid = lk.getEid();
        if (TextUtils.isEmpty(eid)) return;
        String querycmd = lk.getServer() + "/cms/query-clip-by-tag";
        String session = ThingsAgent.getInstance().getArguments().getSession();
        String value = null;
        try {
            // Java platforms must support UTF-8, so the catch is not expected to run; if it did,
            // value would stay null.
            value = URLEncoder.encode(eid, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void playLinkage(Linkage linkage) {
        linkage.getTimeAlarm();
    }


    /**
     * 推送抓拍命令
     */
    private void capture() {

        //判断配置
        if (!ThingsAgent.getInstance().getArguments().getAble().ableVideo) return;
        // Runs only when the video ability is enabled and uses the first video channel, so the
        // channel list must be non-empty.
        List<Integer> channelList = mThings.getVideoChannels();
        Integer channel = channelList.get(0);
        // Example: tid T1 and channel 2 give T1,,cmd,capture,0,*.ch2,0,1.
        String cmd = mThings.getTid() + ",,cmd,capture,0,*.ch" + channel + ",0,1";
        ThingsSDK.pushMessage(cmd, "im");//td,,cmd,capture,0,*.ch0,0,1
    }

    /**
     * 布撤防
     */
    private void away() {
        // Needs the defense ability; the pushed command is the tid followed by ,,cmd,away,1234,.
        if (!ThingsAgent.getInstance().getArguments().getAble().ableDefense) return;
        ThingsSDK.pushMessage(mThings.getTid() + ",,cmd,away,1234,", "im");//td,,cmd,away,1234,
    }

    /**
     * 旁路指定防区
     */
    private  void pass(){
        List<Zones> list = new ArrayList<Zones>();
        // Zones are read from the runtime of session "1" only when each link of this chain is
        // non-null. Each zone takes its map key as its id and is inserted at index 0, so the list
        // is in reverse iteration order.
        if (mThings.getSessions() != null && mThings.getSessions().get("1") != null && ((Session) mThings.getSessions().get("1")).getRuntime() != null && ((Session) mThings.getSessions().get("1")).getRuntime().getZones() != null) {
            Map<String, Zones> temp = ((Session) mThings.getSessions().get("1")).getRuntime().getZones();
            for (String id : temp.keySet()) {
                Zones zones = temp.get(id);
                zones.setId(id);
                list.add(0, zones);
            }
        }

        // Session 1 must expose at least one zone, or get(0) throws.
        Zones zones = list.get(0);
        String name = zones.getName();
        String id = zones.getId();
        long t_stat = zones.getT_stat();
        String stat = zones.getStat();


        if (!ThingsAgent.getInstance().getArguments().getAble().ableBypass) return;
        // A zone whose stat is "bypass" gets unbypass and any other stat gets bypass, e.g. tid T1
        // with zone z2 in bypass gives T1,,cmd,unbypass,1234,z2.
        String cmd = mThings.getTid() + ",,cmd," + (stat.equals("bypass") ? "un" : "") + "bypass" + ",1234" + "," + id;//ptd1,,cmd,bypass,1234,z2
        ThingsSDK.pushMessage(cmd, "im");
        // Follows with get,status,all so the device reports its state after the change.
        String getcmd = mThings.getTid() + ",,cmd," + "get" + "," + "status" + "," + "all";
        ThingsSDK.pushMessage(getcmd, "im");
    }

    /**
     * 开启或关闭输出
     */
    private void output(){
        // The outputs come as a JSON object synced under sessions.1.runtime.outputs and keyed by
        // output name.
        String value = ThingsSDK.getSyncVar(mThings.getTid(), "sessions.1.runtime.outputs");
        List<Output> list = new ArrayList<Output>();
        Output Output_ = null;
        if (!TextUtils.isEmpty(value)) {
            Gson gson = new Gson();
            Map<String, Output> outputsMap = gson.fromJson(value, new TypeToken<Map<String, Output>>() {
            }.getType());
            if (outputsMap != null) {
                for (String s : outputsMap.keySet()) {
                    Output_ = outputsMap.get(s);
                    // The map key is copied into each Output as its name.
                    Output_.setOutput(s);
                    list.add(Output_);
                }
            }
        }

        // At least one output must have been parsed, or get(0) throws.
        final Output output = list.get(0);
        String name = output.getOutput();
        int stat = output.getStat();
        // Sends output-action, then output-reset, then a status request, e.g. tid T1 gives
        // T1,,cmd,output-action,,10 first.
        String cmd = mThings.getTid() + ",,cmd," + "output-action" + "," + "" + "," + "10";//输出开
        ThingsSDK.pushMessage(cmd, "im");
        cmd = mThings.getTid() + ",,cmd," + "output-reset" + "," + "" + "," + "";//输出复位
        ThingsSDK.pushMessage(cmd, "im");
        String getcmd = mThings.getTid() + ",,cmd," + "get" + "," + "status" + "," + "all";
        ThingsSDK.pushMessage(getcmd, "im");
    }

    /**
     * 播放视频
     */
    private void video() {
        // Takes the first video channel and reads the mode of its first stream when it has any
        // streams.
        VideoChannel videoChannel = (VideoChannel) mThings.getVideoChannelList().get(0);
        String videoName = videoChannel.getName();
        List<Stream> streamList = videoChannel.getStreamList();
        if (streamList != null && streamList.size() > 0) {
            Stream stream = streamList.get(0);
            stream.getMode();
        }
    }

    private void record(){
        Integer channelId = (Integer) mThings.getVideoChannels().get(0);
        // The record query goes to the device's own address, read from the synced variable
        // sessions.1.addr.
        String addr = ThingsSDK.getSyncVar(mThings.getTid(), "sessions.1.addr");

        String curDate = "20220215";
        // from and to carry the same day string, so the query covers a single day of the first
        // video channel.
        new Request<DetRecordResult>(addr,"/record/query-by-time-range?ch="+channelId+"&from="+curDate+"&to="+curDate) {
            @Override
            public void onSuccess(DetRecordResult detRecordResult) {
                super.onSuccess(detRecordResult);
                if (detRecordResult == null || detRecordResult.getResult() == null) {
                    return;
                }
                // A null response or null result list returns early before this cast of the first
                // record to DetRecord.
                DetRecord detRecord = (DetRecord) detRecordResult.getResult().get(0);
                detRecord.getFile();
            }
        }.send();
    }

    /**
     * 用户查询
     */
    private void userSearch(){
        String tagName = "addr";
        String tagValue = "地址";
        // Searches clients by one tag, giving /acw/query?type=searchclient&addr= followed by the
        // tag value.
        String url = "/acw/query" + "?type=searchclient&" + tagName + "=" + tagValue;
        new Request<QuerySearch>(url) {
            @Override
            public void onSuccess(QuerySearch querySearch) {
                super.onSuccess(querySearch);
                if (querySearch == null || querySearch.getResult() == null) return;
                List<Map<String, String>> userList = querySearch.getResult();
                List<String> showList = new ArrayList<>();
                StringBuilder stringBuilder;
                // Each result map becomes a block of name：value lines, and trim removes the final
                // newline.
                for (Map<String, String> stringStringMap : userList) {
                    stringBuilder = new StringBuilder();
                    for (String name : stringStringMap.keySet()) {
                        stringBuilder.append(name);
                        stringBuilder.append("：");
                        stringBuilder.append(stringStringMap.get(name));
                        stringBuilder.append("\n");
                    }
                    showList.add(stringBuilder.toString().trim());
                }


                //获取到的用户编号
                String querySearchResult = showList.get(0);
                // showList.get(0) needs at least one result. The pattern wants the label 用户编号, one
                // separator from [:|：] and eight characters from 0-9, A-E or a-e. substring(5)
                // drops the four label characters and the separator, so 用户编号：0001ABCD gives
                // 0001ABCD. Without a match the whole block is kept.
                if (!TextUtils.isEmpty(querySearchResult)) {
                    Pattern r = Pattern.compile("用户编号[:|：][0-9A-Ea-e]{8}");
                    Matcher m = r.matcher(querySearchResult);
                    if (m.find()) {
                        querySearchResult = m.group().substring(5);
                    }
                }
            }
        }.send();
    }
    /**
     * 用户详情
     *
     * @param id 用户编号
     */
    private void userDetail(String id) {
        String url;
        // Example: id 0001ABCD gives /acw/query?zone=1&cont=1&id=0001ABCD&ver=139.
        url = "/acw/query" + "?zone=" + 1 + "&cont=" + 1 + "&id=" + id + "&ver=" + 139;

        new Request<Object>(url) {
            @Override
            public void onResponse(int responseCode, String desc, String raw) {
                super.onResponse(responseCode, desc, raw);
            }
        }.send();
    }
    /**
     * Returns false for nine fixed field labels, such as 用户编号 and 防区号, and true for any other
     * name; name must be non-null.
     */
    private boolean ableEdit(String name) {
        return !name.equals("用户编号") && !name.equals("防区号") && !name.equals("联系人序号") &&
                !name.equals("保修截止日期") && !name.equals("管理费终止日期") && !name.equals("42代码") && !name.equals("分中心") && !name.equals("主机编号") && !name.equals("分区布防");
    }

    /**
     * 用户编辑
     */
    private void editUser() {
        String data = null;
        try {
            String jsonStr = "{\"client\":{\"负责人\":\"负责人1\",\"地址\":\"地址1\"},\"cont\":[{\"姓名\":\"5\",\"电话1\":\"5\",\"电话\":\"5\",\"联系人序号\":\"5\"}],\"zone\":[{\"防区号\":\"16\",\"防区位置\":\"地址位置\",\"报警类型\":\"紧急\",\"探头型号\":\"型号\",\"探头类型\":\"类型\",\"入网日期\":\"2022-2-15\"}]}";
            // The JSON holds client, cont and zone sections and is URL-encoded as UTF-8, so its
            // braces, quotes and non-ASCII keys fit into the data parameter.
            data = URLEncoder.encode(jsonStr, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String url = "/acw/report" + "?type=clientdata&id=" + "当前资料的用户编号" + "&data=" + data;
        new Request<Object>(url) {
            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);
            }
        }.send();
    }

    /**
     * 上报坐标
     */
    private void map() {
        double[] loc = new double[2];
        // loc is a new zero-filled array, so the URL carries lat=0.0&lon=0.0.
        String url = "/acw/report" + "?type=clientlocation&id=当前资料的用户编号&lat=" + loc[0] + "&lon=" + loc[1];
        new Request<Object>(url) {
            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);
            }
        }.send();
    }

    /**
     * 查询报警记录
     */
    private void alarmRecord() {
        String id = "00000001";
        String starttime = "2022-02-16 00:00:00";
        String endtime = "2022-02-16 23:59:59";
        String pageIndex = String.valueOf(1);
        String desc = String.valueOf(1);

        // Builds an alarm-history query for one user id over a start and end time, with page index
        // and sort flag passed as strings.
        String url = "/acw/query" + "?type=alarm&id=" + id +
                "&starttime=" + starttime + "&endtime=" + endtime +
                "&pageIndex=" + pageIndex + "&desc=" + desc;
        new Request<Object>(url) {
            @Override
            public void onResponse(int responseCode, String desc, String raw) {
                super.onResponse(responseCode, desc, raw);
            }
        }.send();
    }

}
