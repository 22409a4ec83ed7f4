/*
 * Holds the content of one scheduled notification: ids, texts, icon resources, an optional image
 * URL and an alarm time. It converts that content to a Parcel for passing in intents and to a
 * JSONObject for storage. writeToParcel and Creator.createFromParcel must use the same field
 * order. The JSON form uses named keys instead, and short body, big icon URL and campaign id are
 * optional when reading it. bigIconUrl and campaignId start as empty strings, so they stay
 * non-null unless a setter or a parcel supplies null.
 */
package com.jalnodex.floatnotification.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatNotification implements Parcelable {

	private static final String KEY_NOTIFICATION_ID = "notificationId";
	private static final String KEY_CAMPAIGN_ID = "campaignId";
	private static final String KEY_CHANNEL_ID = "channelId";
	private static final String KEY_TITLE = "title";
	private static final String KEY_BODY = "body";
	/**
	 * The only snake-case key; stored JSON must use exactly this spelling, or the short body is
	 * silently skipped on read and stays null.
	 */
	private static final String KEY_SHORT_BODY = "short_body";
	private static final String KEY_ACTION_TEXT = "actionText";
	private static final String KEY_ICON_RES = "iconRes";
	private static final String KEY_BIG_ICON_RES = "bigIconRes";
	private static final String KEY_BIG_ICON_URL = "bigIconUrl";
	private static final String KEY_ALARM_TIME = "alarmTime";

	private int notificationId;
	private String channelId;
	private String title;
	private String body;
	private String shortBody;
	private String actionText;
	private int iconRes;
	private int bigIconRes;
	/**
	 * Empty rather than null by default, so a notification read from JSON without this key still
	 * returns a non-null URL.
	 */
	private String bigIconUrl = "";
	private long alarmTime;
	private String campaignId = "";

	public int getNotificationId() {
		return notificationId;
	}

	public void setNotificationId(int notificationId) {
		this.notificationId = notificationId;
	}

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getCampaignId() {
		return campaignId;
	}

	public void setCampaignId(String campaignId) {
		this.campaignId = campaignId;
	}

	public String getShortBody() {
		return shortBody;
	}

	public void setShortBody(String shortBody) {
		this.shortBody = shortBody;
	}

	public String getActionText() {
		return actionText;
	}

	public void setActionText(String actionText) {
		this.actionText = actionText;
	}

	public int getIconRes() {
		return iconRes;
	}

	public void setIconRes(int iconRes) {
		this.iconRes = iconRes;
	}

	public int getBigIconRes() {
		return bigIconRes;
	}

	public String getBigIconUrl() {
		return bigIconUrl;
	}

	public void setBigIconRes(int bigIconRes) {
		this.bigIconRes = bigIconRes;
	}

	public void setBigIconUrl(String bigIconUrl) {
		this.bigIconUrl = bigIconUrl;
	}

	public long getAlarmTime() {
		return alarmTime;
	}

	public void setAlarmTime(long alarmTime) {
		this.alarmTime = alarmTime;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(notificationId);
		dest.writeString(channelId);
		dest.writeString(title);
		dest.writeString(shortBody);
		dest.writeString(body);
		dest.writeString(actionText);
		dest.writeInt(iconRes);
		dest.writeInt(bigIconRes);
		dest.writeString(bigIconUrl);
		dest.writeString(campaignId);
		dest.writeLong(alarmTime);
	}

	/**
	 * On Android, JSONObject.put with a null value removes the key, so a null channelId, title or
	 * body is simply absent from the output. Such an object does not round-trip: fromJSONObject
	 * then throws JSONException on that required key.
	 */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject jobj = new JSONObject();
		jobj.put(KEY_NOTIFICATION_ID, notificationId);
		jobj.put(KEY_CHANNEL_ID, channelId);
		jobj.put(KEY_TITLE, title);
		jobj.put(KEY_SHORT_BODY, shortBody);
		jobj.put(KEY_BODY, body);
		jobj.put(KEY_ACTION_TEXT, actionText);
		jobj.put(KEY_ICON_RES, iconRes);
		jobj.put(KEY_BIG_ICON_RES, bigIconRes);
		jobj.put(KEY_BIG_ICON_URL, bigIconUrl);
		jobj.put(KEY_ALARM_TIME, alarmTime);
		jobj.put(KEY_CAMPAIGN_ID, campaignId);
		return jobj;
	}

	/**
	 * Notification id, channel id, title, body, action text, both icon resources and alarm time
	 * are required; a missing key or an unconvertible value throws JSONException. The three
	 * optional keys keep their defaults when absent: null for shortBody and an empty string for
	 * the other two.
	 */
	public static FloatNotification fromJSONObject(JSONObject jobj) throws JSONException {
		FloatNotification floatNotification = new FloatNotification();
		floatNotification.setNotificationId(jobj.getInt(KEY_NOTIFICATION_ID));
		floatNotification.setChannelId(jobj.getString(KEY_CHANNEL_ID));
		floatNotification.setTitle(jobj.getString(KEY_TITLE));
		if (jobj.has(KEY_SHORT_BODY)) {
			floatNotification.setShortBody(jobj.getString(KEY_SHORT_BODY));
		}
		floatNotification.setBody(jobj.getString(KEY_BODY));
		floatNotification.setActionText(jobj.getString(KEY_ACTION_TEXT));
		floatNotification.setIconRes(jobj.getInt(KEY_ICON_RES));
		floatNotification.setBigIconRes(jobj.getInt(KEY_BIG_ICON_RES));
		if (jobj.has(KEY_BIG_ICON_URL)) {
			floatNotification.setBigIconUrl(jobj.getString(KEY_BIG_ICON_URL));
		}
		if (jobj.has(KEY_CAMPAIGN_ID)) {
			floatNotification.setCampaignId(jobj.getString(KEY_CAMPAIGN_ID));
		}
		floatNotification.setAlarmTime(jobj.getLong(KEY_ALARM_TIME));
		return floatNotification;
	}

	/**
	 * The platform locates the creator through this exact public static field name when
	 * unparcelling, for example from getParcelableExtra.
	 */
	public static final Creator CREATOR = new Creator();

	private static class Creator implements Parcelable.Creator<FloatNotification> {

		@Override
		public FloatNotification createFromParcel(Parcel source) {
			FloatNotification floatNotification = new FloatNotification();
			floatNotification.setNotificationId(source.readInt());
			floatNotification.setChannelId(source.readString());
			floatNotification.setTitle(source.readString());
			floatNotification.setShortBody(source.readString());
			floatNotification.setBody(source.readString());
			floatNotification.setActionText(source.readString());
			floatNotification.setIconRes(source.readInt());
			floatNotification.setBigIconRes(source.readInt());
			floatNotification.setBigIconUrl(source.readString());
			floatNotification.setCampaignId(source.readString());
			floatNotification.setAlarmTime(source.readLong());
			return floatNotification;
		}

		@Override
		public FloatNotification[] newArray(int size) {
			return new FloatNotification[size];
		}
	}
}
