/*
 * Builds a printable preview of one task, or of a list of tasks, inside a WebView. loadPreview
 * resolves the profile first. If offline printing is off, it loads a server page whose address
 * comes from getUrl. Otherwise generateOfflinePrint reads print.html from the static directory,
 * fills its placeholders with CSS, template, preprocessor and JSON data, writes the page to a tmp
 * file and returns that path for the WebView to load. The style, template and preprocessor getters
 * each prefer the task type's own text, then the company config key, then a bundled fallback; they
 * read the taskType field that loadPreview sets beforehand.
 */
package cc.diffusion.progression.android.utils;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.gson.offlinePrint.AddressSerializer;
import cc.diffusion.progression.android.gson.offlinePrint.ArrayOfRecordRefSerializer;
import cc.diffusion.progression.android.gson.offlinePrint.ArrayOfRecordSerializer;
import cc.diffusion.progression.android.gson.offlinePrint.DateSerializer;
import cc.diffusion.progression.android.gson.offlinePrint.ExclusionStrategy;
import cc.diffusion.progression.android.gson.offlinePrint.HumanResourceSerializer;
import cc.diffusion.progression.android.gson.offlinePrint.RecordRefSerializer;
import cc.diffusion.progression.android.gson.offlinePrint.TaskArrayOfPropertySerializer;
import cc.diffusion.progression.android.gson.offlinePrint.TaskItemListSerializer;
import cc.diffusion.progression.android.gson.offlinePrint.TaskTypeSerializer;
import cc.diffusion.progression.ws.mobile.auth.CieConfig;
import cc.diffusion.progression.ws.mobile.auth.CieConfigKey;
import cc.diffusion.progression.ws.mobile.auth.Profile;
import cc.diffusion.progression.ws.mobile.base.Address;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.resource.HumanResource;
import cc.diffusion.progression.ws.mobile.resource.HumanResourceAttachment;
import cc.diffusion.progression.ws.mobile.resource.HumanResourceSignature;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskAttachment;
import cc.diffusion.progression.ws.mobile.task.TaskItemList;
import cc.diffusion.progression.ws.mobile.task.TaskSignature;
import cc.diffusion.progression.ws.mobile.task.TaskSignatureType;
import cc.diffusion.progression.ws.mobile.task.TaskType;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

public class TXPrintGenerator {

    private static final Logger log = Logger.getLogger(TXPrintGenerator.class);
    private ProgressionActivity activity;
    private ProgressionDao dao;
    private WebView webView;
    /**
     * Single-task mode leaves tasks null and serializes this task; when tasks is non-null,
     * getJsonData iterates tasks instead, while getUrl and the file name may still use this field.
     */
    private Task task;
    private ArrayList<Task> tasks;
    private Profile profile;
    private boolean offlinePrint;

    /**
     * Created only when tasks is non-null; maps a type ref to its loaded TaskType so that batch
     * tasks sharing a type reuse one lookup, and the map persists across repeated previews.
     */
    private Map<RecordRef, TaskType> cacheTaskType;
    /**
     * Read once at construction; when true, console LOG messages from the rendered page are dumped
     * to rendered.html.
     */
    private boolean debug;
    /**
     * Type of the single task, loaded in the offline branch of loadPreview; it stays null when
     * task is null, which sends the getters straight to the company config.
     */
    private TaskType taskType;

    public TXPrintGenerator(ProgressionActivity activity, ProgressionDao dao, WebView webView, Task task, ArrayList<Task> tasks) {
        this.activity = activity;
        this.dao = dao;
        this.webView = webView;
        this.task = task;
        this.tasks = tasks;
        // parseBoolean yields true only for "true" in any letter case, so a missing preference
        // falls to the "false" default.
        debug = Boolean.parseBoolean(Utils.getPreference(activity, ProgressionPreference.DEBUG, "false"));
        if (tasks != null) {
            cacheTaskType = new HashMap<>();
        }
    }

