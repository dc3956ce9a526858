/*
 * Stands in for the app's API host: renders its data as the GData-style JSON the app's model
 * parsers read ({"$t": ...}, "@name", "db:attribute" and "link" arrays, "openSearch:*" paging).
 * base is "http://" plus the Host the request came to, so links point back at this server.
 */
package com.talderex.server;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Feed {

    /** What DouEventEntry parses: local time with seconds; the zone suffix follows. */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

    private Feed() {
    }

    /** Key/value pairs; a null value leaves its key out. */
    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) {
                if (kv[i + 1] != null) {
                    o.put((String) kv[i], kv[i + 1]);
                }
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    /** The items in order; null items are left out. */
    static JSONArray arr(Object... items) {
        JSONArray a = new JSONArray();
        for (Object item : items) {
            if (item != null) {
                a.put(item);
            }
        }
        return a;
    }

    static JSONObject t(Object value) {
        return obj("$t", value);
    }

    private static JSONObject attr(String name, Object value) {
        return value == null ? null : obj("@name", name, "$t", value);
    }

    private static JSONObject link(String rel, String href) {
        return obj("@rel", rel, "@href", href);
    }

    static String time(LocalDateTime t) {
        return t.atZone(ZoneId.systemDefault()).format(TIME);
    }

    /** One page of a list: start is 1-based, total counts the whole list. */
    static <T> JSONObject page(String title, List<T> all, int start, int max, Function<T, JSONObject> entry) {
        JSONArray entries = new JSONArray();
        for (int i = start - 1; i < all.size() && i < start - 1 + max; i++) {
            entries.put(entry.apply(all.get(i)));
        }
        return obj("title", t(title),
                "openSearch:startIndex", t(start),
                "openSearch:itemsPerPage", t(max),
                "openSearch:totalResults", t(all.size()),
                "entry", entries);
    }

    /** An event as seen by viewer (may be null): status and participate_date are the viewer's. */
    static JSONObject event(Store s, Store.Event e, Store.User viewer, String base) {
        Store.City city = s.cities.get(e.city);
        LocalDate date = viewer == null ? null : viewer.joins.get(e.id);
        String self = base + "/event/" + e.id;
        String poster = base + "/pics/" + e.poster;
        return obj("id", t(self),
                "title", t(e.title),
                "category", obj("@scheme", base + "/category", "@term", base + "/category#event." + e.type),
                "author", obj("name", t(e.author)),
                "summary", arr(t(e.summary)),
                "content", t(e.content),
                "gd:where", obj("@valueString", e.address),
                "gd:when", obj("@startTime", time(e.start), "@endTime", time(e.end)),
                "georss:point", t(e.lat + " " + e.lng),
                "db:location", obj("@id", city.id, "$t", city.name),
                "db:attribute", arr(attr("participants", s.participants(e)),
                        attr("wishers", s.wishers(e)),
                        attr("album", e.album),
                        attr("status", Store.status(viewer, e)),
                        attr("participate_date", date == null ? null : date.toString())),
                "link", arr(link("self", self), link("alternate", self + "/"),
                        link("image", poster), link("image-lmobile", poster), link("image-hlarge", poster)));
    }

    /** A city or a district: "db:uid" is its id and the "name" attribute its name. */
    static JSONObject place(Store.City c, String base) {
        return obj("id", t(base + "/location/" + c.id),
                "title", t(c.name),
                "db:uid", t(c.id),
                "db:attribute", arr(attr("name", c.name)),
                "georss:point", c.lat == null ? null : t(c.lat + " " + c.lng));
    }

    static JSONObject user(Store s, Store.User u, String base) {
        Store.City city = s.cities.get(u.city);
        String self = base + "/people/" + u.id;
        return obj("id", t(self),
                "db:uid", t(u.name),
                "title", t(u.title),
                "content", t(u.about),
                "link", arr(link("self", self), link("icon", base + "/pics/p1.png")),
                "db:location", obj("@id", city.id, "$t", city.name));
    }

    static JSONObject photo(Store.Photo p, String base) {
        String image = base + "/pics/" + p.image;
        return obj("id", t(base + "/photo/" + p.id),
                "title", t(p.caption),
                "content", t(p.caption),
                "link", arr(link("self", base + "/photo/" + p.id), link("image", image), link("thumb", image)));
    }
}
