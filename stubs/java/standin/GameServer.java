// Stands in for the game's online server (api15.backend.example) and its file host (storage.example).
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Listens on 127.0.0.1 and is reached as the game's HTTP proxy (-Dhttp.proxyHost/-Dhttp.proxyPort),
 * so requests arrive in absolute form, e.g. "POST http://api15.backend.example/?task=login&users&...".
 * Bodies are bare Thrift binary structs, as the game's Endpoint tasks send and expect them. State
 * lives in memory. Usage: java -cp target/classes standin.GameServer PORT
 */
public final class GameServer implements HttpHandler {

	/** Refuses a request with a status the game knows (ServerError codes). */
	private static final class Refusal extends Exception {
		final int status;

		Refusal(int status) {
			this.status = status;
		}
	}

	private static final class User {
		String uid, password, name;
		int money, rp;
		byte[] races;
		final Map<Integer, Integer> best = new HashMap<>();
	}

	private static final class Race {
		User owner;
		int level, distance, car, time;
		byte[] data;
	}

	private final HttpServer http;
	private final Random random = new Random();
	private final Map<String, User> users = new HashMap<>();
	private final List<Race> battles = new ArrayList<>();
	private final Map<String, Race> records = new HashMap<>();
	private String careerVersion;
	private byte[] career;

	public static void main(String[] args) throws IOException {
		final GameServer server = new GameServer(Integer.parseInt(args[0]));
		System.out.println("Stand-in game server on 127.0.0.1:" + server.getPort());
	}

