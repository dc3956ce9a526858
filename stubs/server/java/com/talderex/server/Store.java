/*
 * Stands in for the app's API host: its data (cities and districts, events, album photos, users)
 * and the rules on it. Loaded from /server/*.json on the class path; dates there are day offsets
 * from today. Wishes, joins, reminder types and tokens live in memory until the next load.
 */
package com.talderex.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Store {

    /** Access tokens live this many seconds. */
    static final long TOKEN_LIFETIME = 3600;
    /** "Nearby" means within this many metres of the given point. */
    static final double NEARBY_METRES = 5000;

    static final class City {
        String id, name;
        Double lat, lng;
        final List<City> districts = new ArrayList<>();
    }

    static final class Event {
        String id, city, district, type, title, summary, content, author, address, poster, album;
        LocalDateTime start, end;
        double lat, lng;
        int wishers, participants;
    }

    static final class Photo {
        String id, album, image, caption;
    }

    static final class User {
        long id;
        String name, password, title, city, about;
        int remind;
        final Set<String> wishes = new LinkedHashSet<>();
        /** Event id to join date; a null date is a join with no date chosen. */
        final Map<String, LocalDate> joins = new LinkedHashMap<>();
    }

    static final class Token {
        final long userId, expiresAt;

        Token(long userId, long expiresAt) {
            this.userId = userId;
            this.expiresAt = expiresAt;
        }

        boolean expired() {
            return expiresAt < now();
        }
    }

    final Map<String, City> cities = new LinkedHashMap<>();
    final Map<String, Event> events = new LinkedHashMap<>();
    final List<Photo> photos = new ArrayList<>();
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Token> accessTokens = new HashMap<>();
    final Map<String, Long> refreshTokens = new HashMap<>();

    Store() {
        try {
            LocalDate today = LocalDate.now();
            JSONArray a = new JSONArray(text("cities.json"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                City c = city(o);
                c.lat = o.getDouble("lat");
                c.lng = o.getDouble("lng");
                JSONArray d = o.getJSONArray("districts");
                for (int j = 0; j < d.length(); j++) {
                    c.districts.add(city(d.getJSONObject(j)));
                }
                cities.put(c.id, c);
            }
            a = new JSONArray(text("events.json"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                Event e = new Event();
                e.id = o.getString("id");
                e.city = o.getString("city");
                e.district = o.getString("district");
                e.type = o.getString("type");
                e.title = o.getString("title");
                e.summary = o.getString("summary");
                e.content = o.optString("content", e.summary);
                e.author = o.getString("author");
                e.address = o.getString("address");
                e.poster = o.getString("poster");
                e.album = o.optString("album", null);
                LocalDate first = today.plusDays(o.getInt("start"));
                e.start = first.atTime(LocalTime.parse(o.getString("from")));
                e.end = first.plusDays(o.optInt("days", 1) - 1).atTime(LocalTime.parse(o.getString("to")));
                if (!e.end.isAfter(e.start)) {
                    e.end = e.end.plusDays(1);
                }
                e.lat = o.getDouble("lat");
                e.lng = o.getDouble("lng");
                e.wishers = o.getInt("wishers");
                e.participants = o.getInt("participants");
                events.put(e.id, e);
            }
            a = new JSONArray(text("photos.json"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                Photo p = new Photo();
                p.id = o.getString("id");
                p.album = o.getString("album");
                p.image = o.getString("image");
                p.caption = o.getString("caption");
                photos.add(p);
            }
            a = new JSONArray(text("users.json"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                User u = new User();
                u.id = o.getLong("id");
                u.name = o.getString("name");
                u.password = o.getString("password");
                u.title = o.getString("title");
                u.city = o.getString("city");
                u.about = o.getString("about");
                u.remind = o.getInt("remind");
                JSONArray w = o.getJSONArray("wishes");
                for (int j = 0; j < w.length(); j++) {
                    u.wishes.add(w.getString(j));
                }
                JSONArray js = o.getJSONArray("joins");
                for (int j = 0; j < js.length(); j++) {
                    JSONObject jo = js.getJSONObject(j);
                    u.joins.put(jo.getString("event"), jo.has("date") ? today.plusDays(jo.getInt("date")) : null);
                }
                users.put(u.id, u);
            }
        } catch (JSONException | IOException e) {
            throw new IllegalStateException("server data", e);
        }
    }

    private static City city(JSONObject o) throws JSONException {
        City c = new City();
        c.id = o.getString("id");
        c.name = o.getString("name");
        return c;
    }

    static byte[] resource(String name) throws IOException {
        try (InputStream in = Store.class.getResourceAsStream("/server/" + name)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    private static String text(String name) throws IOException {
        byte[] b = resource(name);
        if (b == null) {
            throw new IOException("missing /server/" + name);
        }
        return new String(b, StandardCharsets.UTF_8);
    }

    // ---- events ----

    static boolean ended(Event e) {
        return e.end.isBefore(LocalDateTime.now());
    }

    int wishers(Event e) {
        return e.wishers + (int) users.values().stream().filter(u -> u.wishes.contains(e.id)).count();
    }

    int participants(Event e) {
        return e.participants + (int) users.values().stream().filter(u -> u.joins.containsKey(e.id)).count();
    }

    /** "participate", "wish", or null when the user has neither (or there is no user). */
    static String status(User u, Event e) {
        if (u == null) {
            return null;
        }
        return u.joins.containsKey(e.id) ? "participate" : u.wishes.contains(e.id) ? "wish" : null;
    }

    private static boolean any(String v) {
        return v == null || v.isEmpty() || v.equals("all");
    }

    /** Events not yet over, filtered; nearest first when a point is given, else soonest first. */
    List<Event> search(String city, String q, String type, String dayType, String district, Double lat, Double lng) {
        LocalDate today = LocalDate.now();
        LocalDate from = today;
        LocalDate to = null;
        if ("today".equals(dayType)) {
            to = today.plusDays(1);
        } else if ("tomorrow".equals(dayType)) {
            from = today.plusDays(1);
            to = today.plusDays(2);
        } else if ("week".equals(dayType)) {
            to = today.plusDays(7);
        } else if ("weekend".equals(dayType)) {
            from = today.getDayOfWeek() == DayOfWeek.SUNDAY ? today : today.with(TemporalAdjusters.nextOrSame(DayOfWeek.SATURDAY));
            to = today.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY)).plusDays(1);
        }
        String key = q == null ? null : q.trim().toLowerCase();
        List<Event> out = new ArrayList<>();
        for (Event e : events.values()) {
            if (ended(e) || (!any(city) && !e.city.equals(city)) || (!any(type) && !e.type.equals(type))
                    || (!any(district) && !e.district.equals(district))) {
                continue;
            }
            if (e.end.isBefore(from.atStartOfDay()) || (to != null && !e.start.isBefore(to.atStartOfDay()))) {
                continue;
            }
            if (key != null && !key.isEmpty() && !(e.title + " " + e.summary + " " + e.content + " " + e.address)
                    .toLowerCase().contains(key)) {
                continue;
            }
            if (lat != null && lng != null && metres(lat, lng, e.lat, e.lng) > NEARBY_METRES) {
                continue;
            }
            out.add(e);
        }
        if (lat != null && lng != null) {
            out.sort(Comparator.comparingDouble(e -> metres(lat, lng, e.lat, e.lng)));
        } else {
            out.sort(Comparator.comparing((Event e) -> e.start));
        }
        return out;
    }

    /** A city's events not yet over, most wished and joined first. */
    List<Event> hot(String city, String type) {
        return events.values().stream()
                .filter(e -> !ended(e) && e.city.equals(city) && (any(type) || e.type.equals(type)))
                .sorted(Comparator.comparingInt((Event e) -> wishers(e) + participants(e)).reversed())
                .collect(Collectors.toList());
    }

    // ---- a user's events ----

    /** A join is expired once the event is over or the join date is before today. */
    boolean expired(User u, String eventId) {
        LocalDate d = u.joins.get(eventId);
        return ended(events.get(eventId)) || (d != null && d.isBefore(LocalDate.now()));
    }

    List<Event> joined(User u, boolean expired) {
        return u.joins.keySet().stream().filter(id -> expired(u, id) == expired)
                .map(events::get).collect(Collectors.toList());
    }

    List<Event> wished(User u) {
        return u.wishes.stream().map(events::get).collect(Collectors.toList());
    }

    /** Joins dated from today to as many days ahead as the user's reminder type; none for type 0. */
    List<Event> notifications(User u) {
        LocalDate today = LocalDate.now();
        LocalDate last = today.plusDays(u.remind);
        return u.joins.entrySet().stream()
                .filter(j -> u.remind > 0 && j.getValue() != null && !j.getValue().isBefore(today) && !j.getValue().isAfter(last))
                .map(j -> events.get(j.getKey())).collect(Collectors.toList());
    }

    /** Joining drops a wish and wishing drops a join: an event has one status per user. */
    void join(User u, Event e, LocalDate date) {
        u.wishes.remove(e.id);
        u.joins.put(e.id, date);
    }

    void wish(User u, Event e) {
        u.joins.remove(e.id);
        u.wishes.add(e.id);
    }

    // ---- photos and places ----

    List<Photo> album(String albumId) {
        return photos.stream().filter(p -> p.album.equals(albumId)).collect(Collectors.toList());
    }

    /** All cities in their hot order, or those whose name or id contains the keyword. */
    List<City> findCities(String q) {
        String key = q == null ? "" : q.trim().toLowerCase();
        return cities.values().stream().filter(c -> c.name.contains(key) || c.id.contains(key))
                .collect(Collectors.toList());
    }

    City nearest(double lat, double lng) {
        return cities.values().stream().min(Comparator.comparingDouble(c -> metres(lat, lng, c.lat, c.lng))).orElse(null);
    }

    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    // ---- sign-in ----

    User signIn(String name, String password) {
        for (User u : users.values()) {
            if (u.name.equals(name) && u.password.equals(password)) {
                return u;
            }
        }
        return null;
    }

    /** Seconds since the epoch, from java.time (a clock that Robolectric leaves real). */
    static long now() {
        return Instant.now().getEpochSecond();
    }

    /** Issues a fresh access and refresh token pair; a refresh token that was used up is dropped. */
    String[] issue(long userId, String usedRefreshToken) {
        if (usedRefreshToken != null) {
            refreshTokens.remove(usedRefreshToken);
        }
        String access = UUID.randomUUID().toString().replace("-", "");
        String refresh = UUID.randomUUID().toString().replace("-", "");
        accessTokens.put(access, new Token(userId, now() + TOKEN_LIFETIME));
        refreshTokens.put(refresh, userId);
        return new String[] {access, refresh};
    }
}
