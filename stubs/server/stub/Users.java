// Stand-in server, accounts: the registered users, the account endpoints and the user objects.
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Users {

    static class User {
        int id;
        String email, password, nickname, avatar = "", description, level_language, address, birthday, gender,
                target_language, wechat_name = "", openid = "";
        List<Integer> interest = new ArrayList<Integer>();
    }

    static final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    static int lastId = 10000;

    static void register() {
        StubServer.route("/SE/user/verify", r -> {
            User u = byEmail(r.get("email"));
            if (u == null || !u.password.equals(r.get("password"))) {
                return error(20007);
            }
            return new JSONObject().put("user", self(u).put("wechat_name", u.wechat_name));
        });
        StubServer.route("/SE/user/password/retrieve", r ->
                new JSONObject().put("code", byEmail(r.get("email")) == null ? 20013 : 200));
        StubServer.route("/SE/user/create", r -> {
            if (r.get("email").isEmpty() || r.get("password").isEmpty() || r.get("nickname").isEmpty()) {
                return error(20002);
            }
            if (byEmail(r.get("email")) != null) {
                return error(20012);
            }
            User u = new User();
            // five-digit ids
            u.id = ++lastId;
            u.email = r.get("email");
            u.password = r.get("password");
            u.openid = r.get("openid");
            fill(u, r);
            users.put(u.id, u);
            return new JSONObject().put("code", 200).put("user", self(u).put("email", u.email));
        });
        StubServer.route("/SE/user/edit", r -> {
            User u = users.get(StubServer.num(r.get("user_id")));
            if (u == null) {
                return error(20006);
            }
            if (r.params.containsKey("openid")) {
                if (r.get("openid").isEmpty()) {
                    return error(20002);
                }
                for (User other : users.values()) {
                    if (other != u && other.openid.equals(r.get("openid"))) {
                        return error(20011);
                    }
                }
                u.openid = r.get("openid");
                u.wechat_name = r.get("wechat_name");
                return new JSONObject().put("code", 200);
            }
            fill(u, r);
            return new JSONObject().put("code", 200).put("user", self(u));
        });
        StubServer.route("/SE/user/destroy", r -> {
            User u = users.remove(StubServer.num(r.get("user_id")));
            if (u == null) {
                return error(20006);
            }
            Diaries.removeUser(u.id);
            Messages.messages.removeIf(m -> m.from == u.id || m.to == u.id);
            Notices.notices.removeIf(n -> n.from == u.id || n.to == u.id);
            Friends.friends.removeIf(pair -> pair.contains(u.id));
            Friends.blocks.removeIf(pair -> pair.contains(u.id));
            return new JSONObject().put("code", 200);
        });
    }

    /** Takes the profile fields of user/create and user/edit. */
    static void fill(User u, StubServer.Request r) {
        if (r.params.containsKey("nickname")) {
            u.nickname = r.get("nickname");
        }
        u.description = r.get("description");
        u.level_language = r.get("level_language");
        u.address = r.get("address");
        u.birthday = r.get("birthday");
        u.gender = r.get("gender");
        u.target_language = r.get("target_language");
        u.interest = numbers(r.get("interest"));
        if (r.files.containsKey("avatar")) {
            u.avatar = StubServer.saveImage(r.files.get("avatar").get(0));
        } else if (r.get("avatar_wechat").startsWith("http")) {
            u.avatar = r.get("avatar_wechat");
        }
    }

    /** The numbers in a text such as "{1, 3, 20}" or "1,3,20". */
    static List<Integer> numbers(String text) {
        List<Integer> numbers = new ArrayList<Integer>();
        Matcher m = Pattern.compile("\\d+").matcher(text);
        while (m.find()) {
            numbers.add(Integer.parseInt(m.group()));
        }
        return numbers;
    }

    static User byEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    static JSONObject error(int code) throws Exception {
        return new JSONObject().put("error_code", code);
    }

    /** The logged-in user's own object. */
    static JSONObject self(User u) throws Exception {
        return new JSONObject().put("id", String.valueOf(u.id)).put("avatar", u.avatar).put("nickname", u.nickname)
                .put("description", u.description).put("level_language", u.level_language).put("address", u.address)
                .put("birthday", u.birthday).put("gender", u.gender).put("target_language", u.target_language)
                .put("interest", new JSONArray(u.interest));
    }

    /** The profile every other user object carries after its id. */
    private static JSONObject profile(String idKey, User u) throws Exception {
        return new JSONObject().put(idKey, String.valueOf(u.id)).put("nickname", u.nickname).put("avatar", u.avatar)
                .put("target_language", u.target_language).put("level_language", u.level_language)
                .put("gender", u.gender).put("birthday", u.birthday).put("address", u.address)
                .put("interest", new JSONArray(u.interest)).put("description", u.description);
    }

    /** "2" when u and the viewer are friends. */
    static String state(User u, int viewer) {
        return Friends.areFriends(u.id, viewer) ? "2" : "0";
    }

    /** U-list: user_list, search type=user and block_list. */
    static JSONObject listed(User u, int viewer) throws Exception {
        return profile("id", u).put("state", state(u, viewer));
    }

    /** U-embed: the user of a diary, comment or message. */
    static JSONObject embedded(User u, int viewer) throws Exception {
        return profile("user_id", u).put("visible", "0").put("temp", "0").put("state", state(u, viewer));
    }

    /** U-notice: the users of a notice. */
    static JSONObject noticed(User u, int viewer) throws Exception {
        return profile("id", u).put("state", state(u, viewer)).put("temp", "0");
    }
}
