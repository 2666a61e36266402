/*
 * Stand-in for the app's backend, which can't be had: a small working server with the endpoints
 * that the app calls (see AppConfig), computed from a data file that it reads again on every
 * request. Messages go to outbox/ and video streams to streams/, both beside the data file.
 *
 *   java stubs/server/BackendServer.java [port] [data file]
 *
 * Data file, one record a line, fields split by '|', blank and '#' lines skipped:
 *   user|email|password|report access 0 or 1|streaming id,streaming id...
 *   company|streaming id|name|business number|status
 *   sale|business number digits|M/d/yyyy|amount
 *   void|digits|M/d/yyyy h:mm:ss a|amount|employee|order|reason
 *   orderdisc|digits|M/d/yyyy h:mm:ss a|amount|discount name|employee|order
 *   cashdisc|digits|M/d/yyyy h:mm:ss a|amount|approving employee|order
 *   itemdisc|digits|M/d/yyyy h:mm:ss a|amount|discount name|employee|order
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class BackendServer {
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("M/d/yyyy");
    private static Path data;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        data = Paths.get(args.length > 1 ? args[1] : "stubs/server/backend-data.txt").toAbsolutePath();
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", BackendServer::handle);
        // a thread a request, so that a running video stream does not hold up the others
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Backend stand-in on port " + port + ", data " + data);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean streaming = path.startsWith("/stream/");
        byte[] body = streaming ? new byte[0] : exchange.getRequestBody().readAllBytes();
        int code = 200;
        String reply;
        try {
            List<String[]> records = records();
            if (path.equals("/login"))
                reply = login(records, form(new String(body, StandardCharsets.UTF_8)));
            else if (path.startsWith("/status/"))
                reply = status(records, path.substring(8));
            else if (path.startsWith("/reports/"))
                reply = report(records, path.substring(9), form(exchange.getRequestURI().getRawQuery()));
            else if (path.equals("/email"))
                reply = email(records, exchange.getRequestHeaders().getFirst("Content-Type"), body);
            else if (streaming)
                reply = stream(path.substring(8), exchange.getRequestBody());
            else {
                code = 404;
                reply = "{\"status\":false,\"message\":\"No such endpoint\"}";
            }
        } catch (RuntimeException e) {
            code = 400;
            reply = "{\"status\":false,\"message\":" + quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code + " " + (reply.length() > 120 ? reply.substring(0, 120) + "..." : reply));
    }

    private static List<String[]> records() throws IOException {
        List<String[]> records = new ArrayList<>();
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("#"))
                records.add(line.trim().split("\\|", -1));
        }
        return records;
    }

    private static String login(List<String[]> records, Map<String, String> form) {
        for (String[] user : records) {
            if (user[0].equals("user") && user[1].equalsIgnoreCase(form.get("email")) && user[2].equals(form.get("password"))) {
                List<String> companies = new ArrayList<>();
                List<String> ids = Arrays.asList(user[4].split(","));
                for (String[] c : records) {
                    if (c[0].equals("company") && ids.contains(c[1]))
                        companies.add("{\"name\":" + quote(c[2]) + ",\"business_number\":" + quote(c[3])
                                + ",\"streaming_id\":" + quote(c[1]) + "}");
                }
                return "{\"status\":true,\"report_access\":" + user[3] + ",\"companies\":[" + String.join(",", companies) + "]}";
            }
        }
        return "{\"status\":false,\"message\":\"Incorrect email or password\"}";
    }

    private static String status(List<String[]> records, String digits) {
        for (String[] c : records) {
            if (c[0].equals("company") && c[3].replaceAll("[^0-9]", "").equals(digits))
                return "{\"stat\":" + quote(c[4]) + "}";
        }
        throw new IllegalArgumentException("Unknown business number " + digits);
    }

    private static String report(List<String[]> records, String digits, Map<String, String> query) {
        LocalDate from = LocalDate.parse(query.get("from_date"), DAY), to = LocalDate.parse(query.get("to_date"), DAY);
        String q = String.valueOf(query.get("q"));
        BigDecimal total = BigDecimal.ZERO;
        Map<String, List<String>> rows = new LinkedHashMap<>();
        for (String kind : q.equals("voids") ? new String[]{"void"} : new String[]{"orderdisc", "cashdisc", "itemdisc"})
            rows.put(kind, new ArrayList<>());
        for (String[] r : records) {
            if (r.length < 4 || !r[1].equals(digits) || !rows.containsKey(r[0]) && !(q.equals("sales") && r[0].equals("sale")))
                continue;
            LocalDate day = LocalDate.parse(r[2].split(" ")[0], DAY);
            if (day.isBefore(from) || day.isAfter(to))
                continue;
            if (r[0].equals("sale"))
                total = total.add(new BigDecimal(r[3]));
            else if (r[0].equals("void"))
                rows.get("void").add("{\"voidamount\":" + new BigDecimal(r[3]) + ",\"employeeid\":" + quote(r[4])
                        + ",\"orderid\":" + quote(r[5]) + ",\"voidreason\":" + quote(r[6]) + ",\"voiddatetime\":" + quote(r[2]) + "}");
            else if (r[0].equals("cashdisc"))
                rows.get("cashdisc").add("{\"CashDiscountAmount\":" + quote(r[3]) + ",\"CashDiscountApprovalEmpID\":" + quote(r[4])
                        + ",\"orderid\":" + quote(r[5]) + ",\"OrderDateTime\":" + quote(r[2]) + "}");
            else
                rows.get(r[0]).add("{\"DiscountAmountUsed\":" + quote(r[3]) + ",\"DiscountID\":" + quote(r[4])
                        + ",\"EmployeeID\":" + quote(r[5]) + (r[0].equals("orderdisc") ? ",\"OrderID\":" : ",\"OrderId\":")
                        + quote(r[6]) + ",\"OrderDateTime\":" + quote(r[2]) + "}");
        }
        switch (q) {
            case "sales":
                return "{\"totalsales\":" + total + "}";
            case "voids":
                return "[" + String.join(",", rows.get("void")) + "]";
            case "discounts":
                return "{\"orderdisc\":[" + String.join(",", rows.get("orderdisc")) + "],\"cashdisc\":["
                        + String.join(",", rows.get("cashdisc")) + "],\"itemdisc\":[" + String.join(",", rows.get("itemdisc")) + "]}";
            default:
                throw new IllegalArgumentException("Unknown report " + q);
        }
    }

    /** Writes the message's fields and files to a folder of its own in outbox/. */
    private static String email(List<String[]> records, String contentType, byte[] body) throws IOException {
        String boundary = contentType.replaceFirst(".*boundary=", "");
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new LinkedHashMap<>();
        Path folder = data.resolveSibling("outbox").resolve(LocalDateTime.now().toString().replace(':', '-'));
        Files.createDirectories(folder);
        for (String part : raw.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0)
                continue;
            String headers = part.substring(0, split), content = part.substring(split + 4, part.length() - 2);
            String name = headers.replaceFirst("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=\""))
                Files.write(folder.resolve(name + "-" + Paths.get(headers.replaceFirst("(?s).*filename=\"([^\"]*)\".*", "$1")).getFileName()),
                        content.getBytes(StandardCharsets.ISO_8859_1));
            else
                fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        StringBuilder text = new StringBuilder();
        fields.forEach((k, v) -> text.append(k).append(": ").append(v).append("\n"));
        Files.write(folder.resolve("message.txt"), text.toString().getBytes(StandardCharsets.UTF_8));
        if ("forgot_password".equals(fields.get("email_type"))) {
            for (String[] user : records) {
                if (user[0].equals("user") && user[1].equalsIgnoreCase(fields.get("sender")))
                    return "{\"status\":true,\"message\":\"A password reset link has been sent to your email\"}";
            }
            return "{\"status\":false,\"message\":\"No account with this email\"}";
        }
        return "{\"status\":true,\"message\":\"Your request has been sent\"}";
    }

    /** Copies the stream to streams/<streaming id>.ts as it arrives, until the app ends it. */
    private static String stream(String streamingId, InputStream body) throws IOException {
        Path streams = Files.createDirectories(data.resolveSibling("streams"));
        long bytes;
        try (OutputStream out = Files.newOutputStream(streams.resolve(streamingId.replaceAll("[^A-Za-z0-9_-]", "") + ".ts"))) {
            bytes = body.transferTo(out);
        }
        System.out.println("stream " + streamingId + ": " + bytes + " bytes");
        return "{\"status\":true,\"message\":\"Stream received\"}";
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : String.valueOf(encoded).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2)
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }
}
