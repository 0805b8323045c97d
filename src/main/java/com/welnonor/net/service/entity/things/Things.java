/*
 * Holds one device record (id, name, part id, online flag and a map of sessions) and derives its
 * video channels, streams, zones, arming state and access details from it. Most derived values are
 * read anew on each call from ThingsSDK.getSyncVar, keyed by the tid and a dotted path under
 * "sessions.<index>.runtime", and are often JSON that Gson parses into maps; the rest come from
 * the Session and Runtime objects in the sessions map. The session index is the first key of that
 * map, or "0" without one, though several lookups name session "1" directly. A part id equal to
 * PART_DEVICE_VIDEO selects the areas and zones structures of the runtime, while other parts use
 * pnl variables and the Z map. Nothing is cached, so each result reflects the sync variables at
 * the moment of the call.
 */
package com.welnonor.net.service.entity.things;

import android.text.TextUtils;

import com.welnonor.net.service.entity.Channel;
import com.welnonor.net.service.entity.audio.Audio;
import com.welnonor.net.service.entity.stream.Stream;
import com.welnonor.net.service.entity.stream.VideoChannel;
import com.welnonor.net.service.entity.zone.ZoneState;
import com.welnonor.net.service.utils.IpUtils;
import com.welnonor.sdk.ThingsSDK;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Being Serializable, the object can be serialized only if the Session values held in sessions can
 * be serialized too; otherwise Java serialization throws NotSerializableException.
 */
public class Things implements Serializable {
	
	/**
	 * Part ids are compared as strings with getPartId(); within this class only PART_DEVICE_VIDEO,
	 * plus the literals "1100", "1101" and "1104" in getDataTime, change what a method does.
	 */
	public static final String PART_NOTHING = "0";// 无此属性
	public static final String PART_SERVER = "10";// 服务器
	public static final String PART_USER = "20";// 管理员用户
	public static final String PART_CASE_GROUP = "41";// 安防单元对象
	public static final String PART_GENERAL_GROUP = "40";// 组对象
	public static final String PART_CENTER_INTERFACE = "100";// 集中器接口设备
	public static final String PART_IPR = "101";// 远程传输设备
	public static final String PART_SERVER_PICTURE = "102";// 图片服务器
	public static final String PART_SERVER_NVS = "103";// 视频存储器
	public static final String PART_CENTER_INTERFACE_SERVER = "104";// 接口服务器
	public static final String PART_CENTER_INTERFACE_CASE = "200";// 集中器接口分区
	public static final String PART_CENTER_DATA_BACKGROUND_SERVER = "108";// 数据后台服务
	public static final String PART_CENTER_LINKAGE_SERVER = "109";//联动方案控制对象
	public static final String PART_VIRTUAL_MSG = "1000";//虚拟消息
	public static final String PART_VIRTUAL_DEFENSE = "1001";//虚拟设防
	public static final String PART_VIRTUAL_BYPASS = "1002";//虚拟旁路
	public static final String PART_THIRD_LOCK_SERVER = "105";//锁主机服务器
	public static final String PART_THIRD_PARTY_SERVER = "106";//第三方服务器

	// 设备部位ID
	public static final String PART_DEVICE_GENERAL = "1100";
	public static final String PART_DEVICE_VIDEO = "2000";

	// 设备状态
	public static final int DEVICE_STATUS_AWAY = 1; // 离开
	public static final int DEVICE_STATUS_OPEN = 2; // 打开
	public static final int DEVICE_STATUS_NR = 3; // 未准备
	/**
	 * NK_ON and NK_OFF are what getDeviceState falls back to, chosen by the online flag, when no
	 * state string is found or none matches.
	 */
	public static final int DEVICE_STATUS_NK_ON = 4; // 网络连接
	public static final int DEVICE_STATUS_NK_OFF = 5; //网络断开

	/**
	 * The tid serves both ways: its prefix decides the device family, and it is the first argument
	 * of every ThingsSDK.getSyncVar lookup below.
	 */
	private String tid;
	private String name;
	private String type;// 主机父类型
	private String part_id;// 部位ID
	private String foreignkey;
	/**
	 * Read by getDeviceState, which returns NK_ON or NK_OFF from it when no state string is
	 * usable.
	 */
	private boolean online;// 主机在线状态
	private boolean isSelected;
	/**
	 * The first key of this map becomes the session index in sync-variable paths; its values feed
	 * getSession().
	 */
	private Map<String, Session> sessions;
	private String t_on_off_line;// 上下线时间
	private String cmdPassword; //操作主机密码
	private int huaMaiTreeID;
	private String lastMid;

	private String tag;

