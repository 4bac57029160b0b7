/*
 * Stand-in for the vocabulary server that MainActivity calls; not the real service.
 * java stubs/VocabServer.java WORDFILE WORDS_PER_PAGE CALLS_PER_MINUTE open|maintenance USER:PASSWORD...
 * Listens on 127.0.0.1:443 with the TLS key that the build writes to target/vocabserver.p12
 * and answers GET /xml?u=USER&p=PASSWORD&pi=PAGE:
 * renderid 17 with the page's words, 23 when the account is refused, 24 past the
 * call limit, 29 to every call in maintenance mode.
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javax.net.ssl.SSLContext;

public class VocabServer {
    public static void main(String[] args) throws Exception {
        List<String> words = Files.readAllLines(Path.of(args[0])).stream()
                .map(String::trim).filter(w -> !w.isEmpty()).collect(Collectors.toList());
        int perPage = Integer.parseInt(args[1]);
        int callsPerMinute = Integer.parseInt(args[2]);
        boolean maintenance = args[3].equals("maintenance");
        Map<String, String> accounts = new HashMap<>();
        for (int i = 4; i < args.length; i++) {
            String[] account = args[i].split(":", 2);
            accounts.put(account[0], account[1]);
        }
        Map<String, Deque<Long>> calls = new HashMap<>();

        System.setProperty("javax.net.ssl.keyStore", "target/vocabserver.p12");
        System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/xml", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String user = query.getOrDefault("u", ""), password = query.getOrDefault("p", "");
            String body;
            if (maintenance) {
                body = "<function renderid=\"29\"/>";
            } else if (user.isEmpty() || password.isEmpty() || !password.equals(accounts.get(user))) {
                String why = user.isEmpty() ? "Please give your user name."
                        : !accounts.containsKey(user) ? "Unknown user name: " + user
                        : password.isEmpty() ? "Please give your password." : "Wrong password.";
                body = "<function renderid=\"23\"/><result authdescription=\"" + escape(why) + "\"/>";
            } else if (overLimit(calls.computeIfAbsent(user, u -> new ArrayDeque<>()), callsPerMinute)) {
                body = "<function renderid=\"24\"/>";
            } else {
                int page = Integer.parseInt(query.getOrDefault("pi", "0"));
                int totalPage = (words.size() + perPage - 1) / perPage;
                StringBuilder list = new StringBuilder();
                for (int i = page * perPage; page >= 0 && i < Math.min((page + 1) * perPage, words.size()); i++) {
                    list.append("<w>").append(escape(words.get(i))).append("</w>");
                }
                body = "<function renderid=\"17\"/><ws totalPage=\"" + totalPage + "\">" + list + "</ws>";
            }
            byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + body + "</response>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            exchange.sendResponseHeaders(200, xml.length);
            exchange.getResponseBody().write(xml);
            exchange.close();
        });
        server.start();
        System.out.println("VocabServer listening on 127.0.0.1:443");
    }

    /** Records a call and tells whether the account made more than the limit within the last minute. */
    private static boolean overLimit(Deque<Long> times, int callsPerMinute) {
        long now = System.currentTimeMillis();
        while (!times.isEmpty() && now - times.peekFirst() >= 60_000) {
            times.removeFirst();
        }
        times.addLast(now);
        return times.size() > callsPerMinute;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
