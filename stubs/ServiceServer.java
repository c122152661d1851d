/*
 * Stand-in for the service server, which can't be had here: a small working server for the
 * library's calls, written from what the client sends and reads. It takes XML-RPC over HTTP POST
 * with tag names numbered by their place in XmlCompressor's table, and answers `echo` (its first
 * parameter, as it came), `count` (the calls made so far in this session) and, for any other
 * operation, a fault. It keeps cookie sessions, checks credentials when started with them, joins
 * requests sent in pieces and sends long answers in pieces (the x-ora-* headers).
 *
 * Run from the project's root:  java stubs/ServiceServer.java [port] [user:password]
 * It listens on localhost only, port 8765 by default, and prints a line for each request.
 */
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class ServiceServer {

    /** The wire protocol's tag table: a tag's code is its place here, as in XmlCompressor. */
    static final String[] TAGS = {"methodCall", "methodName", "params", "param", "value", "i4", "int",
        "boolean", "string", "double", "dateTime.iso8601", "base64", "struct", "member", "name", "array",
        "data", "methodResponse", "fault", "faultCode", "faultString"};

    static final String COOKIE_NAME = "SESSION";

    static class Session {
        int calls;
        boolean loggedIn;
    }

    private final String user;
    private final String password;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessions = new HashMap<>();
    /** Request pieces by x-ora-req-id, each kept under its number. */
    private final Map<String, TreeMap<Integer, byte[]>> requestPieces = new HashMap<>();
    /** Answers being sent in pieces, by x-ora-req-id. */
    private final Map<String, byte[][]> answerPieces = new HashMap<>();

    ServiceServer(String credentials) {
        int colon = credentials == null ? -1 : credentials.indexOf(':');
        user = colon < 0 ? null : credentials.substring(0, colon);
        password = colon < 0 ? null : credentials.substring(colon + 1);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        ServiceServer server = new ServiceServer(args.length > 1 ? args[1] : null);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            try {
                server.handle(exchange);
            } catch (RuntimeException e) {
                System.out.println("unreadable request: " + e);
                reply(exchange, 400, new byte[0]);
            } finally {
                exchange.close();
            }
        });
        http.start();
        System.out.println("service server stand-in on http://localhost:" + port + "/"
            + (server.user == null ? "" : " (credentials required)"));
    }

    static String open(String tag) {
        return "<" + Arrays.asList(TAGS).indexOf(tag) + ">";
    }

    static String close(String tag) {
        return "</" + Arrays.asList(TAGS).indexOf(tag) + ">";
    }

    /** The text between the first start tag and the first end tag of the given name after it. */
    static String inner(String xml, String tag) {
        int start = xml.indexOf(open(tag));
        int end = start < 0 ? -1 : xml.indexOf(close(tag), start);
        if (end < 0)
            throw new IllegalArgumentException("no " + tag);
        return xml.substring(start + open(tag).length(), end);
    }

    static String member(String name, String value) {
        return open("member") + open("name") + name + close("name") + value + close("member");
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        Headers in = exchange.getRequestHeaders();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String requestId = in.getFirst("x-ora-req-id");

        String cookie = in.getFirst("cookie");
        String sessionId = cookie != null && cookie.startsWith(COOKIE_NAME + "=")
            ? cookie.substring(COOKIE_NAME.length() + 1) : null;
        Session session = sessionId == null ? null : sessions.get(sessionId);
        boolean signedIn = user != null && user.equals(in.getFirst("x-ora-un"))
            && password.equals(in.getFirst("x-ora-pw"));
        String un = in.getFirst("x-ora-un") == null ? "-" : in.getFirst("x-ora-un");
        if (user != null && !signedIn && (session == null || !session.loggedIn)) {
            System.out.println("refused: wrong or missing credentials, user " + un);
            reply(exchange, 401, new byte[0]);
            return;
        }
        if (session == null && !"true".equals(in.getFirst("x-ora-sess-dis"))) {
            sessionId = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
            session = new Session();
            sessions.put(sessionId, session);
            exchange.getResponseHeaders().add("Set-Cookie", COOKIE_NAME + "=" + sessionId + "; Path=/");
        }
        if (signedIn && session != null)
            session.loggedIn = true;
        String who = " session " + (session == null ? "-" : sessionId) + " user " + un;

        String ack = in.getFirst("x-ora-ack-res");
        if (ack != null) {
            sendAnswerPiece(exchange, requestId, Integer.parseInt(ack) + 1, who);
            return;
        }

        String total = in.getFirst("x-ora-req-tot");
        if (total != null) {
            int number = Integer.parseInt(in.getFirst("x-ora-req-num"));
            TreeMap<Integer, byte[]> pieces = requestPieces.computeIfAbsent(requestId, id -> new TreeMap<>());
            pieces.put(number, body);
            exchange.getResponseHeaders().add("x-ora-ack-num", Integer.toString(number));
            System.out.println("piece " + number + " of " + total + " of request " + requestId + who);
            if (number < Integer.parseInt(total)) {
                reply(exchange, 200, new byte[0]);
                return;
            }
            requestPieces.remove(requestId);
            ByteArrayOutputStream whole = new ByteArrayOutputStream();
            for (byte[] piece : pieces.values())
                whole.write(piece);
            body = whole.toByteArray();
        }

        byte[] answer = call(new String(body, StandardCharsets.ISO_8859_1), session, who)
            .getBytes(StandardCharsets.ISO_8859_1);
        String maxResponse = in.getFirst("x-ora-max-res");
        if (maxResponse != null && "true".equals(in.getFirst("x-ora-mult-http"))
                && answer.length > Integer.parseInt(maxResponse)) {
            int pieceSize = Integer.parseInt(maxResponse);
            byte[][] pieces = new byte[(answer.length + pieceSize - 1) / pieceSize][];
            for (int i = 0; i < pieces.length; i++)
                pieces[i] = Arrays.copyOfRange(answer, i * pieceSize, Math.min(answer.length, (i + 1) * pieceSize));
            answerPieces.put(requestId, pieces);
            exchange.getResponseHeaders().add("x-ora-tot-size", Integer.toString(answer.length));
            exchange.getResponseHeaders().add("x-ora-res-tot", Integer.toString(pieces.length));
            sendAnswerPiece(exchange, requestId, 1, who);
            return;
        }
        reply(exchange, 200, answer);
    }

    /** Sends piece n of an answer kept for the request, or says that all pieces went. */
    void sendAnswerPiece(HttpExchange exchange, String requestId, int n, String who) throws IOException {
        byte[][] pieces = answerPieces.get(requestId);
        if (pieces == null)
            throw new IllegalArgumentException("no answer kept for request " + requestId);
        if (n > pieces.length) {
            answerPieces.remove(requestId);
            System.out.println("answer done for request " + requestId + who);
            exchange.getResponseHeaders().add("x-ora-res-done", "true");
            reply(exchange, 200, new byte[0]);
            return;
        }
        System.out.println("answer piece " + n + " for request " + requestId + who);
        exchange.getResponseHeaders().add("x-ora-res-num", Integer.toString(n));
        reply(exchange, 200, pieces[n - 1]);
    }

    /** Runs the call in a numbered methodCall and gives the numbered methodResponse. */
    String call(String body, Session session, String who) {
        String method = inner(inner(body, "methodCall"), "methodName").trim();
        String operation = method.substring(method.lastIndexOf('.') + 1);
        int calls = 1;
        if (session != null)
            calls = ++session.calls;
        System.out.println("call " + method + who);

        String value;
        if (operation.equals("echo"))
            value = inner(body, "param");
        else if (operation.equals("count"))
            value = open("value") + open("i4") + calls + close("i4") + close("value");
        else
            return open("methodResponse") + open("fault") + open("value") + open("struct")
                + member("faultCode", open("value") + open("i4") + 1 + close("i4") + close("value"))
                + member("faultString", open("value") + open("string") + "Unknown operation: "
                    + operation + close("string") + close("value"))
                + close("struct") + close("value") + close("fault") + close("methodResponse");
        return open("methodResponse") + open("params") + open("param") + value + close("param")
            + close("params") + close("methodResponse");
    }

    static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