    /**
     * The profile is resolved only on the first call: getProfile(false) first, then
     * getProfile(true) only when that yields no profile or one without a company. offlinePrint is
     * derived from that result and cached with it, so later calls go straight to the print branch.
     */
    public void loadPreview() {
        if (profile == null) {
            profile = dao.getProfile(false);
            if (profile == null || profile.getCie() == null) {
                profile = dao.getProfile(true);
            }
            offlinePrint = Utils.isOfflinePrint(profile);
        }

        if (!offlinePrint) {
            String url = getUrl("print");
            if (log.isDebugEnabled()) {
                log.debug("opening url  : " + url);
            }
            webView.loadUrl(url);

        } else {


            // Loaded before generateOfflinePrint runs, because the style, template and
            // preprocessor getters and the property serializer all read taskType.
            if (task != null) {
                this.taskType = (TaskType) dao.get(task.getTypeRef());
            }

            // Errors that carry text are logged. In debug mode every LOG message overwrites
            // tmp/rendered.html in the external files directory, so only the last message logged
            // survives. Returning true marks each message handled.
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

                    if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR && !GenericValidator.isBlankOrNull(consoleMessage.message())) {
                        log.error(consoleMessage.message());
                    }

                    if (debug && consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.LOG) {
                        File tmpPath = new File(activity.getExternalFilesDir(null).getAbsolutePath() + "/tmp/");
                        if (!tmpPath.exists()) {
                            tmpPath.mkdirs();
                        }
                        String fileForOfflineMode = String.format("%s/rendered.html", tmpPath.getAbsolutePath());
                        try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(fileForOfflineMode, false))) {
                            bufferedWriter.write(consoleMessage.message());
                        } catch (Exception e) {
                            log.error("Problem during offline print", e);
                        }
                    }

                    return true;
                }
            });

            webView.loadUrl("file://" + generateOfflinePrint());
        }
    }

    /**
     * Placeholders are filled in a fixed order: style, template, preprocessor, then data. Data
     * comes last because the trimmed template text decides which signature and attachment fields
     * are built. If print.html cannot be read, the error is logged and an empty page is still
     * written and returned.
     */
    private String generateOfflinePrint() {


        StringBuilder printHtml = new StringBuilder();

        try {
            Scanner scanner = new Scanner(new File(Utils.getStaticDirectory(activity), "print.html"));
            try {
                while (scanner.hasNextLine()) {
                    // Scanner.nextLine strips line terminators, so a newline is added back after
                    // each line.
                    printHtml.append(scanner.nextLine());
                    printHtml.append("\n");
                }
            } finally {
                scanner.close();
            }
        } catch (Exception e) {
            log.error("Problem during offline print", e);
        }

        String printHtmlFile = printHtml.toString();
        //inject style
        printHtmlFile = printHtmlFile.replace("___STYLE___", getStyle());
        //inject template
        String offlineTemplate = getTemplate().trim();
        printHtmlFile = printHtmlFile.replace("___TEMPLATE___", offlineTemplate);

        printHtmlFile = printHtmlFile.replace("___PREPROCESSOR___", getPreprocessor());

        //inject data
        printHtmlFile = printHtmlFile.replace("___JSON_DATA___", getJsonData((offlineTemplate.indexOf("signatureFile") > -1), offlineTemplate.contains("signatureHRFile"), offlineTemplate.contains("signatureOtherFile"), offlineTemplate.contains("attachments")));
        log.debug(printHtmlFile);
        // Unlike the debug dump, which goes to the external files directory, the generated page
        // lives under the internal files directory.
        File tmpPath = new File(activity.getFilesDir().getAbsolutePath() + "/tmp/");
        if (!tmpPath.exists()) {
            tmpPath.mkdirs();
        }
        // The name is the task code in single mode, or the task count in batch mode (three tasks
        // give tmp/3.html). FileWriter opened with append false overwrites any earlier file of
        // that name.
        String fileForOfflineMode = String.format("%s/%s.html", tmpPath.getAbsolutePath(), task != null ? task.getCode() : tasks.size());
        try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(fileForOfflineMode, false))) {
            bufferedWriter.write(printHtmlFile);

        } catch (Exception e) {
            log.error("Problem during offline print", e);
        }
        // The path is returned even when writing failed; the failure is only logged.
        return fileForOfflineMode;
    }

    /**
     * The source is chosen in this order: the task type's offline template; else the company
     * config tx_mobile_template_offline, using the key's default value when the stored value is
     * blank; else assets/template.html. Each line becomes a double-quoted string literal, and the
     * literals are joined by " + " and a newline. For example, the lines <p class="a"> and x\y
     * become "<p class=\"a\">" + then "x\\y" on the next line.
     */
    private String getTemplate() {

        Scanner scanner = null;

        if (taskType != null && !GenericValidator.isBlankOrNull(taskType.getOfflineTemplate())) {
            scanner = new Scanner(taskType.getOfflineTemplate());
        } else {
            CieConfig cieConfig = RecordsUtils.getConfigKey(dao.getProfile(false), CieConfigKey._KEY.tx_mobile_template_offline);
            if (cieConfig != null) {
                if (!GenericValidator.isBlankOrNull(cieConfig.getValue())) {
                    scanner = new Scanner(cieConfig.getValue());
                } else {
                    scanner = new Scanner(cieConfig.getCieConfigKey().getDefaultValue());
                }
            }
        }

        // The asset is used only when neither the type nor the config supplied text. A config
        // entry whose value is blank still counts as supplied, through its default value.
        if (scanner == null) {
            try {
                scanner = new Scanner(activity.getAssets().open("template.html"));
            } catch (IOException e) {
                log.error("Problem during offline print", e);
            }
        }

        StringBuilder echoTemplateContent = new StringBuilder();

        if (scanner != null) {
            try {
                try {
                    while (scanner.hasNextLine()) {
                        String line = scanner.nextLine();
                        if (echoTemplateContent.length() > 0) {
                            echoTemplateContent.append(" + \n");
                        }
                        echoTemplateContent.append('\"');
                        // Backslashes are escaped before quotes; the other order would double the
                        // backslashes just added for the quotes.
                        echoTemplateContent.append(line.replace("\\", "\\\\").replace("\"", "\\\""));
                        echoTemplateContent.append('\"');
                    }
                } finally {
                    scanner.close();
                }
                // This trailing newline is removed again by the trim in generateOfflinePrint.
                echoTemplateContent.append("\n");
            } catch (Exception e) {
                log.error("Problem during offline print", e);
            }
        }

        return echoTemplateContent.toString();
    }

    /**
     * Uses the same precedence as getTemplate but returns the CSS raw, with no escaping.
     * assets/style.css is read only when the type has no CSS and no config entry exists; a read
     * failure is logged and yields an empty string.
     */
    private String getStyle() {

        if (taskType != null && !GenericValidator.isBlankOrNull(taskType.getOfflineTemplateCss())) {
            return taskType.getOfflineTemplateCss();
        } else {
            CieConfig cieConfig = RecordsUtils.getConfigKey(dao.getProfile(false), CieConfigKey._KEY.tx_mobile_template_offline_css);
            if (cieConfig != null) {
                String css = cieConfig.getValue();
                if (GenericValidator.isBlankOrNull(css)) {
                    css = cieConfig.getCieConfigKey().getDefaultValue();
                }
                return css;
            }
        }

        StringBuilder style = new StringBuilder();
        try {
            Scanner scanner = new Scanner(activity.getAssets().open("style.css"));
            try {
                while (scanner.hasNextLine()) {
                    style.append(scanner.nextLine());
                    style.append("\n");
                }
            } finally {
                scanner.close();
            }
        } catch (Exception e) {
            log.error("Problem during offline print", e);
        }
        return style.toString();
    }

    /**
     * Uses the same precedence as getStyle. With neither a type value nor a config entry it
     * returns an empty string, so the ___PREPROCESSOR___ placeholder is simply removed.
     */
    private String getPreprocessor() {

        if (taskType != null && !GenericValidator.isBlankOrNull(taskType.getOfflineTemplatePreprocessor())) {
            return taskType.getOfflineTemplatePreprocessor();
        } else {
            CieConfig cieConfig = RecordsUtils.getConfigKey(dao.getProfile(false), CieConfigKey._KEY.tx_mobile_template_offline_preprocessor);
            if (cieConfig != null) {
                String preprocessor = cieConfig.getValue();
                if (GenericValidator.isBlankOrNull(preprocessor)) {
                    preprocessor = cieConfig.getCieConfigKey().getDefaultValue();
                }
                return preprocessor;
            }
        }

        return "";
    }

    /**
     * Assembles the JSON object by hand: "profile" when one exists, then either "task" and
     * "taskType" with optional signature and attachment members, or a "tasks" array of such
     * objects. Gson is set to keep null fields, apply the exclusion strategy and use custom
     * serializers for the model types. The four flags control whether signature PNGs are written
     * and referenced and whether image attachments are listed.
     */
    private String getJsonData(boolean inCludeSignature, boolean inCludeHRSignature, boolean inCludeOtherSignature, boolean inCludeAttachment) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.serializeNulls();
        gsonBuilder.addSerializationExclusionStrategy(new ExclusionStrategy());
        gsonBuilder.registerTypeAdapter(Address.class, new AddressSerializer());
        TaskArrayOfPropertySerializer taskArrayOfPropertySerializer = new TaskArrayOfPropertySerializer(activity, task, taskType);
        gsonBuilder.registerTypeAdapter(ArrayOfProperty.class, taskArrayOfPropertySerializer);


        // The property, item-list and task-type serializers each hold a current task. The Gson
        // built below keeps these same instances, so repointing them later changes how the
        // following toJson calls render.
        TaskItemListSerializer taskItemListSerializer = new TaskItemListSerializer(gsonBuilder, activity, dao, task);
        gsonBuilder.registerTypeAdapter(TaskItemList.class, taskItemListSerializer);
        TaskTypeSerializer taskTypeSerializer = new TaskTypeSerializer(activity, dao, task);
        gsonBuilder.registerTypeAdapter(TaskType.class, taskTypeSerializer);
        gsonBuilder.registerTypeAdapter(Date.class, new DateSerializer());
        gsonBuilder.registerTypeAdapter(RecordRef.class, new RecordRefSerializer(activity, gsonBuilder));
        gsonBuilder.registerTypeAdapter(ArrayOfRecordRef.class, new ArrayOfRecordRefSerializer());
        gsonBuilder.registerTypeAdapter(ArrayOfRecord.class, new ArrayOfRecordSerializer());
        gsonBuilder.registerTypeAdapter(HumanResource.class, new HumanResourceSerializer(activity, dao));
        Gson gson = gsonBuilder.create();

        StringBuilder offlinePrintData = new StringBuilder();
        offlinePrintData.append("{");
        Profile profile = dao.getProfileForPrintPreview();
        if (profile != null) {

            // Two members are added to the humanResource object on the JSON tree, not on the
            // profile itself: signatureFile, holding the HR signature filename or JSON null, and
            // attachments, holding the HR attachment list.
            JsonElement jsonElement = gson.toJsonTree(profile);
            JsonElement humanRessourceJsonElement = jsonElement.getAsJsonObject().get("humanResource");
            HumanResourceSignature hrs = dao.getHumanResourceSignature();
            humanRessourceJsonElement.getAsJsonObject().addProperty("signatureFile", hrs != null ? hrs.getFilename() : null);

            List<HumanResourceAttachment> attachHumanRessourceJsonElement = dao.getHumanResourceAttachments();
            humanRessourceJsonElement.getAsJsonObject().add("attachments", gson.toJsonTree(attachHumanRessourceJsonElement));

            // The trailing comma is always right here, since a task or a tasks member is always
            // appended next.
            offlinePrintData.append(" \"profile\": ");
            offlinePrintData.append(jsonElement);
            offlinePrintData.append(",");
        }

        if (tasks == null) {
            // In single mode the item list is always reloaded from the DAO just before
            // serializing; in batch mode it is loaded only when missing.
            task.setTaskItemList(dao.getTaskItemList(task));
            offlinePrintData.append("\"task\": ");
            offlinePrintData.append(gson.toJson(task));
            offlinePrintData.append(", \"taskType\": ");
            offlinePrintData.append(gson.toJson(taskType));
            offlinePrintData.append("");
            offlinePrintData.append(getSignatureFileReference(inCludeSignature, task, TaskSignatureType.CLIENT, "signatureFile"));
            offlinePrintData.append(getSignatureFileReference(inCludeHRSignature, task, TaskSignatureType.HUMAN_RESOURCE, "signatureHRFile"));
            offlinePrintData.append(getSignatureFileReference(inCludeOtherSignature, task, TaskSignatureType.OTHER, "signatureOtherFile"));
            addAttachment(inCludeAttachment, gson, offlinePrintData, task);
        } else {
            offlinePrintData.append("\"tasks\": [");
            // The separator starts as a space, so the first element has no leading comma: two
            // tasks produce "[ {...},{...}]".
            char separator = ' ';
            TaskType currentOfflineType;
            for (Task task : tasks) {
                if (task.getTaskItemList() == null) {
                    task.setTaskItemList(dao.getTaskItemList(task));
                }

                // A type already in the cache is reused; otherwise it is fetched from the DAO and
                // stored under the task's type ref.
                currentOfflineType = cacheTaskType.get(task.getTypeRef());

                if (currentOfflineType == null) {
                    currentOfflineType = (TaskType) dao.get(task.getTypeRef());
                    cacheTaskType.put(task.getTypeRef(), currentOfflineType);
                }


                // Repoints the stateful serializers at this task and its type before serializing
                // it. Without this, properties and items would be rendered against the previous
                // task, or against the task given to the constructor.
                taskArrayOfPropertySerializer.setTask(task);
                taskArrayOfPropertySerializer.setType(currentOfflineType);
                taskItemListSerializer.setTask(task);
                taskTypeSerializer.setTask(task);


                offlinePrintData.append(separator);
                offlinePrintData.append('{');
                offlinePrintData.append("\"task\": ");
                offlinePrintData.append(gson.toJson(task));
                offlinePrintData.append(",");
                offlinePrintData.append("\"taskType\": ");
                offlinePrintData.append(gson.toJson(currentOfflineType));
                offlinePrintData.append(getSignatureFileReference(inCludeSignature, task, TaskSignatureType.CLIENT, "signatureFile"));
                offlinePrintData.append(getSignatureFileReference(inCludeHRSignature, task, TaskSignatureType.HUMAN_RESOURCE, "signatureHRFile"));
                offlinePrintData.append(getSignatureFileReference(inCludeOtherSignature, task, TaskSignatureType.OTHER, "signatureOtherFile"));
                addAttachment(inCludeAttachment, gson, offlinePrintData, task);
                offlinePrintData.append('}');
                separator = ',';
            }
            offlinePrintData.append("]");
        }
        offlinePrintData.append("}");

        log.debug(offlinePrintData.toString());

        return offlinePrintData.toString();
    }

    /**
     * When requested, loads the task's attachments and removes, in place, any that lack a filename
     * or content type or whose content type does not start with "image". For example, image/png is
     * kept and application/pdf is dropped. The attachments member is still written when the DAO
     * returns null, and Gson renders it as null.
     */
    private void addAttachment(boolean inCludeAttachment, Gson gson, StringBuilder offlinePrintData, Task task) {
        if (inCludeAttachment && task != null) {
            List<TaskAttachment> offlineTaskAttachments = dao.getTaskAttachments(task.getUID());
            if (offlineTaskAttachments != null) {
                Iterator<TaskAttachment> taskAttachmentListIterator = offlineTaskAttachments.listIterator();
                while (taskAttachmentListIterator.hasNext()) {
                    TaskAttachment taskAttachment = taskAttachmentListIterator.next();
                    if (GenericValidator.isBlankOrNull(taskAttachment.getFilename()) || GenericValidator.isBlankOrNull(taskAttachment.getContentType()) || !taskAttachment.getContentType().startsWith("image")) {
                        taskAttachmentListIterator.remove();
                    }
                }
            }

            offlinePrintData.append(", \"attachments\": ");
            offlinePrintData.append(gson.toJson(offlineTaskAttachments));
            offlinePrintData.append("");
        }
    }

    /**
     * Returns a JSON fragment that starts with a comma, such as ,"signatureHRFile":
     * "<temp>/__signature<type>__<code>.png". It returns an empty string when the flag is off,
     * when the task has no signature ref of that type, or when no file was written.
     */
    private String getSignatureFileReference(boolean inCludeSignature, Task task, TaskSignatureType clientSignature, String attName) {
        if (inCludeSignature && task.getSignatureRef(clientSignature) != null) {
            String file = writeTaskSignatureToFile(task, clientSignature);
            if (!GenericValidator.isBlankOrNull(file)) {
                return String.format(",\"%s\": \"%s\"", attName, file);
            }
        }
        return "";
    }

    /**
     * Loads the signature record through the task's ref for this type and decodes only non-empty
     * data into a PNG in the temp directory. The file name is built from the type and the task
     * code, so rendering the same task again reuses that name. If decoding fails, a Toast shows a
     * generic error and the empty path makes the caller leave out the field.
     */
    private String writeTaskSignatureToFile(Task task, TaskSignatureType taskSignatureType) {
        String path = "";
        TaskSignature sign = (TaskSignature) dao.get(task.getSignatureRef(taskSignatureType));
        if (sign != null && sign.getData() != null && sign.getData().length != 0) {
            path = String.format("%s/__signature%s__%s.png", Utils.getTempDirectory(activity).getAbsolutePath(), taskSignatureType.toString(), task.getCode());
            try {
                ProgressionSignatureDecoder.writeTaskSignatureToPng(sign.getData(), path);
            } catch (Exception e) {
                Toast.makeText(activity, R.string.error, Toast.LENGTH_LONG).show();
                path = "";
            }
        }
        return path;
    }

    /**
     * Builds /web/exe/tx/mobile/<uri>.html on the SERVER preference, with the scheme taken from
     * the PROTOCOL preference (default http). The session UID and task UID are URL-encoded as
     * UTF-8, with a fallback to the raw value if encoding throws. layout is "large" or "normal",
     * following the activity's layout size.
     */
    public String getUrl(String uri) {

        String server = Utils.getPreference(activity, ProgressionPreference.SERVER);
        String protocol = Utils.getPreference(activity, ProgressionPreference.PROTOCOL, "http");

        String logFront;

        try {
            logFront = URLEncoder.encode(Utils.getPreference(activity, ProgressionPreference.UID), "UTF-8");
        } catch (Exception e) {
            logFront = Utils.getPreference(activity, ProgressionPreference.UID);
        }

        String taskUid;
        try {
            taskUid = URLEncoder.encode(task.getUID(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            taskUid = task.getUID();
        }

        return String.format("%s://%s/web/exe/tx/mobile/%s.html?sessionUid=%s&txUid=%s&layout=%s", protocol, server, uri, logFront, taskUid, activity.isLargeLayout() ? "large" : "normal");

    }

    /**
     * Uses the same server, protocol and encoded UIDs as getUrl, but targets /web/exe/tx/<uri>.pdf
     * with format=pdf and no layout parameter.
     */
    public String getDesktopPrintUrl(String uri) {
        String server = Utils.getPreference(activity, ProgressionPreference.SERVER);
        String protocol = Utils.getPreference(activity, ProgressionPreference.PROTOCOL,
                "http");

        String logFront;

        try {
            logFront = URLEncoder.encode(Utils.getPreference(activity, ProgressionPreference.UID), "UTF-8");
        } catch (Exception e) {
            logFront = Utils.getPreference(activity, ProgressionPreference.UID);
        }

        String taskUid;
        try {
            taskUid = URLEncoder.encode(task.getUID(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            taskUid = task.getUID();
        }
        return protocol + "://" + server + "/web/exe/tx/" + uri + ".pdf?sessionUid=" + logFront + "&" + "txUid=" + taskUid + "&" + "format=pdf";
    }

}
