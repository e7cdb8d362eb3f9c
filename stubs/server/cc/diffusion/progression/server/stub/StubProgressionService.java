/*
 * Stands in for the Progression server: the mobile web service (ProgressionPortType) working on the StubStore.
 */
package cc.diffusion.progression.server.stub;

import cc.diffusion.progression.server.stub.StubStore.User;
import cc.diffusion.progression.ws.mobile.ProgressionPortType;
import cc.diffusion.progression.ws.mobile.ProgressionWebServiceFault;
import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.Attachment;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordField;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.message.*;
import cc.diffusion.progression.ws.mobile.product.Product;
import cc.diffusion.progression.ws.mobile.product.ProductPrice;
import cc.diffusion.progression.ws.mobile.resource.HumanResource;
import cc.diffusion.progression.ws.mobile.resource.HumanResourceAttachment;
import cc.diffusion.progression.ws.mobile.resource.HumanResourceSignature;
import cc.diffusion.progression.ws.mobile.task.AcknowledgeType;
import cc.diffusion.progression.ws.mobile.task.Payment;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskAttachment;
import cc.diffusion.progression.ws.mobile.task.TaskComment;
import cc.diffusion.progression.ws.mobile.task.TaskItemList;
import cc.diffusion.progression.ws.mobile.task.TaskSignature;
import cc.diffusion.progression.ws.mobile.task.TaskState;
import cc.diffusion.progression.ws.mobile.task.TaskType;
import cc.diffusion.progression.ws.mobile.timesheet.TimeEntry;
import cc.diffusion.progression.ws.mobile.workflow.Workflow;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowTransition;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The methods the app calls, doing their work on the store. The other methods of the interface are not served.
 */
public class StubProgressionService implements ProgressionPortType {

    private final StubStore store;

    public StubProgressionService(StubStore store) {
        this.store = store;
    }

    static ProgressionWebServiceFault fault(FaultType type, String message) {
        cc.diffusion.progression.ws.mobile.message.ProgressionWebServiceFault info = new cc.diffusion.progression.ws.mobile.message.ProgressionWebServiceFault();
        info.setType(type);
        info.setMessage(message);
        return new ProgressionWebServiceFault(message, info);
    }

    /** The user of the session the credentials carry; an unknown session is the INVALID_SESSION fault. */
    private User user(Credentials credentials) throws ProgressionWebServiceFault {
        User user = store.sessionUser(credentials == null ? null : credentials.getSessionID());
        if (user == null) {
            throw fault(FaultType.INVALID_SESSION, "InvalidSessionException: unknown session");
        }
        return user;
    }

    private Record existing(RecordRef ref) throws ProgressionWebServiceFault {
        Record r = store.find(ref);
        if (r == null) {
            throw fault(FaultType.INVALID_ARGUMENT, "RecordNotFoundException: " + ref);
        }
        return r;
    }

    private static <T> List<T> page(List<T> list, SearchLimit limit) {
        int from = Math.min(limit == null ? 0 : limit.getOffset(), list.size());
        int to = limit == null || limit.getCount() <= 0 ? list.size() : Math.min(from + limit.getCount(), list.size());
        return new ArrayList<>(list.subList(from, to));
    }

