// Stand-in server, diaries: the diaries with their comments and praises, and the diary search.
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

class Diaries {

    static class Diary {
        int id, user;
        /** visible "0" friends only, "1" everyone. */
        String title, status, category, visible, created = StubServer.now();
        List<String> images = new ArrayList<String>();
    }

    static class Comment {
        int id, diary, user;
        String status, created = StubServer.now();
    }

    static final Map<Integer, Diary> diaries = new LinkedHashMap<Integer, Diary>();
    static final Map<Integer, Comment> comments = new LinkedHashMap<Integer, Comment>();
    /** Who praised what: "2:" + diary id or "3:" + comment id to the users' ids. */
    static final Map<String, Set<Integer>> praises = new HashMap<String, Set<Integer>>();
    static int lastDiary, lastComment;

    static void register() {
        StubServer.route("/SE/diary_list", r -> {
            int owner = StubServer.num(r.get("user_id"));
            int viewer = r.get("current_user_id").isEmpty() ? owner : StubServer.num(r.get("current_user_id"));
            String type = r.get("type");
            return list(r, viewer, d -> type.equals("friend") ? Friends.areFriends(owner, d.user)
                    : type.equals("user") ? d.user == owner : type.equals("newest"));
        });
        StubServer.route("/SE/diary/detail", r -> {
            int viewer = StubServer.num(r.get("user_id"));
            Diary d = diaries.get(StubServer.num(r.get("id")));
            if (d == null || !visible(d, viewer)) {
                return Users.error(20002);
            }
            Notices.read(StubServer.num(r.get("notification_id")), viewer);
            return json(d, viewer, true);
        });
        StubServer.route("/SE/diary/create", r -> {
            int user = StubServer.num(r.get("user_id"));
            Diary d = r.get("id").isEmpty() ? new Diary() : diaries.get(StubServer.num(r.get("id")));
            if (d == null || !Users.users.containsKey(user) || d.id != 0 && d.user != user
                    || r.get("title").isEmpty() || r.get("status").isEmpty()) {
                return Users.error(20002);
            }
            if (d.id == 0) {
                d.id = ++lastDiary;
                d.user = user;
                for (byte[] image : r.files.getOrDefault("images[]", Collections.<byte[]>emptyList())) {
                    d.images.add(StubServer.saveImage(image));
                }
                diaries.put(d.id, d);
            }
            d.title = r.get("title");
            d.category = r.get("category");
            d.visible = r.get("visible").equals("0") ? "0" : "1";
            d.status = r.get("status");
            return new JSONObject().put("code", 200);
        });
        StubServer.route("/SE/diary/delete", r -> {
            Diary d = diaries.get(StubServer.num(r.get("id")));
            if (d == null) {
                return Users.error(20002);
            }
            remove(d);
            return new JSONObject().put("code", 200);
        });
        StubServer.route("/SE/comment_list", r -> {
            int viewer = StubServer.num(r.get("user_id"));
            Diary d = diaries.get(StubServer.num(r.get("diary_id")));
            if (d == null || !visible(d, viewer)) {
                return Users.error(20002);
            }
            JSONArray data = new JSONArray();
            for (Comment c : StubServer.page(commentsOf(d), c -> c.id, r.get("since_id"), "")) {
                Set<Integer> praised = praisers("3:" + c.id);
                data.put(new JSONObject().put("id", String.valueOf(c.id)).put("diary_id", String.valueOf(c.diary))
                        .put("status", c.status).put("praise_num", String.valueOf(praised.size()))
                        .put("created_at", c.created).put("isPraised", praised.contains(viewer))
                        .put("user", Users.embedded(Users.users.get(c.user), viewer)));
            }
            return new JSONObject().put("data", data);
        });
        StubServer.route("/SE/comment/create", r -> {
            int user = StubServer.num(r.get("user_id"));
            Diary d = diaries.get(StubServer.num(r.get("diary_id")));
            if (d == null || !Users.users.containsKey(user) || !visible(d, user) || r.get("status").isEmpty()) {
                return Users.error(20002);
            }
            Set<Integer> others = new LinkedHashSet<Integer>();
            for (Comment c : commentsOf(d)) {
                others.add(c.user);
            }
            others.remove(user);
            others.remove(d.user);
            Comment c = new Comment();
            c.id = ++lastComment;
            c.diary = d.id;
            c.user = user;
            c.status = r.get("status");
            comments.put(c.id, c);
            if (d.user != user) {
                Notices.add(d.user, user, "comment", "1", d.id, "");
            }
            for (int other : others) {
                Notices.add(other, user, "comment", "0", d.id, "");
            }
            return new JSONObject().put("code", 200).put("id", String.valueOf(c.id));
        });
        StubServer.route("/SE/praise/create", r -> {
            int user = StubServer.num(r.get("from_user_id"));
            int[] target = target(r, user);
            if (target == null || !praisers(r.get("type") + ":" + StubServer.num(r.get("target_id"))).add(user)) {
                return Users.error(20002);
            }
            if (target[0] != user) {
                Notices.add(target[0], user, "praise", r.get("type"), target[1], "");
            }
            return new JSONObject().put("code", 200);
        });
        StubServer.route("/SE/praise/destroy", r -> {
            int user = StubServer.num(r.get("from_user_id"));
            if (target(r, user) == null || !praisers(r.get("type") + ":" + StubServer.num(r.get("target_id"))).remove(user)) {
                return Users.error(20002);
            }
            return new JSONObject().put("code", 200);
        });
    }

