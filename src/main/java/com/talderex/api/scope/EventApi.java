/*
 * Event, user, photo and location calls for one service, built on an Api instance. Each call picks
 * https when a Session is stored, so Api's interceptor adds the Bearer token, or plain http
 * otherwise, so Api.get adds the apikey. Most reads go through Api.get with alt=json and wrap the
 * JSONObject in model classes; list replies share openSearch paging fields and become
 * CollectionResults. The Atom XML posts and the notification-type read use Api's HttpClient
 * directly, so they get none of parseResponse's status checks.
 */
package com.talderex.api.scope;

import android.content.Context;
import android.text.TextUtils;

import com.talderex.api.Api;
import com.talderex.api.ApiError;
import com.talderex.api.http.RequestParams;
import com.talderex.event.model.CollectionResults;
import com.talderex.event.model.DouCityItem;
import com.talderex.event.model.DouEventEntry;
import com.talderex.event.model.DouPhotoEntry;
import com.talderex.event.model.DouUserEntry;
import com.talderex.event.utils.Tool;
import com.talderex.model.Session;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventApi {

    /**
     * Public so callers can reach the underlying client, headers and host.
     */
    public final Api api;
    /**
     * Only used to check, as each URL is built, whether a Session is stored.
     */
    private final Context context;

    public EventApi(Api api, Context context) {
        this.api = api;
        this.context = context;
    }

    public boolean login(String username, String password) throws ApiError, IOException {
        return api.login(username, password);
    }

    public boolean relogin() throws ApiError, IOException {
        return api.relogin();
    }

    /**
     * The scheme is chosen per call, so after a login the next URL switches to https without
     * rebuilding this object.
     */
    public String getUrl(String path) {
        boolean needSecret = Session.get(context) != null;
        return api.url(path, needSecret);
    }

    public DouEventEntry getEvent(String id) throws ApiError, IOException, JSONException {
        RequestParams params = new RequestParams();
        params.put("alt", "json");
        return new DouEventEntry(api.get(getUrl("event/" + id), params));
    }

    /**
     * Sends Atom XML straight through the client, bypassing Api.parseResponse. An error status
     * therefore raises no ApiError; the response body is only consumed, to free the connection.
     */
    public void participateEvent(String eventId, Date participateDate) throws ApiError, IOException, JSONException {
        String url = getUrl("event/" + eventId + "/participants");
        HttpPost req = new HttpPost(url);
        // The date, formatted by Tool.getTimeJustDate, sits in a participate_date attribute of an
        // Atom entry.
        String xmlStr = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:db=\"http://www.talderex.com/xmlns/\" xmlns:gd=\"http://schemas.google.com/g/2005\">"
                + "<db:attribute name=\"participate_date\">" + Tool.getTimeJustDate(participateDate) + "</db:attribute></entry>";
        try {
            // The request already holds a Content-Type header when sent, so the client does not
            // add StringEntity's default plain-text type. If the entity cannot be built, the
            // request is still sent, with no body.
            req.setEntity(new StringEntity(xmlStr));
            req.addHeader("Content-Type", "application/atom+xml");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        api.getHttpClient().execute(req).getEntity().consumeContent();
    }

    public void deleteParticipateEvent(String id) throws ApiError, IOException, JSONException {
        // alt=json goes into the path because Api.delete takes no params.
        String url = getUrl("event/" + id + "/participants?alt=json");
        try {
            // A reply body that is not JSON, such as an empty success body, is printed and
            // ignored, so the call returns normally; a status of 300 or more still throws
            // ApiError.
            api.delete(url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A POST with no body. Its response is neither checked nor parsed, only consumed.
     */
    public void wishEvent(String id) throws ApiError, IOException, JSONException {
        String url = getUrl("event/" + id + "/wishers");
        HttpPost req = new HttpPost(url);
        req.addHeader("Content-Type", "application/x-www-form-urlencoded");
        // Content-Type is set though no entity is attached, so the request goes out with an empty
        // body.
        api.getHttpClient().execute(req).getEntity().consumeContent();
    }

    public void deleteWishEvent(String id) throws ApiError, IOException, JSONException {
        String url = getUrl("event/" + id + "/wishers?" + "alt=json");
        try {
            // As in deleteParticipateEvent, a non-JSON body is ignored, here without printing
            // anything.
            api.delete(url);
        } catch (JSONException e) {
        }

    }

    /**
     * Reads the list reply: items under "entry", and paging counts held as {"$t": n} under
     * openSearch keys. Any missing key throws JSONException.
     */
    public CollectionResults<DouEventEntry> getEventCollectionResults(JSONObject jsonObj) throws ApiError,
            IOException, JSONException {
        ArrayList<DouEventEntry> events = new ArrayList<DouEventEntry>();
        JSONArray jsonArr = jsonObj.getJSONArray("entry");
        for (int i = 0; i < jsonArr.length(); i++) {
            DouEventEntry event = new DouEventEntry(jsonArr.getJSONObject(i));
            events.add(event);
        }
        int startIndex = jsonObj.getJSONObject("openSearch:startIndex").getInt("$t");
        int itemsPerPage = jsonObj.getJSONObject("openSearch:itemsPerPage").getInt("$t");
        // startIndex 1 and itemsPerPage 20 give 21, the start-index for the page after this one.
        int nextStart = startIndex + itemsPerPage;
        int total = jsonObj.getJSONObject("openSearch:totalResults").getInt("$t");
        // The raw JSON text is kept alongside the parsed items.
        return new CollectionResults<DouEventEntry>(jsonObj.toString(), events, nextStart, total);
    }

    /**
     * Same paging rules as getEventCollectionResults, with each entry turned into a DouCityItem.
     */
    public CollectionResults<DouCityItem> getCityCollectionResults(JSONObject jsonObj) throws ApiError,
            IOException, JSONException {
        ArrayList<DouCityItem> cities = new ArrayList<DouCityItem>();
        JSONArray jsonArr = jsonObj.getJSONArray("entry");
        for (int i = 0; i < jsonArr.length(); i++) {
            DouCityItem city = new DouCityItem(jsonArr.getJSONObject(i));
            cities.add(city);
        }
        int startIndex = jsonObj.getJSONObject("openSearch:startIndex").getInt("$t");
        int itemsPerPage = jsonObj.getJSONObject("openSearch:itemsPerPage").getInt("$t");
        int nextStart = startIndex + itemsPerPage;
        int total = jsonObj.getJSONObject("openSearch:totalResults").getInt("$t");
        return new CollectionResults<DouCityItem>(jsonObj.toString(), cities, nextStart, total);
    }

    public CollectionResults<DouEventEntry> getHotEvents(String location, String category) throws ApiError, IOException,
            JSONException {
        RequestParams params = new RequestParams();
        params.put("alt", "json");
        params.put("max-results", "20");
        // A null or empty category leaves out the type parameter.
        if (category != null && category.length() > 0) {
            params.put("type", category);
        }
        JSONObject jsonObj = api.get(getUrl("event/location/" + location), params);
        return getEventCollectionResults(jsonObj);
    }

    /**
     * A null or empty location or key is left out of the query; start is sent as start-index, with
     * pages of 20.
     */
    public CollectionResults<DouEventEntry> getSearchEvents(String location, String key, int start) throws ApiError,
            IOException, JSONException {
        RequestParams params = new RequestParams();
        params.put("alt", "json");
        if (location != null && location.length() > 0) {
            params.put("location", location);
        }
        if (key != null && key.length() > 0) {
            params.put("q", key);
        }
        params.put("start-index", String.valueOf(start));
        params.put("max-results", "20");
        params.put("apikey", "YOUR_API_KEY");

        JSONObject jsonObj = api.get(getUrl("events"), params);
        return getEventCollectionResults(jsonObj);
    }

    /**
     * Unlike location, these filters are skipped only when null, so an empty string is still sent.
     * No max-results is set, so the page size is left to the server.
     */
    public CollectionResults<DouEventEntry> getSearchEvents(String location, String type, String dayType,
                                                            String districtId, String lat, String lng, int start) throws ApiError,
            IOException, JSONException {
        RequestParams params = new RequestParams();
        params.put("alt", "json");
        if (location != null && location.length() > 0) {
            params.put("location", location);
        }
        if (type != null) {
            params.put("type", type);
        }
        if (dayType != null) {
            params.put("day-type", dayType);
        }
        if (districtId != null) {
            params.put("district", districtId);
        }
        if (lat != null) {
            params.put("lat", lat);
        }
        if (lng != null) {
            params.put("lng", lng);
        }
        params.put("start-index", String.valueOf(start));
        params.put("apikey", "YOUR_API_KEY");
        JSONObject jsonObj = api.get(getUrl("events"), params);
        return getEventCollectionResults(jsonObj);
    }

    /**
     * status selects the list; getOngoingEvents and getExpiredEvents pass "ongoing" and "expired".
     * Pages hold up to 50 entries.
     */
    public CollectionResults<DouEventEntry> getMyParticipatedEvents(String userId, String status, int start)
            throws ApiError, IOException, JSONException {

        RequestParams params = new RequestParams();
        params.put("alt", "json");
        params.put("status", status);
        params.put("start-index", String.valueOf(start));
        params.put("max-results", "50");

        JSONObject jsonObj = api.get(getUrl("people/" + userId + "/events/participate"), params);
        return getEventCollectionResults(jsonObj);
    }

    public CollectionResults<DouEventEntry> getOngoingEvents(String userId, int start) throws ApiError, IOException,
            JSONException {
        return getMyParticipatedEvents(userId, "ongoing", start);
    }

    public CollectionResults<DouEventEntry> getExpiredEvents(String userId, int start) throws ApiError, IOException,
            JSONException {
        return getMyParticipatedEvents(userId, "expired", start);
    }

    public CollectionResults<DouEventEntry> getWishingEvents(String userId, int start) throws ApiError, IOException,
            JSONException {
        RequestParams params = new RequestParams();
        params.put("alt", "json");

        params.put("start-index", String.valueOf(start));
        params.put("max-results", "50");

        JSONObject jsonObj = api.get(getUrl("people/" + userId + "/events/wish"), params);
        return getEventCollectionResults(jsonObj);
    }

    public DouUserEntry getUser(String id) throws ApiError, IOException, JSONException {
        RequestParams params = new RequestParams();
        params.put("alt", "json");
        return new DouUserEntry(api.get(getUrl("people/" + id), params));
    }

    /**
     * Same paging arithmetic as getEventCollectionResults, done inline with pages of 10 photos.
     */
    public CollectionResults<DouPhotoEntry> getPhotos(String albumId, int start) throws ApiError, IOException,
            JSONException {
        RequestParams params = new RequestParams();
        params.put("alt", "json");
        params.put("start-index", String.valueOf(start));
        params.put("max-results", "10");
        ArrayList<DouPhotoEntry> photos = new ArrayList<DouPhotoEntry>();
        JSONObject jsonObj = api.get(getUrl("album/" + albumId + "/photos"), params);
        JSONArray jsonArr = jsonObj.getJSONArray("entry");
        for (int i = 0; i < jsonArr.length(); i++) {
            DouPhotoEntry photo = new DouPhotoEntry(jsonArr.getJSONObject(i));
            photos.add(photo);
        }
        int startIndex = jsonObj.getJSONObject("openSearch:startIndex").getInt("$t");
        int itemsPerPage = jsonObj.getJSONObject("openSearch:itemsPerPage").getInt("$t");
        int nextStart = startIndex + itemsPerPage;
        int total = jsonObj.getJSONObject("openSearch:totalResults").getInt("$t");
        return new CollectionResults<DouPhotoEntry>(jsonObj.toString(), photos, nextStart, total);
    }

    public CollectionResults<DouCityItem> getSearchLocation(String keyword, int start) throws ApiError, IOException,
            JSONException {
        RequestParams params = new RequestParams();
        params.put("alt", "json");
        params.put("start-index", String.valueOf(start));
        params.put("max-results", "20");
        // A null keyword leaves out q, but an empty one is still sent.
        if (keyword != null) {
            params.put("q", keyword);
        }
        JSONObject jsonObj = api.get(getUrl("location/cities"), params);
        return getCityCollectionResults(jsonObj);
    }

    public CollectionResults<DouCityItem> getDistricts(String locationId) throws ApiError, IOException,
            JSONException {
        RequestParams params = new RequestParams();
        params.put("alt", "json");
        params.put("max-results", "50");
        JSONObject jsonObj = api.get(getUrl("location/" + locationId + "/districts"), params);
        return getCityCollectionResults(jsonObj);
    }

    /**
     * Without lat or lng the request carries only alt=json. The reply is read as a single city,
     * not a list.
     */
    public DouCityItem getLocation(String lat, String lng) throws ApiError, IOException, JSONException {
        RequestParams params = new RequestParams();
        params.put("alt", "json");
        if (lat != null) {
            params.put("lat", lat);
        }
        if (lng != null) {
            params.put("lng", lng);
        }
        return new DouCityItem(api.get(getUrl("location/city"), params));
    }

    /**
     * Returns the raw body text with no status check and no JSON parsing, so an error reply's body
     * comes back as if it were the value; a reply with no entity gives "".
     */
    public String getNotificationType() throws ApiError, IOException, JSONException {
        String url = getUrl("location/app/event_notification");
        HttpGet req = new HttpGet(url);
        HttpResponse response = api.getHttpClient().execute(req);
        HttpEntity entity = null;
        HttpEntity temp = response.getEntity();
        if (temp != null) {
            entity = new BufferedHttpEntity(temp);
        }
        return entity == null ? "" : EntityUtils.toString(entity);
    }

    public void postNotificationType(String notificationType) throws ApiError, IOException, JSONException {
        String url = getUrl("location/app/event_notification");
        HttpPost req = new HttpPost(url);
        // escape the value so it cannot break out of the XML element
        String safeType = notificationType == null ? null : TextUtils.htmlEncode(notificationType);
        // A null type is concatenated into the XML as the text "null".
        String xmlStr = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:db=\"http://www.talderex.com/xmlns/\" xmlns:gd=\"http://schemas.google.com/g/2005\">"
                + "<db:attribute name=\"notification_type\">" + safeType + "</db:attribute></entry>";
        try {
            req.setEntity(new StringEntity(xmlStr));
            req.addHeader("Content-Type", "application/atom+xml");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The reply body is only consumed, never read or checked.
        api.getHttpClient().execute(req).getEntity().consumeContent();
    }

    public int getNotificationCount(String userId) throws ApiError, IOException, JSONException {
        String url = getUrl("people/" + userId + "/events/notification");
        RequestParams params = new RequestParams();
        params.put("alt", "json");
        // Counts only the entries in this one reply; no paging parameters are sent, and a reply
        // with no "entry" array throws JSONException.
        JSONArray jsonArray = api.get(url, params).getJSONArray("entry");
        return jsonArray.length();
    }
}
