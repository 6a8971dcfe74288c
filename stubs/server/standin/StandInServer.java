/*
 * Stand-in, for tests and local runs, of the servers that the app names and that can't be had here:
 * - the chat server (front4.omegle.com/start; omegle.com/events, /send, /typing, /stoptyping,
 *   /disconnect, /recaptcha): it pairs clients, relays messages, typing and leaving, pairs on common
 *   topics and seats two answerers under an asker's question;
 * - the captcha service (google.com/recaptcha/api/challenge, www.google.com/recaptcha/api/image):
 *   a challenge for a fresh word and a PNG of that word, checked by /recaptcha;
 * - the upload server (uploads.example/ and /conversation): it stores what is posted, answers
 *   {"data": link} and serves the link.
 * The app's URLs stay: the JVM's http.proxyHost / http.proxyPort name this server, which takes the
 * absolute URIs that a proxy receives and answers by host and path.
 * Alone: java -cp target/test-classes standin.StandInServer PORT [captcha]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StandInServer {

    /**
     * Sent as the site key in each challenge and in the recaptchaRequired and recaptchaRejected
     * events.
     */
    public static final String CAPTCHA_KEY = "stand-in-captcha-key";
    /**
     * Upper bound on how long one /events call waits for something to arrive.
     */
    private static final long EVENTS_WAIT_MS = 500;
    /**
     * A double-quoted JSON string: any run of characters other than quote or backslash, or a
     * backslash with the character after it, so an escaped quote doesn't end the match.
     */
    private static final Pattern JSON_STRING = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final HttpServer http;
    private final boolean captchaRequired;
    private final SecureRandom random = new SecureRandom();
    /**
     * Clients by id from /start until /disconnect; later calls with a removed id get "fail" or
     * "null".
     */
    private final Map<String, Client> clients = new HashMap<>();
    /**
     * Unpaired clients in arrival order; pairing and question seating both take the earliest
     * match.
     */
    private final List<Client> waiting = new ArrayList<>();
    /**
     * Challenge id to its word; a word leaves the map on its first /recaptcha check, right or
     * wrong.
     */
    private final Map<String, String> captchaWords = new HashMap<>();
    /**
     * Upload path to stored bytes, filled by store() and served by GET.
     */
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, String> uploadTypes = new HashMap<>();
    private String lastCaptchaWord;

    /**
     * One chat client: partner is set both ways, asker is set only on the two answerers under a
     * question, and strangerNumber (1 or 2) is how the asker's events name them.
     */
    private static class Client {
        final String id;
        final String lang;
        final List<String> topics;
        final String question;
        final boolean answerer;
        final List<String> events = new ArrayList<>();
        Client partner;
        Client asker;
        int strangerNumber;

        Client(String id, Map<String, List<String>> params) {
            this.id = id;
            lang = first(params, "lang");
            // topics is a JSON array string, e.g. ["music","films"] gives [music, films]; without
            // the parameter it stays null, which marks no interest matching.
            topics = first(params, "topics") == null ? null : parseStrings(first(params, "topics"));
            question = first(params, "ask");
            answerer = "1".equals(first(params, "wantsspy"));
        }

        /**
         * True when the client has no topics, no question and is not an answerer, so it pairs only
         * with another plain client.
         */
        boolean plain() {
            return topics == null && question == null && !answerer;
        }
    }

    private StandInServer(int port, boolean captchaRequired) throws IOException {
        this.captchaRequired = captchaRequired;
        // Bound to loopback only; port 0 lets the system pick a free port, which getPort()
        // reports.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Gives each exchange its own thread, so an /events call waiting up to 500 ms does not
        // hold back the /send that would wake it.
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::handle);
        http.start();
    }

    public static StandInServer start(int port, boolean captchaRequired) throws IOException {
        return new StandInServer(port, captchaRequired);
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = start(Integer.parseInt(args[0]), args.length > 1 && "captcha".equals(args[1]));
        System.out.println("Stand-in servers on 127.0.0.1:" + server.getPort());
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * The word of the captcha image served last: what a person would read off it.
     */
    public synchronized String getLastCaptchaWord() {
        return lastCaptchaWord;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            // A proxy request carries an absolute URI with the host; otherwise the Host header is
            // used, and any ":port" suffix is cut off either way.
            String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            byte[] body = exchange.getRequestBody().readAllBytes();
            // Query parameters first, then form fields from the body; putAll replaces a query
            // key's whole list when the body repeats that key.
            Map<String, List<String>> params = parseForm(uri.getRawQuery());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            }
            String path = uri.getPath();
            // Both the start host and the events host end this way, so one handler serves all chat
            // paths.
            if (host.endsWith("omegle.com")) {
                reply(exchange, 200, "application/json", chat(path, params).getBytes(StandardCharsets.UTF_8));
            } else if (host.endsWith("google.com") && path.equals("/recaptcha/api/challenge")) {
                reply(exchange, 200, "text/javascript", challenge().getBytes(StandardCharsets.UTF_8));
            } else if (host.endsWith("google.com") && path.equals("/recaptcha/api/image")) {
                byte[] png = captchaImage(first(params, "c"));
                // An unknown or already answered challenge has no word, so the image request gets
                // 404 with an empty body.
                reply(exchange, png == null ? 404 : 200, "image/png", png == null ? new byte[0] : png);
            } else if (host.equals("uploads.example")) {
                upload(exchange, path, params, contentType, body);
            } else {
                reply(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (RuntimeException | InterruptedException e) {
            // Any other failure becomes a 500 whose body is the exception's text; an IOException
            // is not caught here.
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- chat server

    private String chat(String path, Map<String, List<String>> params) throws InterruptedException {
        // /start runs outside this block because start() takes the same lock itself.
        if (path.equals("/start")) {
            return start(params);
        }
        synchronized (this) {
            Client c = clients.get(first(params, "id"));
            if (path.equals("/events")) {
                // An unknown id on /events answers the JSON literal null rather than "fail".
                return c == null ? "null" : events(c);
            }
            if (c == null) {
                return "fail";
            }
            switch (path) {
                case "/send":
                    relay(c, "gotMessage", "spyMessage", first(params, "msg"));
                    break;
                case "/typing":
                    relay(c, "typing", "spyTyping", null);
                    break;
                case "/stoptyping":
                    relay(c, "stoppedTyping", "spyStoppedTyping", null);
                    break;
                case "/disconnect":
                    leave(c);
                    break;
                case "/recaptcha":
                    // remove() gives each challenge one try; the answer is trimmed and compared
                    // ignoring case, so " AbCdEf " passes for "abcdef".
                    String word = captchaWords.remove(first(params, "challenge"));
                    String response = first(params, "response");
                    if (word != null && response != null && word.equalsIgnoreCase(response.trim())) {
                        seat(c);
                    } else {
                        queue(c, event("recaptchaRejected", CAPTCHA_KEY));
                    }
                    break;
                default:
                    return "fail";
            }
            return "win";
        }
    }

    private synchronized String start(Map<String, List<String>> params) {
        // A random 64-bit value in hex serves as the id.
        Client c = new Client(Long.toHexString(random.nextLong()), params);
        clients.put(c.id, c);
        if (captchaRequired) {
            queue(c, event("recaptchaRequired", CAPTCHA_KEY));
        } else {
            seat(c);
        }
        // Events queued during start, such as a match made by seat(), go out in this reply and are
        // drained, so the first /events call won't repeat them.
        return "{\"clientID\":" + quote(c.id) + ",\"events\":" + drain(c) + "}";
    }

    /**
     * A client's queued events; when there are none, waits a little for some to come.
     */
    private String events(Client c) throws InterruptedException {
        if (c.events.isEmpty()) {
            // wait() releases the lock while waiting, and any notifyAll from queue() ends it
            // early, even one for another client, so the answer can still be "[]".
            wait(EVENTS_WAIT_MS);
        }
        return drain(c);
    }

    private void seat(Client c) {
        // A client that isn't plain but has no topics is an asker or an answerer; it waits for the
        // question seating instead of pairing.
        if (!c.plain() && c.topics == null) {
            waiting.add(c);
            seatQuestion();
            return;
        }
        for (Client w : waiting) {
            // Langs must be equal, both null included; a plain client needs a plain partner, and a
            // topic client needs one with at least one topic in common.
            if (Objects.equals(w.lang, c.lang) && (c.plain() ? w.plain() : w.topics != null && !shared(w, c).isEmpty())) {
                // The return right after this removal keeps the for-each from moving on over the
                // changed list, which would throw ConcurrentModificationException.
                waiting.remove(w);
                w.partner = c;
                c.partner = w;
                for (Client x : new Client[]{w, c}) {
                    queue(x, event("connected"));
                    if (c.topics != null) {
                        // Sent when the newcomer has topics: with waiting topics [music, films]
                        // and new [films, games], both ends get ["connected"] and then
                        // ["commonLikes",["films"]].
                        queue(x, "[\"commonLikes\"," + array(shared(w, c)) + "]");
                    }
                }
                return;
            }
        }
        waiting.add(c);
    }

    /**
     * Seats a waiting asker with the first two waiting answerers, when there are.
     */
    private void seatQuestion() {
        Client asker = null;
        List<Client> answerers = new ArrayList<>();
        for (Client w : waiting) {
            // The first waiting client with a question becomes the asker; a later one with a
            // question can still be counted as an answerer if it is one.
            if (w.question != null && asker == null) {
                asker = w;
            } else if (w.answerer && answerers.size() < 2) {
                answerers.add(w);
            }
        }
        if (asker == null || answerers.size() < 2) {
            return;
        }
        waiting.remove(asker);
        waiting.removeAll(answerers);
        // The two answerers chat with each other, while the asker gets no partner and only sees
        // their traffic through the spy events in relay().
        answerers.get(0).partner = answerers.get(1);
        answerers.get(1).partner = answerers.get(0);
        for (int i = 0; i < 2; i++) {
            answerers.get(i).asker = asker;
            answerers.get(i).strangerNumber = i + 1;
        }
        for (Client x : new Client[]{asker, answerers.get(0), answerers.get(1)}) {
            queue(x, event("connected"));
            queue(x, event("question", asker.question));
        }
    }

    /**
     * When answerer 2 sends "hi", answerer 1 gets ["gotMessage","hi"] and the asker gets
     * ["spyMessage","Stranger 2","hi"].
     */
    private void relay(Client c, String partnerEvent, String askerEvent, String msg) {
        if (c.partner != null) {
            queue(c.partner, msg == null ? event(partnerEvent) : event(partnerEvent, msg));
        }
        if (c.asker != null) {
            String who = "Stranger " + c.strangerNumber;
            queue(c.asker, msg == null ? event(askerEvent, who) : event(askerEvent, who, msg));
        }
    }

    private void leave(Client c) {
        clients.remove(c.id);
        waiting.remove(c);
        // Everyone linked to the leaver hears strangerDisconnected and loses both links. When an
        // answerer leaves, the other answerer is cut from the asker too, and when the asker
        // leaves, both answerers are unpaired.
        for (Client x : clients.values()) {
            if (x.partner == c || x.asker == c) {
                queue(x, event("strangerDisconnected"));
                x.partner = null;
                x.asker = null;
            }
        }
        // c's own links are left set, so the asker of a leaving answerer gets spyDisconnected
        // naming that answerer's number.
        if (c.asker != null) {
            queue(c.asker, event("spyDisconnected", "Stranger " + c.strangerNumber));
        }
    }

    private void queue(Client c, String event) {
        c.events.add(event);
        // Wakes every waiting /events call; each caller holds the server lock, which notifyAll
        // requires.
        notifyAll();
    }

    private static String drain(Client c) {
        // Joins the raw JSON events into one array, e.g. [["connected"],["question","..."]], and
        // empties the queue.
        String events = "[" + String.join(",", c.events) + "]";
        c.events.clear();
        return events;
    }

    private static List<String> shared(Client a, Client b) {
        // Order and duplicates follow a's topics.
        List<String> shared = new ArrayList<>(a.topics);
        shared.retainAll(b.topics);
        return shared;
    }

    // ---- captcha service

    private synchronized String challenge() {
        StringBuilder word = new StringBuilder();
        // Six random lowercase letters form the word that the image shows.
        for (int i = 0; i < 6; i++) {
            word.append((char) ('a' + random.nextInt(26)));
        }
        String challenge = Long.toHexString(random.nextLong());
        captchaWords.put(challenge, word.toString());
        return "var RecaptchaState = {\n    site : '" + CAPTCHA_KEY + "',\n    challenge : '" + challenge + "',\n    timeout : 1800\n};\n";
    }

    private byte[] captchaImage(String challenge) throws IOException {
        String word;
        synchronized (this) {
            // The word is read, not removed, so the image can be fetched again until /recaptcha is
            // called.
            word = captchaWords.get(challenge);
            if (word == null) {
                return null;
            }
            lastCaptchaWord = word;
        }
        // The drawing happens outside the lock, since it needs no shared state once the word is
        // known.
        BufferedImage image = new BufferedImage(300, 57, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SERIF, Font.BOLD | Font.ITALIC, 36));
        g.drawString(word, 20, 42);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    // ---- upload server

    private void upload(HttpExchange exchange, String path, Map<String, List<String>> params, String contentType,
            byte[] body) throws IOException {
        String link = null;
        if ("POST".equals(exchange.getRequestMethod()) && path.equals("/conversation")) {
            // Repeated form keys keep their order, so sources[i] goes with messages[i]; extra
            // entries on the longer list are dropped.
            List<String> sources = params.getOrDefault("sources", new ArrayList<>());
            List<String> messages = params.getOrDefault("messages", new ArrayList<>());
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < sources.size() && i < messages.size(); i++) {
                text.append(sources.get(i)).append(": ").append(messages.get(i)).append('\n');
            }
            link = store("c", "text/plain; charset=utf-8", text.toString().getBytes(StandardCharsets.UTF_8));
        } else if ("POST".equals(exchange.getRequestMethod()) && path.equals("/")) {
            String[] part = multipartFile(contentType, body);
            if (part != null) {
                // ISO-8859-1 maps each char back to the one byte it came from, so binary file
                // content survives the detour through text.
                link = store("u", part[0], part[1].getBytes(StandardCharsets.ISO_8859_1));
            }
        } else {
            byte[] stored;
            String type;
            synchronized (this) {
                stored = uploads.get(path);
                type = uploadTypes.get(path);
            }
            reply(exchange, stored == null ? 404 : 200, type, stored == null ? new byte[0] : stored);
            return;
        }
        byte[] answer = ("{\"data\":" + quote(link) + "}").getBytes(StandardCharsets.UTF_8);
        reply(exchange, link == null ? 400 : 200, "application/json", link == null ? new byte[0] : answer);
    }

    private synchronized String store(String kind, String type, byte[] content) {
        // One counter for both kinds: a picture then a chat get /u/1 and /c/2. The method is
        // synchronized so two uploads can't take the same number.
        String path = "/" + kind + "/" + (uploads.size() + 1);
        uploads.put(path, content);
        uploadTypes.put(path, type);
        return "http://uploads.example" + path;
    }

    /**
     * The content type and bytes (as ISO-8859-1 text) of the multipart part named "file".
     */
    private static String[] multipartFile(String contentType, byte[] body) {
        // The boundary may be quoted and ends at a quote or semicolon.
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!m.find()) {
            return null;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        // The preamble and the closing "--" tail have no blank line after headers and are skipped.
        for (String part : text.split("--" + Pattern.quote(m.group(1)))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0 || !part.substring(0, headersEnd).contains("name=\"file\"")) {
                continue;
            }
            Matcher type = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(part.substring(0, headersEnd));
            String content = part.substring(headersEnd + 4);
            // Cuts the CRLF that comes before the next boundary line, so the stored bytes match
            // the file exactly.
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            return new String[]{type.find() ? type.group(1) : "application/octet-stream", content};
        }
        return null;
    }

    // ---- plumbing

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        // In HttpServer a length of -1 means no body and 0 would mean chunked, so an empty body is
        // sent as -1.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, List<String>> parseForm(String form) {
        Map<String, List<String>> params = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            // The key is the text before the first '='; a pair without '=' gets an empty value,
            // and decoding turns '+' into a space.
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return params;
    }

    private static String first(Map<String, List<String>> params, String key) {
        List<String> values = params.get(key);
        // Null both when the key is absent and when its list is empty.
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static List<String> parseStrings(String jsonArray) {
        List<String> strings = new ArrayList<>();
        Matcher m = JSON_STRING.matcher(jsonArray);
        while (m.find()) {
            StringBuilder s = new StringBuilder();
            String raw = m.group(1);
            for (int i = 0; i < raw.length(); i++) {
                char ch = raw.charAt(i);
                if (ch == '\\' && i + 1 < raw.length()) {
                    char esc = raw.charAt(++i);
                    if (esc == 'u' && i + 4 < raw.length()) {
                        ch = (char) Integer.parseInt(raw.substring(i + 1, i + 5), 16);
                        i += 4;
                    } else {
                        ch = esc == 'n' ? '\n' : esc == 't' ? '\t' : esc;
                    }
                }
                s.append(ch);
            }
            strings.add(s.toString());
        }
        return strings;
    }

    /**
     * event("gotMessage","hi") gives ["gotMessage","hi"].
     */
    private static String event(String... parts) {
        return array(Arrays.asList(parts));
    }

    private static String array(List<String> strings) {
        List<String> quoted = new ArrayList<>();
        for (String s : strings) {
            quoted.add(quote(s));
        }
        return "[" + String.join(",", quoted) + "]";
    }

    private static String quote(String s) {
        StringBuilder q = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                q.append('\\').append(ch);
            } else if (ch < 0x20) {
                q.append(String.format("\\u%04x", (int) ch));
            } else {
                q.append(ch);
            }
        }
        return q.append('"').toString();
    }
}
