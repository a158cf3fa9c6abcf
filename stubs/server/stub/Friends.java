// Stand-in server, friends: friendships, friend requests, blocks, the user lists and the user search.
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.Period;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import stub.Users.User;

class Friends {

    /** Friends as pairs of ids, the smaller first. A pending request is an invite notice. */
    static final Set<List<Integer>> friends = new HashSet<List<Integer>>();
    /** Blocks as (blocker, blocked), in order of blocking. */
    static final Set<List<Integer>> blocks = new LinkedHashSet<List<Integer>>();

    static void register() {
        StubServer.route("/SE/user_list", r -> {
            int me = StubServer.num(r.get("user_id"));
            if (r.get("type").equals("friend")) {
                return users(r, u -> areFriends(me, u.id));
            }
            if (r.get("type").equals("recommend")) {
                return users(r, u -> u.id != me && !areFriends(me, u.id) && !blocked(me, u.id));
            }
            return Users.error(20008);
        });
        StubServer.route("/SE/search", r -> {
            if (r.get("type").equals("diary")) {
                return Diaries.search(r);
            }
            return r.get("type").equals("user") ? search(r) : Users.error(20002);
        });
        StubServer.route("/SE/user/friendship/create", r -> {
            int from = StubServer.num(r.get("from_user_id")), to = StubServer.num(r.get("to_user_id"));
            if (!Users.users.containsKey(from) || !Users.users.containsKey(to) || from == to || areFriends(from, to)
                    || blocked(from, to) || Notices.invite(from, to) != null || Notices.invite(to, from) != null) {
                return Users.error(20002);
            }
            Notices.add(to, from, "invite", "", 0, r.get("info"));
            return new JSONObject().put("code", 200);
        });
        StubServer.route("/SE/user/friendship/accept", r -> {
            int from = StubServer.num(r.get("from_user_id")), to = StubServer.num(r.get("to_user_id"));
            if (!Notices.notices.remove(Notices.invite(from, to))) {
                return Users.error(20010);
            }
            friends.add(pair(from, to));
            return new JSONObject().put("code", 200);
        });
        StubServer.route("/SE/user/friendship/destory", r -> {
            int from = StubServer.num(r.get("from_user_id")), to = StubServer.num(r.get("to_user_id"));
            boolean invited = Notices.notices.remove(Notices.invite(from, to)) | Notices.notices.remove(Notices.invite(to, from));
            if (!invited && !friends.remove(pair(from, to))) {
                return Users.error(20010);
            }
            return new JSONObject().put("code", 200);
        });
        StubServer.route("/SE/user/block/create", r -> {
            int from = StubServer.num(r.get("from_user_id")), to = StubServer.num(r.get("to_user_id"));
            if (!Users.users.containsKey(from) || !Users.users.containsKey(to) || from == to) {
                return Users.error(20002);
            }
            blocks.add(Arrays.asList(from, to));
            friends.remove(pair(from, to));
            Notices.notices.remove(Notices.invite(from, to));
            Notices.notices.remove(Notices.invite(to, from));
            return new JSONObject().put("code", 200);
        });
        StubServer.route("/SE/user/block/destroy", r -> {
            List<Integer> block = Arrays.asList(StubServer.num(r.get("from_user_id")), StubServer.num(r.get("to_user_id")));
            return blocks.remove(block) ? new JSONObject().put("code", 200) : Users.error(20002);
        });
        StubServer.route("/SE/block_list", r -> {
            int me = StubServer.num(r.get("user_id"));
            JSONArray list = new JSONArray();
            for (List<Integer> block : blocks) {
                if (block.get(0) == me) {
                    list.put(Users.listed(Users.users.get(block.get(1)), me));
                }
            }
            return list;
        });
    }

    static List<Integer> pair(int a, int b) {
        return Arrays.asList(Math.min(a, b), Math.max(a, b));
    }

    static boolean areFriends(int a, int b) {
        return friends.contains(pair(a, b));
    }

    /** Whether either blocked the other. */
    static boolean blocked(int a, int b) {
        return blocks.contains(Arrays.asList(a, b)) || blocks.contains(Arrays.asList(b, a));
    }

    /** Up to 20 of the users that pass, in id order after last_user_id, as user_id sees them. */
    private static JSONArray users(StubServer.Request r, Predicate<User> test) throws Exception {
        int me = StubServer.num(r.get("user_id")), after = StubServer.num(r.get("last_user_id"));
        JSONArray list = new JSONArray();
        for (User u : Users.users.values()) {
            if (u.id > after && list.length() < 20 && test.test(u)) {
                list.put(Users.listed(u, me));
            }
        }
        return list;
    }

    /** search type=user: the other users matching every condition given. */
    private static JSONArray search(StubServer.Request r) throws Exception {
        int me = StubServer.num(r.get("user_id"));
        String keyword = r.get("keyword"), age = r.get("age");
        List<Integer> interests = Users.numbers(r.get("interest"));
        return users(r, u -> u.id != me
                && (StubServer.contains(u.nickname, keyword) || StubServer.contains(u.description, keyword))
                && matches(r.get("level_language"), u.level_language) && matches(r.get("target_language"), u.target_language)
                && matches(r.get("gender"), u.gender) && matches(r.get("address"), u.address)
                && (age.isEmpty() || inAge(u.birthday, age))
                && (interests.isEmpty() || !Collections.disjoint(interests, u.interest)));
    }

    private static boolean matches(String wanted, String value) {
        return wanted.isEmpty() || wanted.equals(value);
    }

    /** Whether a "yyyy/MM/dd" birthday gives an age within a range such as "25-29". */
    private static boolean inAge(String birthday, String range) {
        try {
            String[] b = birthday.split("/"), a = range.split("-");
            LocalDate born = LocalDate.of(Integer.parseInt(b[0]), Integer.parseInt(b[1]), Integer.parseInt(b[2]));
            int years = Period.between(born, LocalDate.now()).getYears();
            return years >= Integer.parseInt(a[0].trim()) && years <= Integer.parseInt(a[1].trim());
        } catch (RuntimeException e) {
            return false;
        }
    }
}
