/*
 * Stand-in for the scrapper service (http://scrapper:8000), which scrapes football web pages and
 * can't be had here. The pages are a JSON data file, given at start and read anew on each request:
 * an array of matches, each {"link": the page it is found at, "queue": "Over25" or "BTTSOneHalf"
 * for the Kelly strategies, "date": "yyyy-MM-dd HH:mm:ss", "home_team", "away_team", "season",
 * "competition", "match_url", and once played "ft_result" and "ht_result" as "2-1"}.
 * Like the scrapper, it publishes its answers to the back end's queues on the RabbitMQ at localhost.
 *
 * Run: java -cp "$(cat target/classpath)" stubs/ScrapperStub.java DATA_FILE
 */
package stubs;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScrapperStub {

    private static Path dataFile;
    private static Channel channel;
    private static HttpServer server;

    public static void main(String[] args) throws Exception {
        dataFile = Path.of(args[0]);
        channel = new ConnectionFactory().newConnection().createChannel();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/", exchange -> {
            int status = 200;
            String answer;
            try {
                final String path = exchange.getRequestURI().getPath();
                answer = answer(path, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (answer == null) {
                    status = 404;
                    answer = "nothing found for " + path;
                }
            } catch (Exception e) {
                status = 500;
                answer = e.toString();
            }
            final byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.out.println("Scrapper stand-in listening on port 8000, pages from " + dataFile);
    }

    /** Makes the scrapper unreachable, until main is run again. */
    public static void stop() {
        server.stop(0);
    }

    private static String answer(final String path, final String body) throws Exception {
        final List<JSONObject> matches = new ArrayList<>();
        final JSONArray data = new JSONArray(Files.readString(dataFile));
        for (int i = 0; i < data.length(); i++) {
            matches.add(data.getJSONObject(i));
        }
        switch (path) {
            case "/kelly-strats/next-matches-links": {
                final List<String> links = new ArrayList<>();
                for (JSONObject m : matches) {
                    if (m.has("queue") && !links.contains(m.getString("link"))) {
                        links.add(m.getString("link"));
                    }
                }
                return new JSONArray(links).toString();
            }
            case "/kelly-strats/next-matches": {
                final List<String> links = strings(new JSONArray(body));
                int published = 0;
                for (JSONObject m : matches) {
                    if (m.has("queue") && links.contains(m.getString("link")) && upcoming(m)) {
                        final JSONObject next = new JSONObject();
                        for (String key : new String[] {"date", "home_team", "away_team", "season", "competition", "match_url"}) {
                            next.put(key, m.getString(key));
                        }
                        publish(m.getString("queue"), next);
                        published++;
                    }
                }
                return "published " + published;
            }
            case "/kelly-strats/matches-results-over25":
                return publishResults(matches, strings(new JSONArray(body)), "over25-results", "ft_result");
            case "/kelly-strats/matches-results-btts-one-half":
                return publishResults(matches, strings(new JSONArray(body)), "btts-one-half-results", "ft_result", "ht_result");
            case "/margin-wins/next-matches": {
                // each team's first match still to be played
                final JSONObject answer = new JSONObject();
                for (String team : strings(new JSONArray(body))) {
                    JSONObject first = null;
                    for (JSONObject m : matches) {
                        if ((team.equals(m.getString("home_team")) || team.equals(m.getString("away_team"))) && upcoming(m)
                                && (first == null || m.getString("date").compareTo(first.getString("date")) < 0)) {
                            first = m;
                        }
                    }
                    if (first != null) {
                        final JSONObject next = new JSONObject();
                        next.put("date", first.getString("date").substring(0, 10));
                        next.put("homeTeam", first.getString("home_team"));
                        next.put("awayTeam", first.getString("away_team"));
                        next.put("competition", first.getString("competition"));
                        answer.put(team, new JSONObject().put("nextMatches", next));
                    }
                }
                return answer.toString();
            }
            case "/margin-wins/ft-result": {
                final JSONObject asked = new JSONObject(body);
                for (JSONObject m : matches) {
                    if (m.getString("home_team").equals(asked.getString("homeTeam"))
                            && m.getString("away_team").equals(asked.getString("awayTeam"))
                            && m.getString("date").startsWith(asked.getString("date")) && m.has("ft_result")) {
                        return m.getString("ft_result");
                    }
                }
                return null;
            }
            default:
                return null;
        }
    }

    private static String publishResults(final List<JSONObject> matches, final List<String> urls, final String queue,
            final String... fields) throws Exception {
        int published = 0;
        for (JSONObject m : matches) {
            if (urls.contains(m.getString("match_url")) && m.has(fields[fields.length - 1])) {
                final JSONObject result = new JSONObject().put("match_url", m.getString("match_url"));
                for (String field : fields) {
                    result.put(field, m.getString(field));
                }
                publish(queue, result);
                published++;
            }
        }
        return "published " + published;
    }

    private static boolean upcoming(final JSONObject match) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(match.getString("date")).after(new Date());
    }

    private static void publish(final String queue, final JSONObject message) throws Exception {
        channel.basicPublish("", queue, null, message.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static List<String> strings(final JSONArray array) throws Exception {
        final List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }
}
