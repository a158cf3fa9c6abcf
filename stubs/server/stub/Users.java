// Stand-in server, accounts: the registered users and the account endpoints.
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
            // five-digit ids: the app finds an id in "block_list" by a plain substring test
            u.id = 10001 + users.size();
            u.email = r.get("email");
            u.password = r.get("password");
            u.openid = r.get("openid");
            fill(u, r);
            users.put(u.id, u);
            return new JSONObject().put("code", 200).put("user", self(u).put("email", u.email));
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
        u.interest.clear();
        Matcher m = Pattern.compile("\\d+").matcher(r.get("interest"));
        while (m.find()) {
            u.interest.add(Integer.parseInt(m.group()));
        }
        if (r.files.containsKey("avatar")) {
            u.avatar = StubServer.saveImage(r.files.get("avatar").get(0));
        } else if (r.get("avatar_wechat").startsWith("http")) {
            u.avatar = r.get("avatar_wechat");
        }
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
}
