package com.talderex.event.model;

import com.talderex.event.utils.Tool;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 豆瓣活动event model类
 */
public class DouEventEntry extends DouBaseEntry implements
		DouEntryParserListener, Comparable<DouEventEntry>,Serializable {

	private static final long serialVersionUID = 1L;

	private String id; // 活动ID
	private String title; // 活动名称
	private DouUserEntry author; // 发起人
	private String summary; // 活动简介
	private String content; // 活动详情
	private Date startTime; // 开始时间
	private Date endTime; // 结束时间
	private int wishers; // 感兴趣
	private int participants; // 参加
	private String status; // 活动状态
	private String address; // 活动地址
	private DouCityItem city;// 活动城市
	private DouEventCategroy category; // 活动分类
	private String homepageLink; // 活动主页链接
	private String imageUrl; // 活动图片链接
	private String hlargeImageUrl;// 活动网页图

	private String lmobileImageUrl;// 活动手机网页图
	private boolean invitable; // 可邀请
	private String albumId; // 活动照片专辑id

	private Date joinDate;//将要参加的活动的参加日期

	// 经纬度
	protected float latitude;
	protected float longtitude;

	public DouEventEntry() {
		super();
	}

	/**
	 * This does not call super(obj), so jsonStr stays null for events.
	 */
	public DouEventEntry(JSONObject obj) {
		onParser(obj);
	}

	/**
	 * 获取活动事件id
	 * @return
	 */
	public String getEventId() {
		return id;
	}

	/**
	 * 设置活动事件id
	 * @param eventId
	 */
	public void setEventId(String eventId) {
		this.id = eventId;
	}

	/**
	 * 获取活动标题
	 * @return
	 */
	public String getEventTitle() {
		return title;
	}

	/**
	 * 设置活动标题
	 * @param eventTitle
	 */
	public void setEventTitle(String eventTitle) {
		this.title = eventTitle;
	}

	/**
	 * 获取活动发起者
	 * @return
	 */
	public DouUserEntry getEventAuthor() {
		return author;
	}

	/**
	 * 设置活动发起者
	 * @param eventAuthor
	 */
	public void setEventAuthor(DouUserEntry eventAuthor) {
		this.author = eventAuthor;
	}

	/**
	 * 获取活动简介
	 * @return
	 */
	public String getEventSummary() {
		return summary;
	}

	/**
	 * 设置活动简介
	 * @param eventSummary
	 */
	public void setEventSummary(String eventSummary) {
		this.summary = eventSummary;
	}

	/**
	 * 获取活动内容
	 * @return
	 */
	public String getEventContent() {
		return content;
	}

	/**
	 * 设置活动内容
	 * @param eventContent
	 */
	public void setEventContent(String eventContent) {
		this.content = eventContent;
	}

	/**
	 * 获取活动开始时间
	 * @return
	 */
	public Date getEventStartTime() {
		return startTime;
	}

	/**
	 * 设置活动开始时间
	 * @param eventStartTime
	 */
	public void setEventStartTime(Date eventStartTime) {
		this.startTime = eventStartTime;
	}

	/**
	 * 获取活动结束时间
	 * @return
	 */
	public Date getEventEndTime() {
		return endTime;
	}

	/**
	 * 设置活动结束时间
	 * @param eventEndTime
	 */
	public void setEventEndTime(Date eventEndTime) {
		this.endTime = eventEndTime;
	}

	/**
	 * 获取活动豆瓣主页链接
	 * @return
	 */
	public String getEventHomepageUrl() {
		return homepageLink;
	}

	/**
	 * 设置活动豆瓣主页链接
	 * @param eventHomepageUrl
	 */
	public void setEventHomepageUrl(String eventHomepageUrl) {
		this.homepageLink = eventHomepageUrl;
	}

	/**
	 * 获取活动图片链接
	 * @return
	 */
	public String getEventImageUrl() {
		return imageUrl;
	}

	/**
	 * 设置活动图片链接
	 * @param eventImageUrl
	 */
	public void setEventImageUrl(String eventImageUrl) {
		this.imageUrl = eventImageUrl;
	}

	/**
	 * 获取活动网页图
	 * @return
	 */
	public String getEventHLargeImageUrl() {
		return this.hlargeImageUrl;
	}

	/**
	 * 获取活动手机网页图
	 * @return
	 */
	public String getEventLMobileImageUrl() {
		return this.lmobileImageUrl;
	}

	/**
	 * 获取活动是否可邀请
	 * @return
	 */
	public boolean isEventInvitable() {
		return invitable;
	}

	/**
	 * 设置活动是否可邀请
	 * @param eventInvitable
	 */
	public void setEventInvitable(boolean eventInvitable) {
		this.invitable = eventInvitable;
	}

	/**
	 * 获取对活动感兴趣的用户数量
	 * @return
	 */
	public int getEventWishers() {
		return wishers;
	}

	/**
	 * 设置对活动感兴趣的用户数量
	 * @param eventWishers
	 */
	public void setEventWishers(int eventWishers) {
		this.wishers = eventWishers;
	}

	/**
	 * 获取参加活动的用户数量
	 * @return
	 */
	public int getEventParticipants() {
		return participants;
	}

	/**
	 * 设置参加活动的用户数量
	 * @param eventParticipants
	 */
	public void setEventParticipants(int eventParticipants) {
		this.participants = eventParticipants;
	}

	/**
	 * 获取活动状态
	 * @return
	 */
	public String getEventStatus() {
		return status;
	}

	/**
	 * 设置活动状态
	 * @param eventStatus
	 */
	public void setEventStatus(String eventStatus) {
		this.status = eventStatus;
	}

	/**
	 * 获取活动地址
	 * @return
	 */
	public String getEventAddress() {
		return address;
	}

	/**
	 * 设置活动地址
	 * @param eventAddress
	 */
	public void setEventAddress(String eventAddress) {
		this.address = eventAddress;
	}

	/**
	 * 获取活动所在城市
	 * @return
	 */
	public DouCityItem getEventCity() {
		return city;
	}

	/**
	 * 设置活动所在城市
	 * @param eventCity
	 */
	public void setEventCity(DouCityItem eventCity) {
		this.city = eventCity;
	}

	/**
	 * 获取活动分类
	 * @return
	 */
	public DouEventCategroy getEventCategroy() {
		return category;
	}

	/**
	 * 设置活动分类
	 * @param eventCategroy
	 */
	public void setEventCategroy(DouEventCategroy eventCategroy) {
		this.category = eventCategroy;
	}

	/**
	 * 获取活动相册id
	 * @return
	 */
	public String getEventAlbumId() {
		return albumId;
	}

	/**
	 * 设置活动相册id
	 * @param eventAlbumId
	 */
	public void setEventAlbumId(String eventAlbumId) {
		this.albumId = eventAlbumId;
	}

	@Override
	public void onParser(JSONObject obj) {

		try {

			// optJSONObject returns null for a missing key, so a missing "id", "title", "content"
			// or "gd:where" throws NullPointerException. The JSONException catch below does not
			// catch it, so it reaches the caller.
			id = Tool.parserEventId(obj.optJSONObject("id").getString("$t"));
			title = obj.optJSONObject("title").getString("$t");
			summary = obj.getJSONArray("summary").optJSONObject(0)
					.getString("$t");
			content = obj.optJSONObject("content").getString("$t");
			address = obj.optJSONObject("gd:where").getString("@valueString");
			//set start time and end time
			JSONObject tempJson = obj.optJSONObject("gd:when");
			// The pattern has no zone and is read in the default time zone. parse reads a prefix,
			// so a suffix such as "+08:00" after the seconds is ignored.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",Locale.CHINA);
			SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
			try {
				// If the start time fails to parse, the end time is not tried and keeps its
				// earlier value.
				startTime = sdf.parse(tempJson.getString("@startTime"));
				endTime = sdf.parse(tempJson.getString("@endTime"));
			} catch (ParseException e) {
				e.printStackTrace();
			}

			//set user counts, status, album and participate date of the event
			JSONArray tmpArray = obj.getJSONArray("db:attribute");

			// Unknown names are ignored. "can_invite" is skipped, so invitable stays false after
			// parsing. getInt also accepts numeric strings such as "12".
			for (int j = 0; j < tmpArray.length(); j++) {
				tempJson = tmpArray.optJSONObject(j);
				String attr = tempJson.getString("@name");
				if (attr.equals("can_invite"))
					continue;
				else if (attr.equals("wishers"))
					wishers = tempJson.getInt("$t");
				else if (attr.equals("participants"))
					participants = tempJson.getInt("$t");
				else if (attr.equals("status"))
					status = tempJson.getString("$t");
				else if (attr.equals("album")) {
					albumId = tempJson.getString("$t");
				}else if(attr.equals("participate_date")){
					try {
						// Only the date part is kept. A value like "2012-05-01" gives midnight in
						// the default zone.
						joinDate = sdf1.parse(tempJson.getString("$t"));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}

			//set catagory of the event
			tempJson = obj.optJSONObject("category");
			category = new DouEventCategroy();
			category.onParser(tempJson);

			//get picture url and html url of the event
			tmpArray = obj.getJSONArray("link");
			for (int j = 0; j < tmpArray.length(); j++) {
				tempJson = tmpArray.optJSONObject(j);
				String attr = tempJson.getString("@rel");
				if (attr.equals("image"))
					imageUrl = tempJson.getString("@href");
				else if (attr.equals("image-hlarge")) {
					hlargeImageUrl = tempJson.getString("@href");
				} else if (attr.equals("image-lmobile")) {
					lmobileImageUrl = tempJson.getString("@href");
				} else if (attr.equals("alternate"))
					homepageLink = tempJson.getString("@href");

			}

			//set latitude and longtitude of the event
			tempJson = obj.optJSONObject("georss:point");
			if (tempJson != null) {
				// "$t" holds latitude then longitude, separated by one space. For example, "39.9
				// 116.4" gives latitude 39.9 and longtitude 116.4.
				String[] loc = tempJson.getString("$t").split(" ");
				latitude = Float.valueOf(loc[0]);
				longtitude = Float.valueOf(loc[1]);
			}

			// author is never null once parsing gets this far, but only its title is filled in.
			author = new DouUserEntry();
			tempJson = obj.optJSONObject("author");
			if (tempJson != null) {
				JSONObject subJson = tempJson.optJSONObject("name");
				if (subJson != null)
					author.setTitle(subJson.optString("$t"));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	public float getLatitude() {
		return latitude;
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public float getLongtitude() {
		return longtitude;
	}

	public void setLongtitude(float longtitude) {
		this.longtitude = longtitude;
	}

	public Date getJoinDate() {
		return joinDate;
	}

	public void setJoinDate(Date joinDate) {
		this.joinDate = joinDate;
	}

	//比较两个活动的参加时间前后
	@Override
	public int compareTo(DouEventEntry another) {
		// Entries with no joinDate sort after entries that have one, and equal to each other.
		// Dated entries sort earliest first.
		if(joinDate != null && another.getJoinDate() != null)
			return getJoinDate().compareTo(another.getJoinDate());
		else if(joinDate == null ){
			if(another.getJoinDate() != null)
				return 1;
			else
				return 0;
		}else
			return -1;
	}
}
