/*
 * STAND-IN backend server, part 3: the /supplys/filter query. The app sends a JSON text
 * {"parameters":"plantid = ? and province = ?","values":[...],"orderby":"price desc","page":1}; the clauses
 * (field op ?, op one of = > < >= <= like in, joined by and/or) are parsed and checked against each supply
 * record, never evaluated as code. Not part of the app.
 */
package com.weltario.miaomubao.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.weltario.miaomubao.standin.StandInServer.bad;
import static com.weltario.miaomubao.standin.StandInServer.num;
import static com.weltario.miaomubao.standin.StandInServer.str;

final class SupplyFilter {

    private static final Pattern CLAUSE = Pattern.compile("\\s*([a-z_]+)\\s*(>=|<=|=|>|<|like|in)\\s*\\(?\\s*\\?\\s*\\)?\\s*",
            Pattern.CASE_INSENSITIVE);

    private SupplyFilter() {
    }

    static JsonArray apply(StandInServer s, StandInServer.Req r, String t) {
        JsonObject filter = r.s("filter").isEmpty() ? new JsonObject() : JsonParser.parseString(r.s("filter")).getAsJsonObject();
        String where = str(filter, "parameters").trim();
        JsonArray values = filter.has("values") ? filter.getAsJsonArray("values") : new JsonArray();
        // or-groups of and-clauses; each clause takes the next value in order
        List<List<String[]>> groups = new ArrayList<>();
        List<JsonElement> clauseValues = new ArrayList<>();
        int next = 0;
        for (String group : where.isEmpty() ? new String[0] : where.split("(?i)\\s+or\\s+")) {
            List<String[]> clauses = new ArrayList<>();
            for (String clause : group.split("(?i)\\s+and\\s+")) {
                Matcher m = CLAUSE.matcher(clause);
                if (!m.matches()) throw bad("filter错误: " + clause);
                if (next >= values.size()) throw bad("filter错误: values");
                clauses.add(new String[]{m.group(1).toLowerCase(), m.group(2).toLowerCase(), String.valueOf(clauseValues.size())});
                clauseValues.add(values.get(next++));
            }
            groups.add(clauses);
        }
        List<JsonObject> rows = s.rows(t, row -> groups.isEmpty() || groups.stream().anyMatch(g -> g.stream()
                .allMatch(c -> test(row, c[0], c[1], clauseValues.get(Integer.parseInt(c[2]))))));
        String[] order = str(filter, "orderby").trim().split("\\s+");
        Comparator<JsonObject> cmp = Comparator.comparingLong(o -> num(o, "id"));
        boolean desc = true;
        if (!order[0].isEmpty()) {
            if (!order[0].matches("[a-z_]+")) throw bad("filter错误: orderby");
            String field = order[0];
            cmp = Comparator.comparing((JsonObject o) -> key(str(o, field)));
            desc = order.length > 1 && order[1].equalsIgnoreCase("desc");
        }
        rows.sort(desc ? cmp.reversed() : cmp);
        long page = Math.max(1, filter.has("page") ? filter.get("page").getAsLong() : 1);
        JsonArray a = new JsonArray();
        rows.stream().skip((page - 1) * StandInServer.PAGE).limit(StandInServer.PAGE).forEach(o -> a.add(s.view(r, t, o)));
        return a;
    }

    /** Sort key: numbers by value (padded), text as it is (ISO times sort as text). */
    private static String key(String v) {
        return v.matches("-?\\d+(\\.\\d+)?") ? String.format("%020.4f", Double.parseDouble(v) + 1e15) : v;
    }

    /** One clause; a value that is itself an array matches when any of its elements does. */
    private static boolean test(JsonObject row, String field, String op, JsonElement want) {
        String have = field.equals("tag") ? str(row, "tags") : str(row, field);
        for (JsonElement v : want.isJsonArray() ? want.getAsJsonArray() : single(want)) {
            String w = v.getAsString();
            boolean hit;
            switch (op) {
                case "like":
                    hit = have.matches("(?s)" + Pattern.quote(w).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
                    break;
                case "=":
                case "in":
                    hit = field.equals("tag") ? have.contains(w) : compare(have, w) == 0;
                    break;
                case ">":
                    hit = compare(have, w) > 0;
                    break;
                case "<":
                    hit = compare(have, w) < 0;
                    break;
                case ">=":
                    hit = compare(have, w) >= 0;
                    break;
                default:
                    hit = compare(have, w) <= 0;
            }
            if (hit) return true;
        }
        return false;
    }

    private static JsonArray single(JsonElement v) {
        JsonArray a = new JsonArray();
        a.add(v);
        return a;
    }

    private static int compare(String a, String b) {
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }
}