    private static boolean hasRef(ArrayOfRecordRef refs, Record r) {
        if (refs != null) {
            for (RecordRef ref : refs.getRecordRef()) {
                if (ref.getId() == r.getId()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public EchoResponse echo(EchoRequest request) {
        EchoResponse response = new EchoResponse();
        response.setOutputString(request.getInputString());
        return response;
    }

    @Override
    public LoginResponse login(LoginRequest request) throws ProgressionWebServiceFault {
        Credentials c = request.getCredentials();
        User user = store.getUser(c.getUsername());
        if (user == null || !user.getPassword().equals(c.getPassword())) {
            throw fault(FaultType.INVALID_ARGUMENT, "AuthenticationException: invalid username or password");
        }
        Credentials answer = new Credentials(store.openSession(user));
        answer.setUsername(user.getUsername());
        answer.setDeviceID(c.getDeviceID());
        answer.setClientVersion(c.getClientVersion());
        LoginResponse response = new LoginResponse();
        response.setCredentials(answer);
        response.setPasswordExpired(user.isPasswordExpired());
        return response;
    }

    @Override
    public LogoutResponse logout(LogoutRequest request) {
        store.closeSession(request.getCredentials().getSessionID());
        return new LogoutResponse();
    }

    @Override
    public GetMyProfileResponse getMyProfile(GetMyProfileRequest request) throws ProgressionWebServiceFault {
        GetMyProfileResponse response = new GetMyProfileResponse();
        response.setProfile(user(request.getCredentials()).getProfile());
        return response;
    }

    @Override
    public GetRecordResponse getRecord(GetRecordRequest request) throws ProgressionWebServiceFault {
        user(request.getCredentials());
        GetRecordResponse response = new GetRecordResponse();
        response.setRecord(store.find(request.getRecordRef()));
        return response;
    }

    @Override
    public GetRecordsResponse getRecords(GetRecordsRequest request) throws ProgressionWebServiceFault {
        user(request.getCredentials());
        ArrayOfRecord records = new ArrayOfRecord();
        for (RecordRef ref : request.getRecordRefs().getRecordRef()) {
            Record r = store.find(ref);
            if (r != null) {
                records.getRecord().add(r);
            }
        }
        GetRecordsResponse response = new GetRecordsResponse();
        response.setRecords(records);
        return response;
    }

    @Override
    public SearchRecordsResponse searchRecords(SearchRecordsRequest request) throws ProgressionWebServiceFault {
        user(request.getCredentials());
        Map<String, Object> params = new HashMap<>();
        if (request.getParameters() != null) {
            for (Property p : request.getParameters().getProperty()) {
                params.put(p.getName(), p.getValue());
            }
        }
        List<Record> found;
        try {
            found = store.search(request.getRecordType(), request.getQuery(), params, request.getLocation());
        } catch (RuntimeException e) {
            throw fault(FaultType.INVALID_ARGUMENT, "QueryException: " + e.getMessage());
        }
        SearchRecordsResponse response = new SearchRecordsResponse();
        response.setRecords(new ArrayOfRecord(page(found, request.getLimit())));
        response.setTotal((long) found.size());
        return response;
    }

    @Override
    public SearchRecordsResponse searchProducts(SearchProductsRequest request) throws ProgressionWebServiceFault {
        user(request.getCredentials());
        String text = request.getSearchText() == null ? "" : request.getSearchText();
        List<Record> found = new ArrayList<>();
        for (Record r : store.list(RecordType.PRODUCT)) {
            Product p = (Product) r;
            boolean textMatches = request.isBarcodeScanning() ? text.equalsIgnoreCase(p.getCode())
                    : StubStore.like(p.getCode() + " " + p.getLabel() + " " + p.getDescription(), "%" + text + "%");
            boolean inCategory = request.getProductCategoryId() == null
                    || (p.getProductCategoryRef() != null && p.getProductCategoryRef().getId() == request.getProductCategoryId());
            boolean inPriceList = request.getProductPriceListId() == null || priceOf(p, request.getProductPriceListId()) != null;
            if (p.getRemoved() == null && textMatches && inCategory && inPriceList) {
                found.add(p);
            }
        }
        SearchRecordsResponse response = new SearchRecordsResponse();
        response.setRecords(new ArrayOfRecord(page(found, request.getLimit())));
        response.setTotal((long) found.size());
        return response;
    }

    private ProductPrice priceOf(Record product, long priceListId) {
        for (Record r : store.list(RecordType.PRODUCT_PRICE)) {
            ProductPrice price = (ProductPrice) r;
            if (price.getProductRef() != null && price.getProductRef().getId() == product.getId()
                    && price.getProductPriceListRef() != null && price.getProductPriceListRef().getId() == priceListId) {
                return price;
            }
        }
        return null;
    }

    @Override
    public GetRecordsResponse getProductPrices(GetProductPricesRequest request) throws ProgressionWebServiceFault {
        user(request.getCredentials());
        ArrayOfRecord records = new ArrayOfRecord();
        for (Long productId : request.getProductIds().getValue()) {
            Record product = store.get(RecordType.PRODUCT, productId);
            ProductPrice price = product == null ? null : priceOf(product, request.getProductPriceListRef().getId());
            if (price != null) {
                records.getRecord().add(price);
            }
        }
        GetRecordsResponse response = new GetRecordsResponse();
        response.setRecords(records);
        return response;
    }

    @Override
    public SearchRecordRefsResponse searchRecordRefs(SearchRecordRefsRequest request) throws ProgressionWebServiceFault {
        user(request.getCredentials());
        RecordType type;
        try {
            type = RecordType.getRecordType(request.getEntityName());
        } catch (IllegalArgumentException e) {
            throw fault(FaultType.INVALID_ARGUMENT, "UnknownEntityException: " + request.getEntityName());
        }
        List<RecordRef> refs = new ArrayList<>();
        for (Record r : store.list(type)) {
            String label = StubStore.labelOf(r);
            if (r.getRemoved() == null && label != null && StubStore.like(label, request.getSearchText() == null ? "%" : request.getSearchText())) {
                refs.add(store.refOf(r));
            }
        }
        SearchRecordRefsResponse response = new SearchRecordRefsResponse();
        response.setRecordRefs(new ArrayOfRecordRef(page(refs, request.getLimit())));
        return response;
    }

    @Override
    public SearchRecordRefsResponse searchRecordRefs(SearchRecordsRequest request) {
        throw new UnsupportedOperationException("searchRecordRefs(SearchRecordsRequest)");
    }

    /** Puts a record created under a parent where the parent holds it. */
    private void attach(Record record, Record parent) {
        if (parent instanceof Task) {
            Task task = (Task) parent;
            if (record instanceof TaskItemList) {
                task.setTaskItemList((TaskItemList) record);
            } else if (record instanceof TaskSignature) {
                task.setSignatureRef(store.refOf(record));
            } else if (record instanceof TaskAttachment) {
                if (task.getAttachmentRefs() == null) {
                    task.setAttachmentRefs(new ArrayOfRecordRef());
                }
                task.getAttachmentRefs().getRecordRef().add(store.refOf(record));
            } else if (record instanceof TimeEntry) {
                if (task.getTimeEntries() == null) {
                    task.setTimeEntries(new ArrayOfRecord());
                }
                task.getTimeEntries().getRecord().add(record);
            } else if (record instanceof Payment && task.getTaskItemList() != null) {
                if (task.getTaskItemList().getPayments() == null) {
                    task.getTaskItemList().setPayments(new ArrayOfRecord());
                }
                if (!task.getTaskItemList().getPayments().getRecord().contains(record)) {
                    task.getTaskItemList().getPayments().getRecord().add(record);
                }
            }
        } else if (parent instanceof HumanResource) {
            HumanResource hr = (HumanResource) parent;
            if (record instanceof HumanResourceSignature) {
                hr.setSignatureRef(store.refOf(record));
            } else if (record instanceof HumanResourceAttachment) {
                if (hr.getAttachmentRefs() == null) {
                    hr.setAttachmentRefs(new ArrayOfRecordRef());
                }
                hr.getAttachmentRefs().getRecordRef().add(store.refOf(record));
            }
        }
        store.reindex();
    }

    @Override
    public CreateRecordResponse createRecord(CreateRecordRequest request) throws ProgressionWebServiceFault {
        User user = user(request.getCredentials());
        Record record = request.getRecord();
        Record stored = record.getUID() == null ? null : store.getByUid(record.getUID());
        if (stored != null) {
            // the same record sent again (a retried command): it is an update
            record.setId(stored.getId());
            StubStore.copyFields(record, stored);
            record = stored;
        } else {
            record.setId(null);
            record.setCreated(new Date());
            record.setCreatorRef(user.getProfile().getUserRef());
            if (record instanceof Attachment && ((Attachment) record).getData() != null) {
                ((Attachment) record).setSize(((Attachment) record).getData().length);
            }
            store.add(record);
        }
        RecordRef parentRef = request.getParentRecordRef();
        if (parentRef == null && record instanceof TimeEntry) {
            parentRef = ((TimeEntry) record).getTaskRef();
        }
        if (parentRef != null) {
            attach(record, existing(parentRef));
        }
        CreateRecordResponse response = new CreateRecordResponse();
        response.setRecordRef(store.refOf(record));
        return response;
    }

    @Override
    public UpdateRecordResponse updateRecord(UpdateRecordRequest request) throws ProgressionWebServiceFault {
        user(request.getCredentials());
        Record record = request.getRecord();
        Record stored = store.find(store.refOf(record));
        if (stored == null && request.getParentRecordRef() == null) {
            throw fault(FaultType.INVALID_ARGUMENT, "RecordNotFoundException: " + store.refOf(record));
        }
        record.setUpdated(new Date());
        if (stored == null) {
            // a record held by its parent (a task's item list) that the server does not have yet
            record.setId(null);
            stored = store.add(record);
        } else {
            record.setId(stored.getId());
            record.setUID(stored.getUID());
            StubStore.copyFields(record, stored);
        }
        if (request.getParentRecordRef() != null) {
            attach(stored, existing(request.getParentRecordRef()));
        }
        store.reindex();
        UpdateRecordResponse response = new UpdateRecordResponse();
        response.setRecordRef(store.refOf(stored));
        return response;
    }

    @Override
    public UpdateRecordFieldResponse updateRecordField(UpdateRecordFieldRequest request) throws ProgressionWebServiceFault {
        user(request.getCredentials());
        Record record = existing(request.getRecordRef());
        try {
            store.setField(record, request.getRecordFieldType(), request.getProperty().getName(), request.getProperty().getValue());
        } catch (IllegalArgumentException e) {
            throw fault(FaultType.INVALID_ARGUMENT, e.getMessage());
        }
        return new UpdateRecordFieldResponse();
    }

    private void setFields(RecordRef ref, List<RecordField> fields) throws ProgressionWebServiceFault {
        Record record = existing(ref);
        try {
            for (RecordField f : fields) {
                store.setField(record, f.getType(), f.getName(), f.getValue());
            }
        } catch (IllegalArgumentException e) {
            throw fault(FaultType.INVALID_ARGUMENT, e.getMessage());
        }
    }

    @Override
    public UpdateRecordFieldsResponse updateRecordFields(UpdateRecordFieldsRequest request) throws ProgressionWebServiceFault {
        user(request.getCredentials());
        setFields(request.getRecordRef(), request.getRecordFields().getRecordField());
        return new UpdateRecordFieldsResponse();
    }

    @Override
    public UpdateRecordsFieldsResponse updateRecordsFields(UpdateRecordsFieldsRequest request) throws ProgressionWebServiceFault {
        user(request.getCredentials());
        for (UpdateRecordsFieldsRequest.RecordFields rf : request.getRecordFields()) {
            setFields(rf.getRecordRef(), rf.getRecordFields().getRecordField());
        }
        return new UpdateRecordsFieldsResponse();
    }

    @Override
    public DeleteRecordResponse deleteRecord(DeleteRecordRequest request) throws ProgressionWebServiceFault {
        user(request.getCredentials());
        store.remove(existing(request.getRecordRef()));
        store.reindex();
        return new DeleteRecordResponse();
    }

    @Override
    public UpdateMyLocationResponse updateMyLocation(UpdateMyLocationRequest request) throws ProgressionWebServiceFault {
        store.addLocation(user(request.getCredentials()), request.getLocation());
        return new UpdateMyLocationResponse();
    }

    @Override
    public UpdateMyDisponibilityResponse updateMyDisponibility(UpdateMyDisponibilityRequest request) throws ProgressionWebServiceFault {
        User user = user(request.getCredentials());
        user.getProfile().getHumanResource().setDisponibilityRef(store.refOf(existing(request.getDisponibilityRef())));
        return new UpdateMyDisponibilityResponse();
    }

    @Override
    public ChangePasswordResponse changePassword(ChangePasswordRequest request) throws ProgressionWebServiceFault {
        User user = user(request.getCredentials());
        if (!user.getPassword().equals(request.getOldPassword())) {
            throw fault(FaultType.INVALID_ARGUMENT, "InvalidPasswordException: wrong password");
        }
        user.setPassword(request.getNewPassword());
        user.setPasswordExpired(false);
        return new ChangePasswordResponse();
    }

    @Override
    public GetFilesDataResponse getFilesData(GetFilesDataRequest request) throws ProgressionWebServiceFault {
        user(request.getCredentials());
        ArrayOfRecord records = new ArrayOfRecord();
        for (RecordRef ref : request.getRecordRefs().getRecordRef()) {
            Record r = store.find(ref);
            if (r instanceof Attachment) {
                Attachment a = (Attachment) r;
                if (a.getData() != null && a.getData().length > request.getMaxSize()) {
                    // too big for the call: the file comes without its data
                    try {
                        Attachment copy = a.getClass().getDeclaredConstructor().newInstance();
                        StubStore.copyFields(a, copy);
                        copy.setData(null);
                        a = copy;
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
                records.getRecord().add(a);
            }
        }
        GetFilesDataResponse response = new GetFilesDataResponse();
        response.setRecords(records);
        return response;
    }

    /** The user's tasks (and those they help on, if asked), not removed, in id order. */
    private List<Task> myTasks(User user, boolean includeHelperTasks) {
        long hrId = user.getProfile().getHumanResource().getId();
        List<Task> tasks = new ArrayList<>();
        for (Record r : store.list(RecordType.TASK)) {
            Task t = (Task) r;
            if (t.getRemoved() == null && ((t.getHumanResourceRef() != null && t.getHumanResourceRef().getId() == hrId)
                    || (includeHelperTasks && hasRef(t.getHelpersRefs(), user.getProfile().getHumanResource())))) {
                tasks.add(t);
            }
        }
        return tasks;
    }

    @Override
    public GetMyTasksResponse getMyTasks(GetMyTasksRequest request) throws ProgressionWebServiceFault {
        User user = user(request.getCredentials());
        List<Record> tasks = new ArrayList<>();
        for (Task t : myTasks(user, request.isIncludeHelperTasks())) {
            if (request.isIncludeAlreadySentTasks() || t.getSent() == null) {
                tasks.add(t);
            }
        }
        tasks = page(tasks, request.getLimit());
        for (Record t : tasks) {
            if (((Task) t).getSent() == null) {
                ((Task) t).setSent(new Date());
            }
        }
        GetMyTasksResponse response = new GetMyTasksResponse();
        response.setTasks(new ArrayOfRecord(tasks));
        return response;
    }

    @Override
    public GetMyTaskRefsResponse getMyTaskRefs(GetMyTasksRequest request) throws ProgressionWebServiceFault {
        User user = user(request.getCredentials());
        List<RecordRef> refs = new ArrayList<>();
        for (Task t : page(myTasks(user, request.isIncludeHelperTasks()), request.getLimit())) {
            refs.add(store.refOf(t));
        }
        GetMyTaskRefsResponse response = new GetMyTaskRefsResponse();
        response.setTaskRefs(new ArrayOfRecordRef(refs));
        return response;
    }

    @Override
    public GetMyTasksCommentsResponse getMyTasksComments(GetMyTasksCommentsRequest request) throws ProgressionWebServiceFault {
        List<Task> tasks = myTasks(user(request.getCredentials()), true);
        ArrayOfRecord comments = new ArrayOfRecord();
        for (Record r : store.list(RecordType.TASK_COMMENT)) {
            Record task = store.find(((TaskComment) r).getParentRecordRef());
            if (r.getRemoved() == null && tasks.contains(task)) {
                comments.getRecord().add(r);
            }
        }
        GetMyTasksCommentsResponse response = new GetMyTasksCommentsResponse();
        response.setRecords(comments);
        return response;
    }

    @Override
    public AcknowledgeResponse acknowledge(AcknowledgeRequest request) throws ProgressionWebServiceFault {
        user(request.getCredentials());
        for (RecordRef ref : request.getRecordsRef().getRecordRef()) {
            Record r = existing(ref);
            if (r instanceof TaskComment && request.getAcknowledgeType() == AcknowledgeType.OPENED) {
                ((TaskComment) r).setReadTime(request.getDatetime());
            } else if (r instanceof Task) {
                acknowledge((Task) r, request.getAcknowledgeType(), request.getDatetime());
            }
        }
        return new AcknowledgeResponse();
    }

    private static void acknowledge(Task task, AcknowledgeType type, Date datetime) {
        if (type == AcknowledgeType.RECEIVED) {
            task.setReceived(datetime);
        } else {
            task.setOpened(datetime);
        }
    }

    @Override
    public AcknowledgeTasksResponse acknowledgeTasks(AcknowledgeTasksRequest request) throws ProgressionWebServiceFault {
        user(request.getCredentials());
        for (RecordRef ref : request.getTaskRefs().getRecordRef()) {
            acknowledge((Task) existing(ref), request.getAcknowledgeType(), request.getDatetime());
        }
        return new AcknowledgeTasksResponse();
    }

    /** The workflow of a task's type. */
    private Workflow workflowOf(Task task) throws ProgressionWebServiceFault {
        TaskType type = (TaskType) existing(task.getTypeRef());
        return (Workflow) existing(type.getWorkflowRef());
    }

    private static TaskState state(RecordRef stepRef, Date datetime) {
        TaskState state = new TaskState();
        state.setWorkflowStepRef(stepRef);
        state.setDatetime(datetime == null ? new Date() : datetime);
        return state;
    }

    @Override
    public CreateTaskResponse createTask(CreateTaskRequest request) throws ProgressionWebServiceFault {
        User user = user(request.getCredentials());
        Task task = request.getTask();
        TaskType type = (TaskType) existing(task.getTypeRef());
        if (task.getHumanResourceRef() == null && request.isDispatch()) {
            task.setHumanResourceRef(store.refOf(user.getProfile().getHumanResource()));
        }
        if (task.getCurrentState() == null) {
            Workflow workflow = workflowOf(task);
            WorkflowTransition start = (WorkflowTransition) existing(workflow.getStartTransitionRef());
            task.setCurrentState(state(start.getToStepRef(), new Date()));
        }
        task.setId(null);
        task.setCreated(new Date());
        task.setCreatorRef(user.getProfile().getUserRef());
        store.add(task);
        if (task.getCode() == null || task.getCode().isEmpty()) {
            task.setCode(String.format("%s%06d", type.getCodePrefix() == null ? "" : type.getCodePrefix(), task.getId()));
            store.reindex();
        }
        CreateTaskResponse response = new CreateTaskResponse();
        response.setTaskRef(store.refOf(task));
        return response;
    }

    @Override
    public ProgressTaskResponse progressTask(ProgressTaskRequest request) throws ProgressionWebServiceFault {
        User user = user(request.getCredentials());
        Task task = (Task) existing(request.getTaskRef());
        long stepId = request.getTaskState().getWorkflowStepRef().getId();
        WorkflowStep step = null;
        for (Record r : workflowOf(task).getSteps().getRecord()) {
            if (r.getId() == stepId) {
                step = (WorkflowStep) r;
            }
        }
        if (step == null) {
            throw fault(FaultType.INVALID_ARGUMENT, "WorkflowException: step " + stepId + " is not in the workflow of task " + task.getCode());
        }
        TaskState state = state(store.refOf(step), request.getTaskState().getDatetime());
        task.setCurrentState(state);
        task.setUpdated(new Date());
        store.reindex();
        ProgressTaskResponse response = new ProgressTaskResponse();
        response.setTaskStateRef(store.refOf(state));
        response.setDisponibilityRef(user.getProfile().getHumanResource().getDisponibilityRef());
        return response;
    }

    @Override
    public ProgressTaskWithTimeEntryResponse progressTaskWithTimeEntry(ProgressTaskWithTimeEntryRequest request) {
        throw new UnsupportedOperationException("progressTaskWithTimeEntry");
    }

    @Override
    public ProgressTaskToLogicIdResponse progressTaskToLogicId(ProgressTaskToLogicIdRequest request) {
        throw new UnsupportedOperationException("progressTaskToLogicId");
    }

    @Override
    public DispatchTasksResponse dispatchTasks(DispatchTasksRequest request) {
        throw new UnsupportedOperationException("dispatchTasks");
    }
}
