// Stand-in server, Baidu's translate API (/api/trans/vip/translate): Baidu can't be reached here, so this
// cannot translate; it answers in Baidu's shape, each line of q given back marked with the target code.
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

class Translate {

    /** Baidu's language codes; "auto" is valid for from only. */
    static final List<String> CODES = Arrays.asList("zh", "en", "yue", "wyw", "jp", "kor", "fra", "spa", "th", "ara",
            "ru", "pt", "de", "it", "el", "nl", "pl", "bul", "est", "dan", "fin", "cs", "rom", "slo", "swe", "hu",
            "cht", "vie");

    static void register() {
        StubServer.route("/api/trans/vip/translate", r -> {
            // This stub never reads appid, salt or sign, which Baidu requires and checks on every
            // request.
            String q = r.get("q"), from = r.get("from"), to = r.get("to");
            if (q.isEmpty() || from.isEmpty() || to.isEmpty()) {
                return new JSONObject().put("error_code", "54000").put("error_msg", "PARAM_FROM_TO_OR_Q_EMPTY");
            }
            if (!CODES.contains(to) || !from.equals("auto") && !CODES.contains(from)) {
                return new JSONObject().put("error_code", "58001").put("error_msg", "INVALID_TO_PARAM");
            }
            JSONArray result = new JSONArray();
            for (String line : q.split("\r?\n")) {
                result.put(new JSONObject().put("src", line).put("dst", "[" + to + "] " + line));
            }
            return new JSONObject().put("from", from).put("to", to).put("trans_result", result);
        });
    }
}