    /** search type=diary: keyword in title or body, and category. */
    static JSONObject search(StubServer.Request r) throws Exception {
        String keyword = r.get("keyword"), category = r.get("category");
        return list(r, StubServer.num(r.get("user_id")), d -> (StubServer.contains(d.title, keyword)
                || StubServer.contains(d.status, keyword)) && (category.isEmpty() || category.equals(d.category)));
    }

    /** A page of the diaries the viewer may see that pass, by since_id or last_id (given oldest first). */
    private static JSONObject list(StubServer.Request r, int viewer, Predicate<Diary> test) throws Exception {
        List<Diary> found = new ArrayList<Diary>();
        for (Diary d : diaries.values()) {
            if (visible(d, viewer) && test.test(d)) {
                found.add(d);
            }
        }
        List<Diary> page = StubServer.page(found, d -> d.id, r.get("since_id"), r.get("last_id"));
        if (r.get("since_id").isEmpty() && !r.get("last_id").isEmpty()) {
            Collections.reverse(page);
        }
        JSONArray data = new JSONArray();
        for (Diary d : page) {
            data.put(json(d, viewer, false));
        }
        return new JSONObject().put("data", data);
    }

    /** A diary as the viewer sees it: a list item, or diary/detail's object (other key names). */
    private static JSONObject json(Diary d, int viewer, boolean detail) throws Exception {
        Set<Integer> praised = praisers("2:" + d.id);
        JSONObject json = new JSONObject().put(detail ? "id" : "diary_id", String.valueOf(d.id)).put("title", d.title)
                .put("status", d.status).put("category", d.category).put("publish_range", d.visible);
        if (!detail) {
            json.put("created_at", d.created);
        }
        json.put("praises_count", String.valueOf(praised.size()))
                .put(detail ? "comments_count" : "comment_count", String.valueOf(commentsOf(d).size()));
        if (detail) {
            json.put("create_at", d.created);
        }
        return json.put("isPraised", praised.contains(viewer)).put("images", new JSONArray(d.images))
                .put("user", Users.embedded(Users.users.get(d.user), viewer));
    }

    /** Friends-only diaries are for their author and the author's friends. */
    static boolean visible(Diary d, int viewer) {
        return d.visible.equals("1") || d.user == viewer || Friends.areFriends(d.user, viewer);
    }

    private static List<Comment> commentsOf(Diary d) {
        List<Comment> list = new ArrayList<Comment>();
        for (Comment c : comments.values()) {
            if (c.diary == d.id) {
                list.add(c);
            }
        }
        return list;
    }

    private static Set<Integer> praisers(String key) {
        return praises.computeIfAbsent(key, k -> new LinkedHashSet<Integer>());
    }

    /** The author and the diary of a praise target (type 2 a diary, 3 a comment) the user may see, or null. */
    private static int[] target(StubServer.Request r, int user) {
        int id = StubServer.num(r.get("target_id"));
        Diary d = diaries.get(id);
        if (Users.users.containsKey(user) && r.get("type").equals("2") && d != null && visible(d, user)) {
            return new int[] {d.user, d.id};
        }
        Comment c = comments.get(id);
        if (Users.users.containsKey(user) && r.get("type").equals("3") && c != null && visible(diaries.get(c.diary), user)) {
            return new int[] {c.user, c.diary};
        }
        return null;
    }

    /** Removes a diary with its comments, praises and notices. */
    private static void remove(Diary d) {
        diaries.remove(d.id);
        praises.remove("2:" + d.id);
        for (Comment c : commentsOf(d)) {
            comments.remove(c.id);
            praises.remove("3:" + c.id);
        }
        Notices.notices.removeIf(n -> n.diary == d.id);
    }

    /** Removes a user's diaries, comments and praises. */
    static void removeUser(int user) {
        for (Diary d : new ArrayList<Diary>(diaries.values())) {
            if (d.user == user) {
                remove(d);
            }
        }
        for (Comment c : new ArrayList<Comment>(comments.values())) {
            if (c.user == user) {
                comments.remove(c.id);
                praises.remove("3:" + c.id);
            }
        }
        for (Set<Integer> users : praises.values()) {
            users.remove(user);
        }
    }
}
