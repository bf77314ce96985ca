/*
 * Stand-in for Facebook's graph (graph.facebook.com), which cannot be had here: the Facebook SDK
 * stand-in sends its requests to http://graph.example/, served by StubServer. Users and friendships
 * are seeded from fb_users.json; access_token is the Facebook id of the signed-in user. Friends who
 * have signed in to the app are those with an app user of that Facebook id.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

class FacebookGraph {

    static class FbUser {
        String id, firstName, lastName, email;
        Set<String> friends = new LinkedHashSet<String>();

        String name() {
            return (firstName + " " + lastName).trim();
        }
    }

    static class AppRequest {
        String id, from, to, message, data, created;
    }

    private static Map<String, FbUser> fbUsers;
    private static List<AppRequest> requests;
    private static byte[] picture;
    private static long nextRequestId;

    static void load(JSONArray list, byte[] pictureBytes) throws JSONException {
        fbUsers = new LinkedHashMap<String, FbUser>();
        requests = new ArrayList<AppRequest>();
        picture = pictureBytes;
        nextRequestId = 5001;
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            FbUser u = new FbUser();
            u.id = o.getString("id");
            u.firstName = o.optString("first_name");
            u.lastName = o.optString("last_name");
            u.email = o.optString("email");
            fbUsers.put(u.id, u);
        }
        // friendship goes both ways
        for (int i = 0; i < list.length(); i++) {
            JSONArray friends = list.getJSONObject(i).optJSONArray("friends");
            for (int j = 0; friends != null && j < friends.length(); j++) {
                FbUser a = fbUsers.get(list.getJSONObject(i).getString("id")), b = fbUsers.get(friends.getString(j));
                if (b != null && a != b) {
                    a.friends.add(b.id);
                    b.friends.add(a.id);
                }
            }
        }
    }

    /** The placeholder picture for /<id>/picture, else null. */
    static byte[] picture(String path) {
        // Every /<id>/picture path gets the same placeholder bytes, whatever the id, unlike the
        // graph, which gives each user's own profile picture.
        return path.matches("/[^/]+/picture/?") ? picture : null;
    }

    static JSONObject handle(String method, String path, Map<String, String> p) throws JSONException {
        FbUser me = fbUsers.get(p.containsKey("access_token") ? p.get("access_token") : "");
        if (me == null) {
            return error(190, "Invalid OAuth access token.");
        }
        if ("delete".equalsIgnoreCase(p.get("method"))) {
            method = "DELETE";
        }
        String[] parts = path.replaceAll("^/|/$", "").split("/");
        if (method.equals("DELETE")) {
            return parts.length == 1 ? deleteRequest(me, parts[0]) : error(100, "Unsupported delete request.");
        }
        // Only /me and its edges are answered here, so a path for any other object id gets error
        // 100, unlike the graph, which serves objects by their id.
        if (!parts[0].equals("me") || parts.length > 2) {
            return error(100, "Unsupported " + method.toLowerCase() + " request.");
        }
        String edge = parts.length == 2 ? parts[1] : "";
        if (method.equals("GET") && edge.isEmpty()) {
            JSONObject res = new JSONObject().put("id", me.id).put("name", me.name())
                    .put("first_name", me.firstName).put("last_name", me.lastName);
            if (!me.email.isEmpty()) {
                res.put("email", me.email);
            }
            return res;
        } else if (method.equals("GET") && (edge.equals("friends") || edge.equals("invitable_friends"))) {
            JSONArray data = new JSONArray();
            for (String id : me.friends) {
                FbUser f = fbUsers.get(id);
                if ((StubServer.userByFbId(id) != null) == edge.equals("friends")) {
                    data.put(new JSONObject().put("id", f.id).put("name", f.name()).put("link", "http://graph.example/" + f.id)
                            .put("picture", new JSONObject().put("data", new JSONObject()
                                    .put("url", "http://graph.example/" + f.id + "/picture"))));
                }
            }
            // All matching friends come back in one "data" array with no paging object, unlike the
            // graph, which splits long lists into pages.
            return new JSONObject().put("data", data);
        } else if (method.equals("GET") && edge.equals("apprequests")) {
            JSONArray data = new JSONArray();
            for (int i = requests.size() - 1; i >= 0; i--) {
                AppRequest r = requests.get(i);
                if (r.to.equals(me.id)) {
                    FbUser from = fbUsers.get(r.from);
                    data.put(new JSONObject().put("id", r.id).put("message", r.message).put("created_time", r.created)
                            .put("from", new JSONObject().put("id", from.id).put("name", from.name()))
                            .put("to", new JSONObject().put("id", me.id).put("name", me.name()))
                            .put("data", r.data));
                }
            }
            return new JSONObject().put("data", data);
        } else if (method.equals("POST") && edge.equals("apprequests")) {
            return sendRequest(me, p);
        }
        return error(100, "Unsupported " + method.toLowerCase() + " request.");
    }

    /** One app request per recipient, ids "<request>_<recipient>" under one request id. */
    private static JSONObject sendRequest(FbUser me, Map<String, String> p) throws JSONException {
        Set<String> to = new LinkedHashSet<String>();
        String list = p.containsKey("to") ? p.get("to").trim() : "";
        if (list.isEmpty()) {
            to.addAll(me.friends);
        } else {
            for (String id : list.split(",")) {
                if (!fbUsers.containsKey(id.trim()) || id.trim().equals(me.id)) {
                    return error(100, "Invalid recipient " + id.trim() + ".");
                }
                to.add(id.trim());
            }
        }
        if (to.isEmpty()) {
            return error(100, "No recipients.");
        }
        String requestId = String.valueOf(nextRequestId++);
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (String id : to) {
            AppRequest r = new AppRequest();
            r.id = requestId + "_" + id;
            r.from = me.id;
            r.to = id;
            r.message = p.containsKey("message") ? p.get("message") : "";
            r.data = p.containsKey("data") ? p.get("data") : "";
            r.created = time.format(new Date());
            requests.add(r);
        }
        return new JSONObject().put("request", requestId).put("to", new JSONArray(to));
    }

    /** Deletes the request of that id ("<request>_<recipient>" or the bare request id) addressed to me. */
    private static JSONObject deleteRequest(FbUser me, String id) throws JSONException {
        for (Iterator<AppRequest> it = requests.iterator(); it.hasNext(); ) {
            AppRequest r = it.next();
            if (r.to.equals(me.id) && (r.id.equals(id) || r.id.equals(id + "_" + me.id))) {
                it.remove();
                return new JSONObject().put("success", true);
            }
        }
        return error(100, "Unsupported delete request.");
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("message", message)
                .put("type", "OAuthException").put("code", code));
    }
}
