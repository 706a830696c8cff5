/*
 * Stand-in for the web signature service that MsgServer talks to, which can't be had here. It
 * keeps what it is sent in a data folder:
 *   records/<record>/<field>.txt    a field's revision (SAVESIGNATURE), <field>.png its image
 *   history/<record>.txt            one line a history entry (SAVEHISTORY)
 *   seals/<user>/password           a user's password; seals/<user>/<mark>.png the user's seals
 *   signatures/<record>/<field>/ids a field's signature ids, comma-separated, and for each
 *   signatures/<record>/<field>/<id>.properties
 *                                   the signature (SAVESIGNATUREEX): image, type, scale, text,
 *                                   time, name; one with text and no image may be put here by
 *                                   hand (its id added to ids), as other clients leave them
 * A reply with status 200 carries the answer; 400, 403 or 404 carries the error's message.
 * Start: java -cp stubs/target/classes stubs.SignatureService <port> <data folder>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class SignatureService {
    private final File data;

    private SignatureService(File data) {
        this.data = data;
    }

    public static HttpServer start(int port, File data) throws IOException {
        SignatureService service = new SignatureService(data);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", service::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }

    /** An answer the client reads as an error reply: the status and the message. */
    private static class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            reply = answer(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        } catch (Refusal refusal) {
            status = refusal.status;
            reply = refusal.getMessage();
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private String answer(Map<String, String> p) throws IOException, Refusal {
        String option = String.valueOf(p.get("OPTION"));
        File record = new File(data, "records/" + p.get("RECORDID"));
        File field = new File(record, p.get("FIELDNAME") + ".txt");
        File seals = new File(data, "seals/" + p.get("USERNAME"));
        File signatures = new File(data, "signatures/" + p.get("RECORDID") + "/" + p.get("FIELDNAME"));
        switch (option) {
            case "SIGNATUREINFO": {
                List<String> lines = new ArrayList<>();
                for (File revision : list(existing(record, "no such record"), ".txt")) {
                    String name = revision.getName();
                    lines.add(name.substring(0, name.length() - 4) + "," + userList(read(revision)));
                }
                return String.join("\r\n", lines);
            }
            case "LOADSIGNATURE":
                return read(existing(field, "no signature in this field"));
            case "SAVESIGNATURE":
                record.mkdirs();
                Files.write(field.toPath(), p.get("REVISIONDATA").getBytes(StandardCharsets.ISO_8859_1));
                Files.write(new File(record, p.get("FIELDNAME") + ".png").toPath(),
                        Base64.getDecoder().decode(p.get("IMAGEDATA")));
                return "ok";
            case "SAVEHISTORY": {
                File history = new File(data, "history/" + p.get("RECORDID") + ".txt");
                history.getParentFile().mkdirs();
                String line = now() + "," + p.get("USERNAME") + "," + p.get("FIELDNAME") + "," + p.get("MARKNAME") + "\n";
                Files.write(history.toPath(), line.getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                return "ok";
            }
            case "SIGNATRUELIST": {
                List<String> names = new ArrayList<>();
                for (File seal : list(existing(seals, "no such user"), ".png")) {
                    names.add(seal.getName().substring(0, seal.getName().length() - 4));
                }
                return String.join("\r\n", names);
            }
            case "SIGNATRUEIMAGE":
                if (!read(existing(new File(seals, "password"), "no such user")).trim().equals(p.get("PASSWORD"))) {
                    throw new Refusal(403, "wrong password");
                }
                return Base64.getEncoder().encodeToString(
                        Files.readAllBytes(existing(new File(seals, p.get("MARKNAME") + ".png"), "no such seal").toPath()));
            case "SAVESIGNATUREEX": {
                signatures.mkdirs();
                String ids = new File(signatures, "ids").exists() ? read(new File(signatures, "ids")).trim() : "";
                int id = 1;
                for (String listed : ids.split(",")) {
                    id = listed.isEmpty() ? id : Math.max(id, Integer.parseInt(listed) + 1);
                }
                Properties signature = new Properties();
                signature.setProperty("image", p.get("REVISIONDATA"));
                signature.setProperty("type", String.valueOf(p.get("SIGNATURETYPE")));
                signature.setProperty("scale", String.valueOf(p.get("SCALE")));
                signature.setProperty("name", String.valueOf(p.get("USERNAME")));
                signature.setProperty("time", now());
                try (Writer out = Files.newBufferedWriter(new File(signatures, id + ".properties").toPath())) {
                    signature.store(out, null);
                }
                Files.write(new File(signatures, "ids").toPath(),
                        ((ids.isEmpty() ? "" : ids + ",") + id).getBytes(StandardCharsets.UTF_8));
                return String.valueOf(id);
            }
            case "GETSIGNATURELIST": {
                File ids = new File(signatures, "ids");
                return ids.exists() ? read(ids).trim() : "";
            }
            case "LOADSIGNATUREBYID": {
                Properties signature = new Properties();
                try (Reader in = new StringReader(read(existing(
                        new File(signatures, p.get("SIGNATUREID") + ".properties"), "no signature " + p.get("SIGNATUREID"))))) {
                    signature.load(in);
                }
                return String.join(",", signature.getProperty("image", ""), signature.getProperty("scale", ""),
                        signature.getProperty("text", ""), signature.getProperty("time", ""), signature.getProperty("name", ""));
            }
            default:
                throw new Refusal(400, "unknown option " + option);
        }
    }

    /** The UserList inside a revision: Base64 of GBK properties text. */
    private static String userList(String revision) throws IOException {
        Properties props = new Properties();
        props.load(new StringReader(new String(Base64.getDecoder().decode(revision.trim()), Charset.forName("GBK"))));
        return props.getProperty("UserList", "");
    }

    private static List<File> list(File folder, String suffix) {
        List<File> found = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(suffix)) {
                    found.add(file);
                }
            }
        }
        found.sort(null);
        return found;
    }

    private static File existing(File file, String message) throws Refusal {
        if (!file.exists()) {
            throw new Refusal(404, message);
        }
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