	/** Starts serving; port 0 picks a free one. */
	public GameServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this);
		http.start();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** Test hook: the next login of the user with this name receives the money and RP (0 = none). */
	public synchronized void grant(String name, int money, int rp) {
		for (User user : users.values()) {
			if (user.name.equals(name)) {
				user.money = money;
				user.rp = rp;
			}
		}
	}

	/** Test hook: the career version and file storage.example serves (404 until set). */
	public synchronized void setCareer(String version, byte[] data) {
		careerVersion = version;
		career = data;
	}

	public void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		byte[] answer = new byte[0];
		try {
			final byte[] body = readAll(exchange.getRequestBody());
			synchronized (this) {
				if ("storage.example".equals(exchange.getRequestHeaders().getFirst("Host"))) {
					answer = file(exchange.getRequestURI().getPath());
				} else {
					answer = task(params(exchange.getRequestURI().getRawQuery()), body);
				}
			}
		} catch (Refusal r) {
			status = r.status;
		} catch (Exception e) {
			// 601: the task is unknown, or the request does not parse.
			status = 601;
		}
		exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	private byte[] file(String path) throws Refusal {
		if (path.equals("/dragracing15/career.version.bin") && careerVersion != null) {
			return careerVersion.getBytes();
		}
		if (path.equals("/dragracing15/career.bin") && career != null) {
			return career;
		}
		throw new Refusal(404);
	}

	private byte[] task(Map<String, String> p, byte[] body) throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		final String task = p.get("task");
		if (task.equals("register")) {
			checkName(p.get("name"), null);
			final User user = new User();
			user.uid = String.valueOf(users.size() + 1);
			user.password = Integer.toHexString(random.nextInt()) + "-" + user.uid;
			user.name = p.get("name");
			users.put(user.password, user);
			string(out, 1, user.uid);
			string(out, 2, user.password);
			string(out, 3, user.name);
		} else if (task.equals("login")) {
			final User user = user(p.get("password"));
			if (user.money != 0) {
				int32(out, 1, user.money);
			}
			if (user.rp != 0) {
				int32(out, 2, user.rp);
			}
			user.money = user.rp = 0;
		} else if (task.equals("get_user")) {
			final Map<Integer, String> request = fields(body);
			final User user = user(request.get(1));
			if (!user.uid.equals(request.get(2))) {
				throw new Refusal(605);
			}
			string(out, 1, user.uid);
			string(out, 3, user.name);
		} else if (task.equals("update_user")) {
			final Map<Integer, String> request = fields(body);
			final User user = user(request.get(1));
			checkName(request.get(2), user);
			user.name = request.get(2);
			return new byte[0];
		} else if (task.equals("save_races")) {
			user(p.get("password")).races = body;
			return new byte[0];
		} else if (task.equals("add_battle")) {
			final Race race = race(p, user(p.get("password")), body);
			battles.add(race);
			final Integer best = race.owner.best.get(race.level);
			if (best == null || race.time < best) {
				race.owner.best.put(race.level, race.time);
			}
			return new byte[0];
		} else if (task.equals("get_battle")) {
			final Race asked = race(p, user(p.get("password")), null);
			final List<Race> found = new ArrayList<>();
			for (Race race : battles) {
				if (race.owner != asked.owner && race.level == asked.level && race.distance == asked.distance) {
					found.add(race);
				}
			}
			if (!found.isEmpty()) {
				battle(out, found.get(random.nextInt(found.size())));
			}
		} else if (task.equals("add_record")) {
			final Race race = race(p, user(p.get("password")), body);
			final Race held = records.get(key(race));
			if (held != null && held.time <= race.time) {
				throw new Refusal(632);
			}
			records.put(key(race), race);
			return new byte[0];
		} else if (task.equals("get_record")) {
			final Race held = records.get(key(race(p, null, null)));
			if (held != null) {
				battle(out, held);
			}
		} else if (task.equals("records")) {
			out.writeInt(records.size());
			for (Race race : records.values()) {
				out.writeInt(race.level);
				out.writeInt(race.distance);
				out.writeInt(race.car);
				out.writeInt(race.time);
				out.writeUTF(race.owner.name);
			}
			return bytes.toByteArray();
		} else if (task.equals("pro_league")) {
			final Integer best = user(p.get("password")).best.get(Integer.valueOf(p.get("index")));
			return ("~~~:" + (best == null ? 0f : best / 1000f)).getBytes();
		} else {
			throw new Refusal(601);
		}
		out.writeByte(0);
		return bytes.toByteArray();
	}

	/** 620 for a name of other than 3 to 20 letters, digits or underscores; 623 for one in use. */
	private void checkName(String name, User self) throws Refusal {
		if (name == null || !name.matches("[A-Za-z0-9_]{3,20}")) {
			throw new Refusal(620);
		}
		for (User user : users.values()) {
			if (user != self && user.name.equalsIgnoreCase(name)) {
				throw new Refusal(623);
			}
		}
	}

	private User user(String password) throws Refusal {
		final User user = users.get(password);
		if (user == null) {
			throw new Refusal(610);
		}
		return user;
	}

	private static Race race(Map<String, String> p, User owner, byte[] data) {
		final Race race = new Race();
		race.owner = owner;
		race.level = Integer.parseInt(p.get("level"));
		race.distance = Integer.parseInt(p.get("distance"));
		race.car = p.containsKey("car") ? Integer.parseInt(p.get("car")) : 0;
		race.time = p.containsKey("time") ? Integer.parseInt(p.get("time")) : 0;
		race.data = data;
		return race;
	}

	private static String key(Race race) {
		return race.level + "/" + race.distance + "/" + race.car;
	}

	/** BattleResponse fields 2 (race) and 3 (holder's name); its stop byte follows in task. */
	private static void battle(DataOutputStream out, Race race) throws IOException {
		out.writeByte(11);
		out.writeShort(2);
		out.writeInt(race.data.length);
		out.write(race.data);
		string(out, 3, race.owner.name);
	}

	private static void string(DataOutputStream out, int id, String value) throws IOException {
		final byte[] utf = value.getBytes("UTF-8");
		out.writeByte(11);
		out.writeShort(id);
		out.writeInt(utf.length);
		out.write(utf);
	}

	private static void int32(DataOutputStream out, int id, int value) throws IOException {
		out.writeByte(8);
		out.writeShort(id);
		out.writeInt(value);
	}

	/** The string fields of a request struct by id (the game's requests carry strings only). */
	private static Map<Integer, String> fields(byte[] body) throws IOException {
		final DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		final Map<Integer, String> fields = new HashMap<>();
		for (byte type; (type = in.readByte()) != 0;) {
			final short id = in.readShort();
			if (type != 11) {
				throw new IOException("field " + id + " is not a string");
			}
			final byte[] utf = new byte[in.readInt()];
			in.readFully(utf);
			fields.put((int) id, new String(utf, "UTF-8"));
		}
		return fields;
	}

	/** Query parameters; a bare token such as "users" maps to "". */
	private static Map<String, String> params(String query) throws IOException {
		final Map<String, String> params = new HashMap<>();
		for (String pair : query.split("&")) {
			final int eq = pair.indexOf('=');
			params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return params;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		final ByteArrayOutputStream all = new ByteArrayOutputStream();
		final byte[] chunk = new byte[4096];
		for (int n; (n = in.read(chunk)) > 0;) {
			all.write(chunk, 0, n);
		}
		return all.toByteArray();
	}
}
