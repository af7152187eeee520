// A stand-in for the broker's trading server, not that server. A small HTTP server on this machine
// that answers the five POSTs RemoteFetchService makes, each built from the data file for the
// template, index and tokens the request names; what the data can't answer gets an "Error" reply.
// Run: java stubs/TradingServer.java stubs/quotes.properties 8099
import com.sun.net.httpserver.HttpServer;

import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TradingServer {

    private static final Pattern STR_REQUEST = Pattern.compile("\"strRequest\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    public static void main(String[] args) throws Exception {
        Path dataFile = Path.of(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[1])), 0);
        server.createContext("/", exchange -> {
            String reply;
            try (Reader reader = Files.newBufferedReader(dataFile)) {
                // Read on every request, so an edited data file is answered at once.
                Properties data = new Properties();
                data.load(reader);
                String path = exchange.getRequestURI().getPath();
                Matcher m = STR_REQUEST.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String strRequest = m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : "";
                reply = answer(data, path.substring(path.lastIndexOf('/') + 1), strRequest);
            } catch (RuntimeException e) {
                reply = "Error:" + e.getMessage();
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(reply.startsWith("Error") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Stand-in trading server on http://localhost:" + args[1] + "/ with " + dataFile);
    }

    static String answer(Properties data, String method, String strRequest) {
        // strRequest is tag=value fields split by '|'; a "1=segment$7=token" field names a token.
        Map<String, String> tags = new HashMap<>();
        List<String> tokens = new ArrayList<>();
        for (String field : strRequest.split("\\|")) {
            String[] tagValue = field.split("=", 2);
            if (field.contains("$")) {
                tokens.add(field.substring(field.indexOf("$7=") + 3));
            } else if (tagValue.length > 1) {
                tags.put(tagValue[0], tagValue[1]);
            }
        }
        String template = tags.get("5015");
        List<String> parts = new ArrayList<>();
        switch (method) {
            case "LoadApplicationConfigurationForApps":
                // The pairs go in ResponseDictionary, or as key=value|... in ResponseString.
                boolean inString = "string".equals(data.getProperty("configForm"));
                for (String key : data.stringPropertyNames()) {
                    if (key.startsWith("config.")) {
                        parts.add(inString ? key.substring(7) + "=" + data.getProperty(key)
                                : "{\"Key\":" + quote(key.substring(7)) + ",\"Value\":" + quote(data.getProperty(key)) + "}");
                    }
                }
                return inString ? reply(String.join("|", parts))
                        : "{\"ResponseString\":\"null\",\"ResponseDictionary\":[" + String.join(",", parts) + "]}";
            case "LoadDefaultIndices":
                for (String token : need(data, "indices." + template).split(",")) {
                    String[] index = need(data, "index." + token).split(",");
                    parts.add(index[0] + "$" + index[1] + "$" + token + "$" + index[2]);
                }
                return reply(String.join("|", parts));
            case "LoadTickerDetails":
                for (String token : need(data, "indices." + template).split(",")) {
                    String[] index = need(data, "index." + token).split(",", -1);
                    if (index[0].equals(tags.get("7"))) {
                        for (String scripToken : index[5].trim().split(" +")) {
                            parts.add(need(data, "scrip." + scripToken).split(",")[0] + "$" + scripToken);
                        }
                        return reply(String.join("|", parts));
                    }
                }
                throw new IllegalArgumentException("no index " + tags.get("7") + " in template " + template);
            case "ProcessCommRequest":
                for (String token : tokens) {
                    if ("206".equals(tags.get("64"))) {
                        // Touchline: symbol,ltp,close,volume; tag 54 is the percent change.
                        String[] scrip = need(data, "scrip." + token).split(",", -1);
                        String percent = String.format("%.2f", (Long.parseLong(scrip[1]) - Long.parseLong(scrip[2])) * 100.0 / Long.parseLong(scrip[2]));
                        parts.add("7=" + token + "|8=" + scrip[1] + "|79=" + scrip[3] + "|54=" + percent + "|76=" + scrip[2]);
                    } else if ("262".equals(tags.get("64"))) {
                        // Index: name,symbol,segment,ltp,close.
                        String[] index = need(data, "index." + token).split(",", -1);
                        parts.add("7=" + token + "|27=" + index[3] + "|41=" + index[4]);
                    } else {
                        throw new IllegalArgumentException("unknown request 64=" + tags.get("64"));
                    }
                }
                return reply(String.join("#", parts));
            default:
                throw new IllegalArgumentException("unknown method " + method);
        }
    }

    static String need(Properties data, String key) {
        String value = data.getProperty(key);
        if (value == null) {
            throw new IllegalArgumentException("no data for " + key);
        }
        return value;
    }

    static String reply(String responseString) {
        return "{\"ResponseString\":" + quote(responseString) + "}";
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
