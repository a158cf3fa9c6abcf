// Stand-in server, private messages: conversations between two users, text or one picture each.
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Messages {

    static class Message {
        int id, from, to;
        String status, image, created = StubServer.now();
        boolean read;
    }

    static final List<Message> messages = new ArrayList<Message>();
    static int lastId;

    static void register() {
        StubServer.route("/SE/message_list", r -> {
            int me = StubServer.num(r.get("user_id"));
            Map<Integer, Message> latest = new LinkedHashMap<Integer, Message>();
            for (int i = messages.size() - 1; i >= 0; i--) {
                Message m = messages.get(i);
                if (m.from == me || m.to == me) {
                    latest.putIfAbsent(m.from == me ? m.to : m.from, m);
                }
            }
            JSONArray data = new JSONArray();
            for (Map.Entry<Integer, Message> talk : latest.entrySet()) {
                data.put(json(talk.getValue(), me, String.valueOf(unread(me, talk.getKey()))));
            }
            return new JSONObject().put("data", data);
        });
        StubServer.route("/SE/message/details", r -> {
            int me = StubServer.num(r.get("user_id"));
            List<Message> talk = talk(me, StubServer.num(r.get("talk_to")));
            List<Message> page = StubServer.page(talk, m -> m.id, r.get("since_id"), r.get("last_id"));
            Collections.reverse(page);
            JSONArray data = new JSONArray();
            for (Message m : page) {
                data.put(json(m, me, null));
            }
            for (Message m : talk) {
                if (m.to == me) {
                    m.read = true;
                }
            }
            return new JSONObject().put("data", data);
        });
        StubServer.route("/SE/message/create", r -> {
            int from = StubServer.num(r.get("from_user_id")), to = StubServer.num(r.get("to_user_id"));
            List<byte[]> images = r.files.get("images[]");
            if (!Users.users.containsKey(from) || !Users.users.containsKey(to) || from == to
                    || r.get("status").isEmpty() && images == null) {
                return Users.error(20002);
            }
            Message m = new Message();
            m.id = ++lastId;
            m.from = from;
            m.to = to;
            m.status = r.get("status");
            m.image = images == null ? "" : StubServer.saveImage(images.get(0));
            messages.add(m);
            JSONArray data = new JSONArray();
            for (Message n : talk(from, to)) {
                if (n.id > StubServer.num(r.get("last_id"))) {
                    data.put(json(n, from, null));
                }
            }
            return new JSONObject().put("data", data);
        });
        StubServer.route("/SE/message/destroy", r -> {
            int id = StubServer.num(r.get("message_id"));
            int from = StubServer.num(r.get("from_user_id")), to = StubServer.num(r.get("to_user_id"));
            boolean removed = messages.removeIf(m -> m.id == id && m.from == from && m.to == to);
            return removed ? new JSONObject().put("code", "200") : Users.error(20002);
        });
    }

    /** The messages between two users, oldest first. */
    private static List<Message> talk(int a, int b) {
        List<Message> talk = new ArrayList<Message>();
        for (Message m : messages) {
            if (m.from == a && m.to == b || m.from == b && m.to == a) {
                talk.add(m);
            }
        }
        return talk;
    }

    /** Unread messages to a user, from one other user or (0) from anyone. */
    static int unread(int user, int from) {
        int count = 0;
        for (Message m : messages) {
            count += m.to == user && !m.read && (from == 0 || m.from == from) ? 1 : 0;
        }
        return count;
    }

    /** A message as the viewer sees it; with the unread count of its conversation in message_list. */
    private static JSONObject json(Message m, int viewer, String unread) throws Exception {
        JSONObject json = new JSONObject().put("id", String.valueOf(m.id)).put("status", m.status).put("created_at", m.created);
        if (unread != null) {
            json.put("unread", unread);
        }
        return json.put("images", m.image.isEmpty() ? new JSONArray() : new JSONArray().put(m.image))
                .put("from_user", Users.embedded(Users.users.get(m.from), viewer))
                .put("to_user", Users.embedded(Users.users.get(m.to), viewer));
    }
}
