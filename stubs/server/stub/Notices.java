// Stand-in server, notifications: praise, comment and invite notices, and the unread counts.
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class Notices {

    static class Notice {
        int id, to, from, diary;
        /** kind praise, comment or invite; type "2"/"3" for praises, "1"/"0" for comments. */
        String kind, type, info, created = StubServer.now();
        boolean read;
    }

    static final List<Notice> notices = new ArrayList<Notice>();
    static int lastId;

    static void register() {
        StubServer.route("/SE/notification/list", r -> {
            int me = StubServer.num(r.get("user_id"));
            String kind = r.get("type");
            if (!kind.matches("praise|comment|invite")) {
                return Users.error(20002);
            }
            List<Notice> mine = new ArrayList<Notice>();
            for (Notice n : notices) {
                if (n.to == me && n.kind.equals(kind)) {
                    mine.add(n);
                }
            }
            JSONArray data = new JSONArray();
            for (Notice n : StubServer.page(mine, n -> n.id, r.get("last_message_id"), r.get("since_message_id"))) {
                JSONObject item = new JSONObject().put("id", String.valueOf(n.id));
                if (n.kind.equals("invite")) {
                    item.put("info", n.info).put("created_at", n.created);
                } else {
                    item.put("diary_id", String.valueOf(n.diary)).put("diary_title", Diaries.diaries.get(n.diary).title)
                            .put("unread", n.read ? "1" : "0").put("created_at", n.created).put("type", n.type);
                }
                data.put(item.put("from_user", Users.noticed(Users.users.get(n.from), me))
                        .put("to_user", Users.noticed(Users.users.get(n.to), me)));
            }
            return new JSONObject().put("data", data);
        });
        StubServer.route("/SE/notification/count", r -> {
            int me = StubServer.num(r.get("user_id"));
            int praises = unread(me, "praise"), comments = unread(me, "comment"), invites = unread(me, "invite");
            return new JSONObject().put("code", 200).put("message_unread", Messages.unread(me, 0)).put("praises_count", praises)
                    .put("comment_count", comments).put("invite_count", invites)
                    .put("notice_unread", praises + comments + invites);
        });
    }

    static void add(int to, int from, String kind, String type, int diary, String info) {
        Notice n = new Notice();
        n.id = ++lastId;
        n.to = to;
        n.from = from;
        n.kind = kind;
        n.type = type;
        n.diary = diary;
        n.info = info;
        notices.add(n);
    }

    /** The pending friend request from one user to another, or null. */
    static Notice invite(int from, int to) {
        for (Notice n : notices) {
            if (n.kind.equals("invite") && n.from == from && n.to == to) {
                return n;
            }
        }
        return null;
    }

    /** Marks a notice of the user read. */
    static void read(int id, int user) {
        for (Notice n : notices) {
            if (n.id == id && n.to == user) {
                n.read = true;
            }
        }
    }

    private static int unread(int user, String kind) {
        int count = 0;
        for (Notice n : notices) {
            count += n.to == user && n.kind.equals(kind) && !n.read ? 1 : 0;
        }
        return count;
    }
}
