/*
 * A plain stand-in for the game's server, for trying the online jobs on this machine.
 * It is not the real server: it keeps accounts, avatars, teams (cafes), trophies and
 * stats in memory only, and answers each endpoint of NetworkRequest.endpoints from what
 * was sent. Run: java stubs/GameServer.java <port>   (listens on 127.0.0.1 only)
 *
 * Wire format (the same as ServerLink): the POST body and the reply are each one typed
 * value: a tag byte, then 'I' int, 'S' UTF string, 'A' String[] (count, strings),
 * 'T' String[][] (count, String[] values), 'V' list (count, values),
 * 'H' map (count, then key and value, both typed values).
 * A reply holds "retc" (0 = done) and, on an error, "msg" for the player.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class GameServer {

    static final String PREFIX = "/services/adapter/1068/";
    // points a team needs within each level to reach the next one (level 1..4)
    static final int[] LEVEL_COSTS = {0, 28500, 48000, 60000, 120000};
    static final String[] TROPHIES = {
        "First win", "Clean sweep", "Double trouble", "Long snake", "Quick hands",
        "Blocked out", "Full table", "Comeback", "High roller", "Team spirit",
        "Early bird", "Night owl", "Lucky draw", "Patience", "Perfect round",
        "Ladder climber", "Ladder champion", "Good neighbour", "Collector", "Regular"
    };

    static class Failure extends Exception {
        final int retc;

        Failure(int retc, String msg) {
            super(msg);
            this.retc = retc;
        }
    }

    static class Account {
        int id;
        String name;
        String pin;
        String accountId;
        int state;
        String phone;
        Map<Object, Object> avatar;
        List<Object> tags = new ArrayList<>();
        Team team;
        int points;
        int games;
        int seenMembers;
        int seenEvents;
    }

    static class Team {
        int id;
        String name;
        String code;
        List<Account> members = new ArrayList<>();
        List<String[]> events = new ArrayList<>(); // {who, text}

        int points() {
            int sum = 0;
            for (Account a : members) {
                sum += a.points;
            }
            return sum;
        }
    }

    static final List<Account> accounts = new ArrayList<>();
    static final List<Team> teams = new ArrayList<>();
    static final Random random = new Random();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PREFIX, GameServer::exchange);
        // the operator portal's page that game.jad's Property-10 links to
        server.createContext("/portal", ex -> {
            byte[] page = "<html><body><h1>More games</h1><p>The portal of the stand-in server.</p></body></html>".getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, page.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        System.out.println("stand-in game server on http://127.0.0.1:" + port + PREFIX);
    }

    static void exchange(HttpExchange ex) throws IOException {
        Map<Object, Object> reply = new LinkedHashMap<>();
        try {
            DataInputStream in = new DataInputStream(ex.getRequestBody());
            @SuppressWarnings("unchecked")
            Map<Object, Object> params = (Map<Object, Object>) readValue(in);
            String path = ex.getRequestURI().getPath().substring(PREFIX.length());
            synchronized (GameServer.class) {
                Account me = byId(params.get("aid"));
                String[] chain = (String[]) params.get("*chain*");
                if (chain == null) {
                    chain = new String[] {path};
                }
                try {
                    for (String step : chain) {
                        me = answer(step.startsWith("/") ? step.substring(1) : step, params, me, reply);
                    }
                    reply.put("retc", 0);
                } catch (Failure f) {
                    reply.clear();
                    reply.put("retc", f.retc);
                    reply.put("msg", f.getMessage());
                }
            }
            System.out.println(path + " " + params.keySet() + " -> retc " + reply.get("retc")
                    + (reply.containsKey("msg") ? " " + reply.get("msg") : ""));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply.clear();
            reply.put("retc", 99);
            reply.put("msg", "The server could not read the request.");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writeValue(new DataOutputStream(bytes), reply);
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, bytes.size());
        try (OutputStream out = ex.getResponseBody()) {
            bytes.writeTo(out);
        }
    }

    /** Runs one endpoint; returns the account the following steps act for. */
    static Account answer(String path, Map<Object, Object> params, Account me, Map<Object, Object> reply) throws Failure {
        switch (path) {
            case "reg/newAccount": {
                String name = text(params, "name", "A name is needed.");
                if (byName(name) != null) {
                    throw new Failure(2, "The name " + name + " is taken.");
                }
                Account a = new Account();
                a.id = accounts.size() + 1;
                a.name = name;
                a.pin = String.valueOf(1000 + random.nextInt(9000));
                a.accountId = String.valueOf(100000 + a.id * 7919 % 900000);
                accounts.add(a);
                System.out.println("new account " + a.name + ", code " + a.pin);
                putAccount(a, reply);
                return a;
            }
            case "account/login": {
                String name = text(params, "name", "A name is needed.");
                Account a = byName(name);
                if (a == null) {
                    throw new Failure(3, "No player is called " + name + ".");
                }
                if (!a.pin.equals(params.get("pin"))) {
                    throw new Failure(4, "Wrong code for " + a.name + ".");
                }
                if (a.state == 2) {
                    a.state = 3;
                }
                putAccount(a, reply);
                return a;
            }
            case "account/validateAccountWithPhoneNumber": {
                Account a = need(me);
                a.phone = text(params, "phone", "A phone number is needed.");
                a.state = 2;
                System.out.println("SMS to " + a.phone + ": code " + a.pin);
                putAccount(a, reply);
                return a;
            }
            case "account/isAccountValidated":
                putAccount(need(me), reply);
                return me;
            case "avatar/createAvatar":
            case "avatar/updateAvatar": {
                Account a = need(me);
                Map<Object, Object> avatar = new HashMap<>();
                for (String key : new String[] {"gen", "cig", "sfg", "sc", "gr", "ta", "ss", "ps", "st", "hr", "ht"}) {
                    if (params.get(key) != null) {
                        avatar.put(key, params.get(key));
                    }
                }
                a.avatar = avatar;
                if (params.get("tags") != null) {
                    mergeTags(a, (List<?>) params.get("tags"));
                }
                takeStats(a, params);
                putAvatar(a, reply);
                return a;
            }
            case "avatar/getAvatar":
                if (need(me).avatar != null) {
                    putAvatar(me, reply);
                }
                return me;
            case "stats/reportStats":
                takeStats(need(me), params);
                return me;
            case "cafe/createCafe": {
                Account a = need(me);
                String name = text(params, "cafe", "A team name is needed.");
                if (teamByName(name) != null) {
                    throw new Failure(6, "The team name " + name + " is taken.");
                }
                Team t = new Team();
                t.id = teams.size() + 1;
                t.name = name;
                t.code = newCode();
                teams.add(t);
                System.out.println("new team " + t.name + ", code " + t.code);
                join(a, t);
                return a;
            }
            case "cafe/joinCafe": {
                Account a = need(me);
                Team t;
                if (params.get("code") != null) {
                    String code = text(params, "code", "A team code is needed.");
                    t = null;
                    for (Team each : teams) {
                        if (each.code.equalsIgnoreCase(code)) {
                            t = each;
                        }
                    }
                    if (t == null) {
                        throw new Failure(7, "No team has the code " + code + ".");
                    }
                } else {
                    String name = text(params, "cafe", "A team name is needed.");
                    t = teamByName(name);
                    if (t == null) {
                        throw new Failure(8, "No team is called " + name + ".");
                    }
                }
                join(a, t);
                return a;
            }
            case "cafe/getCafe":
                putCafe(need(me), reply);
                return me;
            case "cafe/getTrophyNames": {
                Map<Object, Object> names = new HashMap<>();
                for (int i = 0; i < TROPHIES.length; i++) {
                    List<Object> entry = new ArrayList<>();
                    entry.add(TROPHIES[i]);
                    entry.add(i);
                    names.put(i, entry);
                }
                reply.put("trophies", names);
                return me;
            }
            case "misc/getHotChocolate": {
                List<Team> sorted = new ArrayList<>(teams);
                sorted.sort((a, b) -> b.points() - a.points());
                int count = params.get("count") instanceof Integer ? (Integer) params.get("count") : 10;
                String[] names = new String[Math.min(sorted.size(), count)];
                for (int i = 0; i < names.length; i++) {
                    names[i] = sorted.get(i).name;
                }
                reply.put("cafes", names);
                Account a = need(me);
                if (a.team != null) {
                    for (int i = a.team.events.size() - 1; i >= a.seenEvents; i--) {
                        String[] event = a.team.events.get(i);
                        if (!event[0].equals(a.name)) {
                            Map<Object, Object> news = new HashMap<>();
                            news.put("text", event[1]);
                            reply.put("news", news);
                            break;
                        }
                    }
                    a.seenEvents = a.team.events.size();
                }
                return me;
            }
            case "stats/getLeaderBoardList": {
                need(me);
                Map<Object, Object> boards = new HashMap<>();
                Map<Object, Object> order = new HashMap<>();
                String[][] list = {{"players", "Players"}, {"teams", "Teams"}, {"games", "Games played"}};
                for (int i = 0; i < list.length; i++) {
                    Map<Object, Object> board = new HashMap<>();
                    board.put("tl", list[i][1]);
                    boards.put(list[i][0], board);
                    order.put(String.valueOf(i), list[i][0]);
                }
                reply.put("boards", boards);
                reply.put("order", order);
                return me;
            }
            case "stats/getLeaderBoard": {
                Account a = need(me);
                String key = String.valueOf(params.get("board"));
                List<String[]> rows = new ArrayList<>();
                String title;
                if (key.equals("teams")) {
                    title = "Teams";
                    List<Team> sorted = new ArrayList<>(teams);
                    sorted.sort((x, y) -> y.points() - x.points());
                    for (Team t : sorted) {
                        rows.add(new String[] {t.name, String.valueOf(t.points()), t == a.team ? "*" : ""});
                    }
                } else if (key.equals("players") || key.equals("games")) {
                    boolean games = key.equals("games");
                    title = games ? "Games played" : "Players";
                    List<Account> sorted = new ArrayList<>(accounts);
                    sorted.sort((x, y) -> games ? y.games - x.games : y.points - x.points);
                    for (Account each : sorted) {
                        rows.add(new String[] {each.name, String.valueOf(games ? each.games : each.points), each == a ? "*" : ""});
                    }
                } else {
                    throw new Failure(10, "There is no leaderboard " + key + ".");
                }
                // the top ten, and the requester's own line further down
                List<String[]> table = new ArrayList<>();
                table.add(new String[] {"rank", "name", "points"});
                for (int i = 0; i < rows.size(); i++) {
                    if (i < 10 || rows.get(i)[2].equals("*")) {
                        table.add(new String[] {String.valueOf(i + 1), rows.get(i)[0], rows.get(i)[1]});
                    }
                }
                Map<Object, Object> board = new HashMap<>();
                board.put("tl", title);
                board.put("td", table.toArray(new String[0][]));
                Map<Object, Object> boards = new HashMap<>();
                boards.put(key, board);
                reply.put("boards", boards);
                return me;
            }
            default:
                throw new Failure(11, "Unknown request " + path + ".");
        }
    }

    static Account need(Account me) throws Failure {
        if (me == null) {
            throw new Failure(9, "This account is not known here. Register again.");
        }
        return me;
    }

    static String text(Map<Object, Object> params, String key, String missing) throws Failure {
        Object value = params.get(key);
        if (!(value instanceof String) || ((String) value).trim().isEmpty()) {
            throw new Failure(1, missing);
        }
        return ((String) value).trim();
    }

    static Account byId(Object aid) {
        for (Account a : accounts) {
            if (aid instanceof Integer && a.id == (Integer) aid) {
                return a;
            }
        }
        return null;
    }

    static Account byName(String name) {
        for (Account a : accounts) {
            if (a.name.equalsIgnoreCase(name)) {
                return a;
            }
        }
        return null;
    }

    static Team teamByName(String name) {
        for (Team t : teams) {
            if (t.name.equalsIgnoreCase(name)) {
                return t;
            }
        }
        return null;
    }

    static String newCode() {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        while (true) {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                code.append(letters.charAt(random.nextInt(letters.length())));
            }
            boolean used = false;
            for (Team t : teams) {
                used |= t.code.equals(code.toString());
            }
            if (!used) {
                return code.toString();
            }
        }
    }

    static void join(Account a, Team t) {
        if (a.team == t) {
            return;
        }
        if (a.team != null) {
            a.team.members.remove(a);
            a.team.events.add(new String[] {a.name, a.name + " left " + a.team.name + "."});
        }
        t.members.add(a);
        t.events.add(new String[] {a.name, a.name + " joined " + t.name + "."});
        a.team = t;
        a.seenMembers = t.members.size();
        a.seenEvents = t.events.size();
    }

    static void takeStats(Account a, Map<Object, Object> params) {
        if (params.get("pts") instanceof Integer) {
            a.points = (Integer) params.get("pts");
        }
        if (params.get("gms") instanceof Integer) {
            a.games = (Integer) params.get("gms");
        }
    }

    static void mergeTags(Account a, List<?> sent) {
        for (Object o : sent) {
            Map<?, ?> tag = (Map<?, ?>) o;
            a.tags.removeIf(t -> ((Map<?, ?>) t).get("tag").equals(tag.get("tag")));
            Map<Object, Object> kept = new HashMap<>();
            kept.put("tag", tag.get("tag"));
            kept.put("count", tag.get("count"));
            a.tags.add(kept);
        }
    }

    static void putAccount(Account a, Map<Object, Object> reply) {
        reply.put("aid", a.id);
        reply.put("did", a.id);
        reply.put("acc", a.accountId);
        reply.put("ast", a.state);
        reply.put("name", a.name);
    }

    static void putAvatar(Account a, Map<Object, Object> reply) {
        reply.put("name", a.name);
        reply.put("avatar", avatarOf(a));
        reply.put("tags", a.tags);
    }

    static Map<Object, Object> avatarOf(Account a) {
        Map<Object, Object> avatar = new HashMap<>(a.avatar);
        avatar.put("scr", a.points);
        avatar.putIfAbsent("gr", "");
        avatar.putIfAbsent("ta", "");
        return avatar;
    }

    static void putCafe(Account a, Map<Object, Object> reply) {
        Team t = a.team;
        reply.put("cid", t == null ? 0 : t.id);
        if (t == null) {
            return;
        }
        Map<Object, Object> cafe = new HashMap<>();
        int points = t.points();
        int level = 1;
        int base = 0;
        while (level < 5 && points - base >= LEVEL_COSTS[level]) {
            base += LEVEL_COSTS[level];
            level++;
        }
        cafe.put("name", t.name);
        cafe.put("code", t.code);
        cafe.put("level", level);
        cafe.put("points", points);
        cafe.put("base", base);
        int pending = t.members.size() - a.seenMembers;
        cafe.put("pending", Math.max(pending, 0));
        if (pending > 0) {
            cafe.put("notify", 1);
        }
        a.seenMembers = t.members.size();
        // the team leads the team board
        boolean first = points > 0;
        for (Team other : teams) {
            first &= other.points() <= points;
        }
        if (first) {
            cafe.put("won", 1);
        }
        List<Object> members = new ArrayList<>();
        for (Account m : t.members) {
            if (m != a && m.avatar != null) {
                Map<Object, Object> member = new HashMap<>();
                member.put("name", m.name);
                member.put("avatar", avatarOf(m));
                member.put("tags", m.tags);
                members.add(member);
            }
        }
        cafe.put("members", members);
        reply.put("cafe", cafe);
    }

    static Object readValue(DataInputStream in) throws IOException {
        int tag = in.readByte();
        if (tag == 'I') {
            return in.readInt();
        }
        if (tag == 'S') {
            return in.readUTF();
        }
        int count = in.readInt();
        switch (tag) {
            case 'A': {
                String[] list = new String[count];
                for (int i = 0; i < count; i++) {
                    list[i] = in.readUTF();
                }
                return list;
            }
            case 'T': {
                String[][] table = new String[count][];
                for (int i = 0; i < count; i++) {
                    table[i] = (String[]) readValue(in);
                }
                return table;
            }
            case 'V': {
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    list.add(readValue(in));
                }
                return list;
            }
            default: {
                Map<Object, Object> map = new LinkedHashMap<>();
                for (int i = 0; i < count; i++) {
                    Object key = readValue(in);
                    map.put(key, readValue(in));
                }
                return map;
            }
        }
    }

    static void writeValue(DataOutputStream out, Object value) throws IOException {
        if (value instanceof Integer) {
            out.writeByte('I');
            out.writeInt((Integer) value);
        } else if (value instanceof String) {
            out.writeByte('S');
            out.writeUTF((String) value);
        } else if (value instanceof String[]) {
            String[] list = (String[]) value;
            out.writeByte('A');
            out.writeInt(list.length);
            for (String s : list) {
                out.writeUTF(s);
            }
        } else if (value instanceof String[][]) {
            String[][] table = (String[][]) value;
            out.writeByte('T');
            out.writeInt(table.length);
            for (String[] row : table) {
                writeValue(out, row);
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            out.writeByte('V');
            out.writeInt(list.size());
            for (Object o : list) {
                writeValue(out, o);
            }
        } else {
            Map<?, ?> map = (Map<?, ?>) value;
            out.writeByte('H');
            out.writeInt(map.size());
            for (Map.Entry<?, ?> e : map.entrySet()) {
                writeValue(out, e.getKey());
                writeValue(out, e.getValue());
            }
        }
    }
}
