/*
 * Stands in for the Progression server: the HTTP server (127.0.0.1) with the Hessian mobile web service and the
 * plain pages the app fetches (offline print files, online print page and its download, reports, attachments).
 * It also stands in for the app store's details page (/store/apps/details), from which the app reads the version on
 * the store.
 */
package cc.diffusion.progression.server.stub;

import cc.diffusion.progression.server.stub.StubStore.User;
import cc.diffusion.progression.ws.mobile.ProgressionPortType;
import cc.diffusion.progression.ws.mobile.base.Attachment;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.message.SearchRecordRefsRequest;
import cc.diffusion.progression.ws.mobile.report.Report;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskItem;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;
import com.caucho.hessian.io.Hessian2Output;
import com.caucho.hessian.io.HessianInput;
import com.caucho.hessian.io.SerializerFactory;
import com.caucho.hessian.server.HessianSkeleton;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Start with {@code java cc.diffusion.progression.server.stub.ProgressionStubServer <port> [<dir>]}, where dir holds
 * data/progression.json and static/ (default: stubs/server), or from a test with {@link #start(int)}.
 */
public class ProgressionStubServer {

    public static final String WEB_SERVICE_PATH = "/server/hessian/mobile/ProgressionWebService";

    private final HttpServer http;
    private final StubStore store;
    private final File dir;
    private final SerializerFactory serializerFactory;
    private final HessianSkeleton skeleton;
    private volatile String storeVersion;

    private ProgressionStubServer(int port, File dir) throws IOException {
        this.dir = dir;
        this.store = new StubStore(new File(dir, "data/progression.json"));
        this.serializerFactory = new SerializerFactory(ProgressionStubServer.class.getClassLoader());
        serializerFactory.setAllowNonSerializable(true);
        this.skeleton = skeleton();
        this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext(WEB_SERVICE_PATH, this::hessian);
        http.createContext("/static/", this::staticFile);
        http.createContext("/web/", this::page);
        http.createContext("/store/apps/details", this::storePage);
        http.start();
    }

    /** Starts the server on 127.0.0.1:port (0 picks a free port) with the data under stubs/server. */
    public static ProgressionStubServer start(int port) throws IOException {
        return start(port, new File("stubs/server"));
    }

    public static ProgressionStubServer start(int port, File dir) throws IOException {
        return new ProgressionStubServer(port, dir);
    }

    public static void main(String[] args) throws IOException {
        ProgressionStubServer server = start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/server"));
        System.out.println("Progression stand-in server listening on 127.0.0.1:" + server.getPort());
    }

    public StubStore getStore() {
        return store;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The app's version that the store's details page shows. */
    public void setStoreVersion(String storeVersion) {
        this.storeVersion = storeVersion;
    }

    public void stop() {
        http.stop(0);
    }

    // ----------------------------------------------------------------------------------------------------------
    // Hessian: the app's client sends Hessian 1 calls; hessian 4's client reads the reply with Hessian2Input, so the
    // reply is written in Hessian 2.

    private HessianSkeleton skeleton() {
        final Method searchRecordRefs;
        try {
            searchRecordRefs = ProgressionPortType.class.getMethod("searchRecordRefs", SearchRecordRefsRequest.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
        return new HessianSkeleton(new StubProgressionService(store), ProgressionPortType.class) {
            @Override
            protected Method getMethod(String name) {
                // the app calls searchRecordRefs by its bare name and only with a SearchRecordRefsRequest
                return name.equals("searchRecordRefs") || name.equals("searchRecordRefs__1") ? searchRecordRefs : super.getMethod(name);
            }
        };
    }

    private void hessian(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        synchronized (store) {
            HessianInput in = new HessianInput(exchange.getRequestBody());
            in.setSerializerFactory(serializerFactory);
            Hessian2Output out = new Hessian2Output(reply);
            out.setSerializerFactory(serializerFactory);
            try {
                skeleton.invoke(in, out);
            } catch (Exception e) {
                throw new IOException(e);
            }
            out.close();
        }
        send(exchange, 200, "x-application/hessian", reply.toByteArray());
    }

    // ----------------------------------------------------------------------------------------------------------
    // Plain pages

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private static void sendText(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String q = exchange.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** Files under static/ (the offline print template and its scripts). */
    private void staticFile(HttpExchange exchange) throws IOException {
        File root = new File(dir, "static").getCanonicalFile();
        File file = new File(root, exchange.getRequestURI().getPath().substring("/static/".length())).getCanonicalFile();
        if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
            sendText(exchange, 404, "text/plain", "Not found");
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".html") ? "text/html" : name.endsWith(".js") ? "application/javascript"
                : name.endsWith(".css") ? "text/css" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    /**
     * /web/exe/tx/mobile/&lt;code&gt;.html?sessionUid&amp;txUid&amp;layout[&amp;mode=download&amp;format...]: a task's print page, or its
     * raw print data; /web/mobile/reports/generate?uid&amp;reportId&amp;...: a report; /web/exe/attachment/&lt;name&gt;?uid&amp;id:
     * a task attachment's file; /web/mobile/dashboard?uid: the dispatch board.
     */
    private void page(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = query(exchange);
        synchronized (store) {
            User user = store.sessionUser(params.containsKey("sessionUid") ? params.get("sessionUid") : params.get("uid"));
            if (user == null) {
                sendText(exchange, 403, "text/plain", "Invalid session");
            } else if (path.startsWith("/web/exe/tx/mobile/") && path.endsWith(".html")) {
                Record task = store.getByUid(params.get("txUid"));
                if (!(task instanceof Task)) {
                    sendText(exchange, 404, "text/plain", "No such task");
                } else if ("download".equals(params.get("mode"))) {
                    send(exchange, 200, "application/octet-stream", printText((Task) task).getBytes(StandardCharsets.UTF_8));
                } else {
                    sendText(exchange, 200, "text/html", printPage((Task) task, params.get("layout")));
                }
            } else if (path.equals("/web/mobile/reports/generate")) {
                Record report = params.get("reportId") == null ? null : store.get(RecordType.REPORT, Long.parseLong(params.get("reportId")));
                if (report == null) {
                    sendText(exchange, 404, "text/plain", "No such report");
                } else {
                    sendText(exchange, 200, "text/html", reportPage((Report) report, user, params));
                }
            } else if (path.equals("/web/mobile/dashboard")) {
                sendText(exchange, 200, "text/html", dashboardPage());
            } else if (path.startsWith("/web/exe/attachment/")) {
                Record attachment = params.get("id") == null ? null : store.get(RecordType.TASK_ATTACHMENT, Long.parseLong(params.get("id")));
                if (attachment == null || ((Attachment) attachment).getData() == null) {
                    sendText(exchange, 404, "text/plain", "No such attachment");
                } else {
                    Attachment a = (Attachment) attachment;
                    send(exchange, 200, a.getContentType() == null ? "application/octet-stream" : a.getContentType(), a.getData());
                }
            } else {
                sendText(exchange, 404, "text/plain", "Not found");
            }
        }
    }

    /** The store's details page of an app: the version on the store, where the store's page shows it. */
    private void storePage(HttpExchange exchange) throws IOException {
        sendText(exchange, 200, "text/html", "<!DOCTYPE html>\n<html><body>\n<div class=\"details\"><span itemprop=\"softwareVersion\">" + html(storeVersion) + "</span></div>\n</body></html>\n");
    }

    private static String html(Object value) {
        return value == null ? "" : value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String label(RecordRef ref) {
        return ref == null ? "" : ref.getLabel();
    }

    private String status(Task task) {
        Record step = task.getCurrentState() == null ? null : store.find(task.getCurrentState().getWorkflowStepRef());
        return step == null ? "" : ((WorkflowStep) step).getStatusLabel();
    }

    private String printPage(Task task, String layout) {
        StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
                .append(html(task.getCode())).append("</title></head>\n<body class=\"").append(html(layout)).append("\">\n")
                .append("<h1>").append(html(task.getCode())).append("</h1>\n")
                .append("<p class=\"summary\">").append(html(task.getSummary())).append("</p>\n")
                .append("<p class=\"description\">").append(html(task.getDescription())).append("</p>\n")
                .append("<table>\n<tr><th>Client</th><td>").append(html(label(task.getClientRef()))).append("</td></tr>\n")
                .append("<tr><th>Node</th><td>").append(html(label(task.getNodeRef()))).append("</td></tr>\n")
                .append("<tr><th>Status</th><td>").append(html(status(task))).append("</td></tr>\n")
                .append("<tr><th>Date</th><td>").append(html(task.getRv())).append("</td></tr>\n</table>\n");
        if (task.getTaskItemList() != null && task.getTaskItemList().getTaskItems() != null) {
            b.append("<table class=\"items\">\n<tr><th>Item</th><th>Quantity</th><th>Price</th><th>Total</th></tr>\n");
            for (Record r : task.getTaskItemList().getTaskItems().getRecord()) {
                TaskItem i = (TaskItem) r;
                b.append("<tr><td>").append(html(i.getLabel())).append("</td><td>").append(i.getQuantity()).append("</td><td>")
                        .append(html(i.getPrice())).append("</td><td>").append(html(i.getTotal())).append("</td></tr>\n");
            }
            b.append("<tr><th colspan=\"3\">Total</th><td>").append(html(task.getTaskItemList().getTotal())).append("</td></tr>\n</table>\n");
        }
        return b.append("</body></html>\n").toString();
    }

    /** The raw print data of the download form: the same content as plain text lines, ending with a form feed. */
    private String printText(Task task) {
        StringBuilder b = new StringBuilder()
                .append(task.getCode()).append("\r\n")
                .append(task.getSummary() == null ? "" : task.getSummary()).append("\r\n")
                .append("Client: ").append(label(task.getClientRef())).append("\r\n")
                .append("Status: ").append(status(task)).append("\r\n");
        if (task.getTaskItemList() != null && task.getTaskItemList().getTaskItems() != null) {
            for (Record r : task.getTaskItemList().getTaskItems().getRecord()) {
                TaskItem i = (TaskItem) r;
                b.append(i.getQuantity()).append(" x ").append(i.getLabel()).append("  ").append(i.getTotal()).append("\r\n");
            }
            b.append("Total: ").append(task.getTaskItemList().getTotal()).append("\r\n");
        }
        return b.append('\f').toString();
    }

    /** A report: its title, the parameters it was asked with and the user's tasks (of the client asked for, if any). */
    private String reportPage(Report report, User user, Map<String, String> params) {
        StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
                .append(html(report.getLabel())).append("</title></head>\n<body>\n<h1>").append(html(report.getLabel())).append("</h1>\n<dl>\n");
        for (Map.Entry<String, String> p : params.entrySet()) {
            if (!p.getKey().equals("uid") && !p.getKey().equals("reportId")) {
                b.append("<dt>").append(html(p.getKey())).append("</dt><dd>").append(html(p.getValue())).append("</dd>\n");
            }
        }
        b.append("</dl>\n<table>\n<tr><th>Task</th><th>Summary</th><th>Status</th><th>Date</th></tr>\n");
        long hrId = user.getProfile().getHumanResource().getId();
        String client = params.get("client");
        for (Record r : store.list(RecordType.TASK)) {
            Task t = (Task) r;
            if (t.getRemoved() == null && t.getHumanResourceRef() != null && t.getHumanResourceRef().getId() == hrId
                    && (client == null || client.isEmpty() || (t.getClientRef() != null && client.equals(String.valueOf(t.getClientRef().getId()))))) {
                b.append("<tr><td>").append(html(t.getCode())).append("</td><td>").append(html(t.getSummary())).append("</td><td>")
                        .append(html(status(t))).append("</td><td>").append(html(t.getRv())).append("</td></tr>\n");
            }
        }
        return b.append("</table>\n</body></html>\n").toString();
    }

    /** The dispatch board: every task not removed, with its technician and status. */
    private String dashboardPage() {
        StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Dispatch</title></head>\n<body>\n")
                .append("<h1>Dispatch</h1>\n<table>\n<tr><th>Task</th><th>Summary</th><th>Technician</th><th>Status</th><th>Date</th></tr>\n");
        for (Record r : store.list(RecordType.TASK)) {
            Task t = (Task) r;
            if (t.getRemoved() == null) {
                b.append("<tr><td>").append(html(t.getCode())).append("</td><td>").append(html(t.getSummary())).append("</td><td>")
                        .append(html(label(t.getHumanResourceRef()))).append("</td><td>").append(html(status(t))).append("</td><td>")
                        .append(html(t.getRv())).append("</td></tr>\n");
            }
        }
        return b.append("</table>\n</body></html>\n").toString();
    }
}