	/**
	 * Builds a list from the "ch"-prefixed keys of the videos JSON object, in the order the parsed
	 * map yields them, with no sorting; an absent or empty variable parses to null and gives an
	 * empty list.
	 */
	public List<Integer> getChannelList() {
		List<Integer> mChannels = new ArrayList<>();
		String video = ThingsSDK.getSyncVar(getTid(), "sessions." + getSessionIndex() + ".runtime.devs.videos");
		Gson gson = new Gson();
		Type type = new TypeToken<Map<String, Object>>() {
		}.getType();
		Map<String, Object> map = gson.fromJson(video, type);
		if (map != null) {
			Set<String> keySet = map.keySet();
			Iterator iterator = keySet.iterator();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				if (key.startsWith("ch")) {
					// Splitting on runs of non-digits leaves an empty first element, so "ch3"
					// gives ["", "3"]; "ch" with no digits yields no second part and is skipped.
					String[] parts = key.split("(?:\\D+)");
					if (parts.length > 1) {
						int channel = Integer.parseInt(parts[1]);
						// Values are zero-based: "ch1" becomes 0 and "ch3" becomes 2, unlike
						// getVideoChannels, which keeps 1 and 3.
						mChannels.add(channel - 1);
					}
				}
			}
		}
		return mChannels;
	}

	public boolean isEZDevice()
	{
		// A null or empty tid fails all three prefix checks, so each of these returns false for
		// it.
		return !TextUtils.isEmpty(getTid()) && getTid().startsWith("EZ");
	}

	public boolean isHuaMaiDevice()
	{
		return !TextUtils.isEmpty(getTid()) && getTid().startsWith("HM");
	}

	public boolean isLeChangeDevice()
	{
		return !TextUtils.isEmpty(getTid()) && getTid().startsWith("LC");
	}

	public boolean isWelnonorDevice()
	{
		// An empty tid is not null and matches no prefix, so it counts as this family; only a null
		// tid returns false.
		boolean isOpenEZ = getTid() != null && !isLeChangeDevice() && !isHuaMaiDevice() && !isEZDevice();
		return isOpenEZ;
	}
	public String getAccessToken() {
		// Returns the raw string, or whatever getSyncVar gives when the path is absent;
		// getLCAbility and getAppKey read sibling fields of the same access object.
		return ThingsSDK.getSyncVar(getTid(), "sessions." + getSessionIndex() + ".runtime.devs.videos.default.access.token");
	}

	/**
	 * Reads the same getDeviceId() as getEZDeviceSerial; every link in the chain is null-checked,
	 * so a missing one returns null.
	 */
	public String getLCDeviceId() {
		String deviceSN = null;
		if (getSessions() != null) {
			if (getSession() != null) {
				if (getSession().getRuntime() != null) {
					if (getSession().getRuntime().getDevs() != null) {
							deviceSN = getSession().getRuntime().getDevs().getDeviceId();
					}
				}
			}
		}
		return deviceSN;
	}

	public String getLCAbility() {
		return ThingsSDK.getSyncVar(getTid(), "sessions." + getSessionIndex() + ".runtime.devs.videos.default.access.ability");
	}

	public String getEZDeviceSerial() {
		String deviceSN = null;
		if (getSessions() != null) {
			if (getSession() != null) {
				if (getSession().getRuntime() != null) {
					if (getSession().getRuntime().getDevs() != null) {
						deviceSN = getSession().getRuntime().getDevs().getDeviceId();
					}
				}
			}
		}
		return deviceSN;
	}

	public String getAppKey() {
		return ThingsSDK.getSyncVar(getTid(), "sessions." + getSessionIndex() + ".runtime.devs.videos.default.access.appKey");
	}

	public boolean isEZEncrypt() {
		String isEncrypt = ThingsSDK.getSyncVar(getTid(), "sessions." + getSessionIndex() + ".runtime.devs.videos.default.access.isEncrypt");
		// Only the exact string "1" counts as encrypted; "true", empty or absent all give false.
		return "1".equals(isEncrypt);
	}

	/**
	 * getChannels never returns null, so the check always passes; the result is the number of the
	 * first key the map yields that has digits, e.g. "ch2" gives 2, or 0 when there are no channel
	 * keys.
	 */
	public int getEZChannelIndex() {
		Map<String, Object> ch = getChannels();
		if (ch != null) {
			Set<String> keySet = ch.keySet();
			Iterator iterator = keySet.iterator();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				String[] parts = key.split("(?:\\D+)");
				if (parts.length > 1) {
					return Integer.parseInt(parts[1]);

				}
			}
		}
		return 0;
	}

	/**
	 * Returns only the "ch"-prefixed entries of the videos object, with their parsed JSON values,
	 * in a new HashMap; on missing data the map is empty rather than null.
	 */
	public Map<String, Object> getChannels() {
		String video = ThingsSDK.getSyncVar(getTid(), "sessions." + getSessionIndex() + ".runtime.devs.videos");
		Gson gson = new Gson();
		Type type = new TypeToken<Map<String, Object>>() {
		}.getType();
		Map<String, Object> map = gson.fromJson(video, type);
		Map<String, Object> mChannels = new HashMap<>();
		if (map != null) {
			Set<String> keySet = map.keySet();
			Iterator iterator = keySet.iterator();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				if (key.startsWith("ch")) {
					mChannels.put(key, map.get(key));
				}
			}
		}
		return mChannels;
	}

	public List<Integer> getVideoChannels() {
		List<Integer> mChannels = new ArrayList<>();
		String video = ThingsSDK.getSyncVar(getTid(), "sessions." + getSessionIndex() + ".runtime.devs.videos");
		Gson gson = new Gson();
		Type type = new TypeToken<Map<String, Object>>() {
		}.getType();
		Map<String, Object> map = gson.fromJson(video, type);
		if (map != null) {
			Set<String> keySet = map.keySet();
			Iterator iterator = keySet.iterator();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				if (key.startsWith("ch")) {
					// Dropping the first two characters keeps the number as written, so "ch4"
					// gives 4; a key such as "ch4a" throws NumberFormatException, which is caught
					// and the key skipped.
					key = key.substring(2);
					try {
						int channel = Integer.parseInt(key);
						mChannels.add(channel);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
		}
		Collections.sort(mChannels);//按摄像头的序号排序
		return mChannels;
	}

	/**
	 * Maps a state string to one of the DEVICE_STATUS codes. For video parts the string is the
	 * first non-null area stat of the session runtime; for other parts it comes from the pnl sync
	 * variables. A null part id or missing data leaves it null.
	 */
	public int getDeviceState() {
		String deviceStat = null;
		if (getPartId() != null) {
			if (getPartId().equals(PART_DEVICE_VIDEO)) {
				if (getSession() != null) {
					if (getSession().getRuntime() != null) {
						if (getSession().getRuntime().getAreas() != null) {
							Map<String, Runtime.Areas> areasMap = getSession().getRuntime().getAreas();
							for (String key : areasMap.keySet()) {
								deviceStat = areasMap.get(key).getStat();
								if (deviceStat != null) {
									break;
								}
							}
						}
					}
				}
			} else {
				// Three paths are tried in order, and each is used only if the one before is
				// empty: pnl.r.s.s, then pnl.r.s, then pnl.s.s.
				deviceStat = ThingsSDK.getSyncVar(getTid(), "sessions." + getSessionIndex() + ".runtime.pnl.r.s.s");
				if (TextUtils.isEmpty(deviceStat)) {
					deviceStat = ThingsSDK.getSyncVar(getTid(), "sessions." + getSessionIndex() + ".runtime.pnl.r.s");
					if (TextUtils.isEmpty(deviceStat)) {
						deviceStat = ThingsSDK.getSyncVar(getTid(), "sessions." + getSessionIndex() + ".runtime.pnl.s.s");
						if (TextUtils.isEmpty(deviceStat)) {
							deviceStat = null;
						}
					}
				}
			}
		}
		if (TextUtils.isEmpty(deviceStat)) {
			return isOnline() ? DEVICE_STATUS_NK_ON : DEVICE_STATUS_NK_OFF;
		} else {
			// All six arming and delay strings collapse to AWAY; for example "stay delay" returns
			// 1, "open" returns 2, "nr" returns 3, and any other string uses the online flag.
			switch (deviceStat) {
				case "away":
				case "stay":
				case "stay delay":
				case "away delay":
				case "away entery delay":
				case "stay entery delay":
					return DEVICE_STATUS_AWAY;
				case "open":
					return DEVICE_STATUS_OPEN;
				case "nr":
					return DEVICE_STATUS_NR;
				default:
					return isOnline() ? DEVICE_STATUS_NK_ON : DEVICE_STATUS_NK_OFF;
			}
		}
	}

	/**
	 * Flags accumulate across all zones and are never cleared, so one zone in "alarm" and another
	 * in "bypass" set both; statuses not listed set nothing, and with no zone data every flag
	 * keeps the value ZoneState starts with.
	 */
	public ZoneState getZoneState() {
		ZoneState deviceZoneState = new ZoneState();
		if (getPartId() != null && getPartId().equals(PART_DEVICE_VIDEO) && getSessions() != null
				&& getSession() != null && getSession().getRuntime() != null
				&& getSession().getRuntime().getZones() != null) {
			Map<String, Runtime.Zones> areasMap = getSession().getRuntime().getZones();
			for (String key : areasMap.keySet()) {
				Runtime.Zones z = areasMap.get(key);
				String deviceZone = z.getStat();
				if (deviceZone != null)
					switch (deviceZone) {
						case "alarm":
							deviceZoneState.setAlarm(true);
							break;
						case "open":
							deviceZoneState.setOpen(true);
							break;
						case "away":
							deviceZoneState.setAway(true);
							break;
						case "na":
							deviceZoneState.setUnknown(true);
							break;
						case "nr":
							deviceZoneState.setUnReady(true);
							break;
						case "bypass":
							deviceZoneState.setByPass(true);
							break;
					}
			}
		} else if (getSessions() != null && getSession() != null && getSession().getRuntime() != null
				&& getSession().getRuntime().getZ() != null) {
			// Reached by non-video parts, and also by a video part whose Zones map is null, which
			// then reads the Z map instead.
			Map<String, Runtime.Z> areasMap = getSession().getRuntime().getZ();
			for (String key : areasMap.keySet()) {
				Runtime.Z z = areasMap.get(key);
				String deviceZone = z.getStatus();
				// As in the branch above, a zone with a null status sets no flag.
				if (deviceZone != null)
					switch (deviceZone) {
						case "alarm":
							deviceZoneState.setAlarm(true);
							break;
						case "open":
							deviceZoneState.setOpen(true);
							break;
						case "away":
							deviceZoneState.setAway(true);
							break;
						case "na":
							deviceZoneState.setUnknown(true);
							break;
						case "nr":
							deviceZoneState.setUnReady(true);
							break;
						case "bypass":
							deviceZoneState.setByPass(true);
							break;
					}
			}
		}
		return deviceZoneState;
	}

	/**
	 * Splits a timestamp-like string on spaces into two slots: element 0 takes the text before the
	 * first space and element 1 the text after it. "A B" gives ["A", "B"], and a value without a
	 * space fills only element 0. Without a value both stay null.
	 */
	public String[] getDataTime() {
		String[] st = new String[2];
		if (getPartId() != null && getPartId().equals(PART_DEVICE_VIDEO) && getSession() != null
				&& getSession().getRuntime() != null && getSession().getRuntime().getAreas() != null) {
			Runtime.Areas area = null;
			Map<String, Runtime.Areas> areasMap = getSession().getRuntime().getAreas();
			for (String key : areasMap.keySet()) {
				area = areasMap.get(key);
				if (area != null) {
					break;
				}
			}
			if (area != null && !TextUtils.isEmpty(area.getT_stat())) {
				String t = area.getT_stat();
				String[] time = t.split(" ");
				if (time.length > 0 && time[0] != null) {
					st[0] = time[0];
				}
				if (time.length > 1 && time[1] != null) {
					st[1] = time[1];
				}
			}
		} else if ("1100".equals(getPartId()) || "1101".equals(getPartId()) || "1104".equals(getPartId())) {
			// Parts "1100", "1101" and "1104" take the time from pnl.r.s.s, the same variable
			// getDeviceState reads first for its state.
			if (getPnlR_S_S() != null) {
				String[] time = getPnlR_S_S().split(" ");
				if (time.length > 0 && time[0] != null) {
					st[0] = time[0];
				}
				if (time.length > 1 && time[1] != null) {
					st[1] = time[1];
				}
			}
		} else {
			// All other non-video parts, including a null part id, use pnl.s.t.
			if (getPnl_S_T() != null) {
				String[] time = getPnl_S_T().split(" ");
				if (time.length > 0 && time[0] != null) {
					st[0] = time[0];
				}
				if (time.length > 1 && time[1] != null) {
					st[1] = time[1];
				}
			}
		}
		return st;
	}

	public String getPnlR_S_S() {
		return ThingsSDK.getSyncVar(getTid(), "sessions." + getSessionIndex() + ".runtime.pnl.r.s.s");
	}

	public String getPnl_S_T() {
		return ThingsSDK.getSyncVar(getTid(), "sessions." + getSessionIndex() + ".runtime.pnl.s.t");
	}

	/**
	 * Boolean.parseBoolean is true only for "true", ignoring case, so any other non-empty value is
	 * false, as is an absent one.
	 */
	public boolean ableTalk() {
		String ai = ThingsSDK.getSyncVar(getTid(), "sessions." + getSessionIndex() + ".runtime.devs.videos.default.ai");
		if (!TextUtils.isEmpty(ai)) {
			return Boolean.parseBoolean(ai);
		}
		return false;
	}

	/**
	 * Returns the first key the sessions map yields, even if its value is null, or "0" when the
	 * map is null or empty.
	 */
	private String getSessionIndex() {
		Map<String, Session> s = getSessions();
		if (s != null) {
			Set<String> sets = getSessions().keySet();
			Iterator<String> iterator = sets.iterator();
			if (iterator.hasNext()) {
				return iterator.next();
			}
		}
		return "0";
	}

	/**
	 * 获取session
	 */
	public Session getSession() {
		// Returns the first non-null value, so it can belong to a different key than
		// getSessionIndex() when the first entry holds null; it returns null only when there are
		// no sessions or every value is null.
		Session session = null;
		Map<String, Session> s = getSessions();
		if (s != null) {
			Set<String> sets = s.keySet();
			Iterator<String> iterator = sets.iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				session = s.get(key);
				if (session != null) {
					return session;
				}
			}
		}
		return session;
	}

	public String getSmokeSignal() {
		return ThingsSDK.getSyncVar(getTid(), "sessions." + getSessionIndex() + ".runtime.status.signalStrength");
	}

	public String getSmokeVoltage() {
		return ThingsSDK.getSyncVar(getTid(), "sessions." + getSessionIndex() + ".runtime.status.voltage");
	}

	/**
	 * 获取防区列表
	 */
	public List<Runtime.Zones> getDeviceZoneList() {
		// Video parts return the Zones objects of the runtime itself; other parts get new Zones
		// copied from the Z map. A null part id or missing data gives an empty list.
		List<Runtime.Zones> zoneList = new ArrayList<>();
		if (getPartId() != null) {
			if (getPartId().equals(PART_DEVICE_VIDEO)) {
				if (getSessions() != null) {
					if (getSession() != null) {
						if (getSession().getRuntime() != null) {
							Map<String, Runtime.Zones> areasMap = getSession().getRuntime().getZones();
							if (areasMap != null) {
								for (String key : areasMap.keySet()) {
									Runtime.Zones z = areasMap.get(key);
									// This writes the map key into the Zones object stored in the
									// session runtime, so the change is visible to every other
									// reader of that object.
									z.setId(key);
									// Inserting at index 0 each time leaves the list in the
									// reverse of map iteration order; the same holds in the branch
									// below.
									zoneList.add(0, z);
								}
							}
						}
					}
				}
			} else {
				if (getSessions() != null) {
					if (getSession() != null) {
						if (getSession().getRuntime() != null) {
							Map<String, Runtime.Z> areasMap = getSession().getRuntime().getZ();
							if (areasMap != null) {
								for (String key : areasMap.keySet()) {
									// Zones is an inner class of Runtime, so it is created through
									// a new enclosing Runtime instance.
									Runtime.Zones z = new Runtime().new Zones();
									z.setId(key);
									z.setName(areasMap.get(key).getName());
									z.setStat(areasMap.get(key).getStatus());
									zoneList.add(0, z);
								}
							}
						}
					}
				}
			}
		}
		return zoneList;
	}

	/**
	 * Requires a non-null part id, since getPartId() is dereferenced directly; otherwise true only
	 * when the matching zone map has at least one entry.
	 */
	public boolean hasZone() {
		if (getPartId().equals(PART_DEVICE_VIDEO)) {
			if (getSessions() != null) {
				if (getSession() != null) {
					if (getSession().getRuntime() != null) {
						if (getSession().getRuntime().getZones() != null) {
							Map<String, Runtime.Zones> zontes = getSession().getRuntime().getZones();
							if (zontes != null && zontes.size() > 0) {
								return true;
							}
						}
					}
				}
			}
		} else {
			if (getSessions() != null) {
				if (getSession() != null) {
					if (getSession().getRuntime() != null) {
						if (getSession().getRuntime().getZ() != null) {
							Map<String, Runtime.Z> zontes = getSession().getRuntime().getZ();
							if (zontes != null && zontes.size() > 0) {
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * True when session "1" has any non-empty streams value, whatever the actual session index is.
	 */
	public boolean isDetVideo() {
		String streams = getStreams();
		return !TextUtils.isEmpty(streams);
	}
	private String getStreams() {
		return ThingsSDK.getSyncVar(getTid(), "sessions.1.runtime.streams");
	}

	/**
	 * 获取视频通道列表
	 *
	 * @return list
	 */
	public List<VideoChannel> getVideoChannelList() {
		// Creates a sorted VideoChannel per "ch" key, then attaches streams whose dev type is
		// non-zero and whose dev videos name matches a channel name. Each attached stream gets a
		// mode: 3 for picture streams, and 1 or 2 for others, depending on video width.
		List<VideoChannel> videoList = new ArrayList<>();
		String video = ThingsSDK.getSyncVar(getTid(), "sessions." + getSessionIndex() + ".runtime.devs.videos");
		Gson gson = new Gson();
		Type type = new TypeToken<Map<String, Object>>() {
		}.getType();
		Map<String, Object> chs = gson.fromJson(video, type);
		if (chs != null) {
			Set<String> key_chs = chs.keySet();
			for (String key : key_chs) {
				if (key != null && key.startsWith("ch")) {
					videoList.add(new VideoChannel(key, new ArrayList<>()));
				}
			}
		}
		// Sorting happens before streams are attached, so stream placement never changes channel
		// order.
		Collections.sort(videoList);
		// If the session, its runtime or its streams are missing, the channels are returned
		// without streams.
		Map<String, Stream> streams = getSession() != null && getSession().getRuntime() != null
				? getSession().getRuntime().getStreams() : null;
		if (streams == null) {
			return videoList;
		}
		for (String key : streams.keySet()) {
			Stream stream = streams.get(key);
			if (stream != null && stream.getDev() != null && stream.getDev().getType() != 0) {
				String videoName = stream.getDev().getVideos();
				if (videoName == null) {
					continue;
				}
				VideoChannel channel = null;
				for (int i = 0; i < videoList.size(); i++) {
					if (videoName.equals(videoList.get(i).getName())) {
						channel = videoList.get(i);
						break;
					}
				}
				if (channel != null) {
					// Picture streams are appended at the end of the list, and their width is not
					// compared.
					if (stream.isPicture()) {
						stream.setMode(3);
						channel.addStreamChannel(stream);
					} else {
						// compare holds the width of the last placed video stream, and 0 means
						// none yet. Example: a first stream 1920 wide gets mode 1 at index 0, so
						// compare is 1920; a second 640 wide is narrower, takes index 0 with mode
						// 1, and the 1920 stream, now at index 1, becomes mode 2.
						int oldSize = channel.getCompare();
						int newSize = stream.getVideoWidth();
						if (oldSize == 0) {
							stream.setMode(1);
							channel.setCompare(newSize);
							channel.addStreamChannel(0, stream);
						} else {
							// A stream whose width equals compare matches neither branch and is
							// not added to the channel.
							if (newSize > oldSize) {
								stream.setMode(2);
								channel.setCompare(newSize);
								channel.addStreamChannel(1, stream);
							} else if (newSize < oldSize) {
								stream.setMode(1);
								channel.setCompare(newSize);
								channel.addStreamChannel(0, stream);
								// After the narrower stream is inserted at index 0, the stream
								// pushed to index 1 is re-marked as the wider one.
								channel.getStreamList().get(1).setMode(2);
							}
						}
					}
				}
			}
		}
		return videoList;
	}

	/**
	 * 获取对讲流
	 */
	public Stream getIntercomStream() {
		// Reads the audios of session "1" directly and takes the first non-null Audio, storing its
		// map key as its channel.
		String audios = ThingsSDK.getSyncVar(getTid(), "sessions.1.runtime.devs.audios");
		Audio audio = null;
		if (!TextUtils.isEmpty(audios)) {
			Gson gson = new Gson();
			Type type = new TypeToken<Map<String, Audio>>() {
			}.getType();
			Map<String, Audio> as = gson.fromJson(audios, type);
			if (as != null && as.size() > 0) {
				Set<String> key_as = as.keySet();
				for (String key : key_as) {
					audio = as.get(key);
					if (audio != null) {
						audio.setChannel(key);
						break;
					}
				}
			}
		}
		Stream s = null;
		// Once an audio with a name is found, getSession() and its runtime must be non-null,
		// because they are dereferenced without checks. The result is the first stream whose dev
		// audios equals that channel key, or null if there is none.
		if (audio != null && audio.getName() != null) {
			Map<String, Stream> streams = getSession().getRuntime().getStreams();
			if (streams != null) {
				Set<String> key_s = streams.keySet();
				for (String key : key_s) {
					Stream s2 = streams.get(key);
					if (s2 != null && s2.getDev() != null && s2.getDev().getAudios() != null && s2.getDev().getAudios().equals(audio.getChannel())) {
						s = s2;
						// The stream map key is written into the stream object itself as its name.
						s.setName(key);
						break;
					}
				}
			}
		}
		return s;
	}

	// 未上报网卡类型时视为有线
	public boolean isEthernet() {
		String netIf = getNetIf();
		// Matches "ethernet" in any letter case, or a value starting with the simplified or
		// traditional Chinese word for wired; "WiFi" gives false.
		return TextUtils.isEmpty(netIf) || !TextUtils.isEmpty(netIf) && (netIf.equalsIgnoreCase("ethernet") || netIf.startsWith("有线") || netIf.startsWith("有線"));
	}
	private String getNetIf() {
		return ThingsSDK.getSyncVar(getTid(), "sessions.1.runtime.flags.netif");
	}

	public boolean ableListen() {
		// Same parsing rule as ableTalk, but for the ao field; only a case-insensitive "true"
		// gives true.
		String ao = ThingsSDK.getSyncVar(getTid(), "sessions." + getSessionIndex() + ".runtime.devs.videos.default.ao");
		if (!TextUtils.isEmpty(ao)) {
			return Boolean.parseBoolean(ao);
		}
		return false;
	}

	/**
	 * True only when session "1" has streams and the interval under the current session index is
	 * exactly "-1".
	 */
	public boolean interval() {
		String streams = getStreams();
		String interval = getInterval();
		return !TextUtils.isEmpty(streams) && !TextUtils.isEmpty(interval) && interval.equals("-1");
	}
	private String getInterval() {
		return ThingsSDK.getSyncVar(getTid(), "sessions." + getSessionIndex() + ".runtime.interval");
	}

	/**
	 * Builds one Channel per "ch" key, sorted when there is more than one. The index comes from
	 * the key, while the IP, port, user, password and P2P server are read from session "1" access
	 * fields, so every channel carries the same connection details.
	 */
	public List<Channel> getDHChannelList(){
		List<Channel> videoList = new ArrayList<>();
		String video = ThingsSDK.getSyncVar(getTid(), "sessions." + getSessionIndex() +
			".runtime.devs.videos");
		Gson gson = new Gson();
		Type type = new TypeToken<Map<String,Object>>(){}.getType();
		Map<String,Object> chs = gson.fromJson(video,type);
		if(chs == null){
			return new ArrayList<>();
		}
		Set<String> key_chs = chs.keySet();
		for(String key : key_chs){
			if(!key.startsWith("ch")){
				continue;
			}
			Channel channel = new Channel();
			// "ch5" sets channel index 5; a key with no digits leaves the index at whatever
			// Channel starts with.
			String[] parts = key.split("(?:\\D+)");
			if(parts.length > 1) {
				int chanelSN = Integer.parseInt(parts[1]);
				channel.setChannelIndex(chanelSN);
			}
			// Bounds of the three private IPv4 ranges as longs; the checks below use strict
			// comparisons, so an address equal to a bound does not count as inside.
			long[][] lanIpPool = new long[3][2];
			//10.0.0.1~10.255.255.255
			lanIpPool[0][0] = IpUtils.ipToLong("10.0.0.1");
			lanIpPool[0][1] = IpUtils.ipToLong("10.255.255.255");
			//172.16.0.0~172.31.255.255
			lanIpPool[1][0] = IpUtils.ipToLong("172.16.0.0");
			lanIpPool[1][1] = IpUtils.ipToLong("172.31.255.255");
			//192.168.0.0~192.168.255.255
			lanIpPool[2][0] = IpUtils.ipToLong("192.168.0.0");
			lanIpPool[2][1] = IpUtils.ipToLong("192.168.255.255");
			String ipreAddr = ThingsSDK.getSyncVar(getTid(), "sessions." + 1 + ".raddr");
			String acc_Ip = ThingsSDK.getSyncVar(getTid(), "sessions." + 1 +
				".runtime.devs.videos.default.access.ip");
			if(!TextUtils.isEmpty(ipreAddr) && !ipreAddr.equals("localhost")) {
				if (((IpUtils.ipToLong(ipreAddr) > lanIpPool[0][0]) && (IpUtils.ipToLong(ipreAddr) < lanIpPool[0][1])) ||
					((IpUtils.ipToLong(ipreAddr) > lanIpPool[1][0]) && (IpUtils.ipToLong(ipreAddr) < lanIpPool[1][1])) ||
					((IpUtils.ipToLong(ipreAddr) > lanIpPool[2][0]) && (IpUtils.ipToLong(ipreAddr) < lanIpPool[2][1]))) {
					channel.setIp(acc_Ip);
				} else {
					channel.setIp(ipreAddr);
				}
			}else{
				channel.setIp(acc_Ip);
			}
			//端口
			String upnp_port = ThingsSDK.getSyncVar(getTid(), "sessions." + 1 + ".runtime.devs.videos.default.access.upnp-port");
			// upnp-port wins unless it is empty or "0"; otherwise the plain port is used unless it
			// is empty or the text "null", and if both fail the port is left unset. A non-numeric
			// value makes parseInt throw.
			if(!TextUtils.isEmpty(upnp_port) && !upnp_port.equals("0")){
				channel.setPort(Integer.parseInt(upnp_port));
			}else{
				String port = ThingsSDK.getSyncVar(getTid(), "sessions." + 1 + ".runtime.devs.videos.default.access.port");
				if(!TextUtils.isEmpty(port) && !port.equals("null")){
					channel.setPort(Integer.parseInt(port));
				}
			}
			// User and password are read from session "1" for each channel, so all channels get
			// the same pair.
			channel.setUser(ThingsSDK.getSyncVar(getTid(), "sessions." + 1 + ".runtime.devs.videos.default.access.user"));
			channel.setPassword(ThingsSDK.getSyncVar(getTid(), "sessions." + 1 + ".runtime.devs.videos.default.access.pass"));
			// The P2P server is set only when p2p.enabled parses as true; otherwise it is left
			// unset.
			boolean isP2PVideo = Boolean.parseBoolean(ThingsSDK.getSyncVar(getTid(), "sessions." + 1 + ".runtime.devs.videos.default.access.p2p.enabled"));
			if(isP2PVideo){
				channel.setP2pServer(ThingsSDK.getSyncVar(getTid(), "sessions." + 1 + ".runtime.devs.videos.default.access.p2p.server"));
			}
			videoList.add(channel);
		}
		if(videoList.size()>1){
			Collections.sort(videoList);
		}
		return videoList;
	}

	public String getHuaMaiDeviceSn() {
		String deviceSN = null;
		if (getSessions() != null) {
			if (getSession() != null) {
				if (getSession().getRuntime() != null) {
					if (getSession().getRuntime().getDevs() != null) {
						deviceSN = getSession().getRuntime().getDevs().getDeviceSN();
					}
				}
			}
		}
		return deviceSN;
	}

	/**
	 * Parses the whole access object under the current session index; Gson returns null when the
	 * variable is null.
	 */
	public Runtime.Access getRuntimeAccess() {
		String access = ThingsSDK.getSyncVar(getTid(), "sessions." + getSessionIndex() + ".runtime.devs.videos.default.access");
		Gson gson = new Gson();
		return gson.fromJson(access, Runtime.Access.class);
	}

	/**
	 * An absent or empty online flag counts as online; otherwise only the exact string "true"
	 * does.
	 */
	public boolean checkChannelOnline(String channelName) {
		boolean isOnline;
		String isNeedCheckStatus = ThingsSDK.getSyncVar(getTid(),
				"sessions." + getSessionIndex() + ".runtime.devs.videos." + channelName + ".online");
		if (!TextUtils.isEmpty(isNeedCheckStatus)) {
			isOnline = isNeedCheckStatus.equals("true");
		} else {
			isOnline = true;
		}
		return isOnline;
	}

	/**按通道号查对应的stream，返回其streamId
	 */
	public String getRealStreamByChannel(int channel) {
		// Takes the number as written in the key, so channel 2 matches dev videos "ch2";
		// getChannelList values are one less than this. The first stream that matches returns its
		// stream id.
		if (getSession()!= null && getSession().getRuntime() != null) {
			Map<String, Stream> streams =  getSession().getRuntime().getStreams();
			if (streams!=null) {
				for (String key : streams.keySet()) {
					Stream value = streams.get(key);
					if (value != null && value.getDev() != null) {
						String videos = value.getDev().getVideos();
						if (videos!=null && videos.equals("ch"+channel)) {
							return value.getStreamId();
						}
					}
				}
			}
		}

		// No match, or no session, runtime or streams, gives an empty string rather than null.
		return "";
	}

	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	public String getName() {
		return name;
	}
	/**
	 * Returns the same field as getName().
	 */
	public String getOriginName() {
		return this.name;
	}


	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Read through getPartId() but written through setPart_id(); both use the part_id field.
	 */
	public String getPartId() {
		return this.part_id;
	}

	public void setPart_id(String part_id) {
		this.part_id = part_id;
	}

	public String getForeignkey() {
		return this.foreignkey;
	}

	public void setForeignkey(String foreignkey) {
		this.foreignkey = foreignkey;
	}

	public boolean isOnline() {
		return this.online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public Map<String, Session> getSessions() {
		return sessions;
	}

	public void setSessions(Map<String, Session> sessions) {
		this.sessions = sessions;
	}


	/**
	 * Returns the t_on_off_line field, which is set through setT_on_off_line().
	 */
	public String getTimeOnOffLine() {
		return t_on_off_line;
	}

	public void setT_on_off_line(String t_on_off_line) {
		this.t_on_off_line = t_on_off_line;
	}

	public String getCmdPassword() {
		return cmdPassword;
	}

	public void setCmdPassword(String cmdPassword) {
		this.cmdPassword = cmdPassword;
	}

	public int getHuaMaiTreeID() {
		return huaMaiTreeID;
	}

	public void setHuaMaiTreeID(int huaMaiTreeID) {
		this.huaMaiTreeID = huaMaiTreeID;
	}

	public String getLastMid() {
		return lastMid;
	}

	public void setLastMid(String lastMid) {
		this.lastMid = lastMid;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean selected) {
		isSelected = selected;
	}
}
