/*
 * Declares the operations of the mobile web service. Each takes exactly one request object from
 * the message package, returns one response object and can fail only with the checked
 * ProgressionWebServiceFault. A caller builds a request, calls the operation and reads the result
 * from the response. The interface holds no state and imposes no call order of its own. Several
 * operations reuse another operation's message types, so a response type alone does not tell which
 * call produced it.
 */
package cc.diffusion.progression.ws.mobile;

import cc.diffusion.progression.ws.mobile.message.AcknowledgeRequest;
import cc.diffusion.progression.ws.mobile.message.AcknowledgeResponse;
import cc.diffusion.progression.ws.mobile.message.AcknowledgeTasksRequest;
import cc.diffusion.progression.ws.mobile.message.AcknowledgeTasksResponse;
import cc.diffusion.progression.ws.mobile.message.ChangePasswordRequest;
import cc.diffusion.progression.ws.mobile.message.ChangePasswordResponse;
import cc.diffusion.progression.ws.mobile.message.CreateRecordRequest;
import cc.diffusion.progression.ws.mobile.message.CreateRecordResponse;
import cc.diffusion.progression.ws.mobile.message.CreateTaskRequest;
import cc.diffusion.progression.ws.mobile.message.CreateTaskResponse;
import cc.diffusion.progression.ws.mobile.message.DeleteRecordRequest;
import cc.diffusion.progression.ws.mobile.message.DeleteRecordResponse;
import cc.diffusion.progression.ws.mobile.message.DispatchTasksRequest;
import cc.diffusion.progression.ws.mobile.message.DispatchTasksResponse;
import cc.diffusion.progression.ws.mobile.message.EchoRequest;
import cc.diffusion.progression.ws.mobile.message.EchoResponse;
import cc.diffusion.progression.ws.mobile.message.GetFilesDataRequest;
import cc.diffusion.progression.ws.mobile.message.GetFilesDataResponse;
import cc.diffusion.progression.ws.mobile.message.GetMyProfileRequest;
import cc.diffusion.progression.ws.mobile.message.GetMyProfileResponse;
import cc.diffusion.progression.ws.mobile.message.GetMyTaskRefsResponse;
import cc.diffusion.progression.ws.mobile.message.GetMyTasksCommentsRequest;
import cc.diffusion.progression.ws.mobile.message.GetMyTasksCommentsResponse;
import cc.diffusion.progression.ws.mobile.message.GetMyTasksRequest;
import cc.diffusion.progression.ws.mobile.message.GetMyTasksResponse;
import cc.diffusion.progression.ws.mobile.message.GetProductPricesRequest;
import cc.diffusion.progression.ws.mobile.message.GetRecordRequest;
import cc.diffusion.progression.ws.mobile.message.GetRecordResponse;
import cc.diffusion.progression.ws.mobile.message.GetRecordsRequest;
import cc.diffusion.progression.ws.mobile.message.GetRecordsResponse;
import cc.diffusion.progression.ws.mobile.message.LoginRequest;
import cc.diffusion.progression.ws.mobile.message.LoginResponse;
import cc.diffusion.progression.ws.mobile.message.LogoutRequest;
import cc.diffusion.progression.ws.mobile.message.LogoutResponse;
import cc.diffusion.progression.ws.mobile.message.ProgressTaskRequest;
import cc.diffusion.progression.ws.mobile.message.ProgressTaskResponse;
import cc.diffusion.progression.ws.mobile.message.ProgressTaskToLogicIdRequest;
import cc.diffusion.progression.ws.mobile.message.ProgressTaskToLogicIdResponse;
import cc.diffusion.progression.ws.mobile.message.ProgressTaskWithTimeEntryRequest;
import cc.diffusion.progression.ws.mobile.message.ProgressTaskWithTimeEntryResponse;
import cc.diffusion.progression.ws.mobile.message.SearchProductsRequest;
import cc.diffusion.progression.ws.mobile.message.SearchRecordRefsRequest;
import cc.diffusion.progression.ws.mobile.message.SearchRecordRefsResponse;
import cc.diffusion.progression.ws.mobile.message.SearchRecordsRequest;
import cc.diffusion.progression.ws.mobile.message.SearchRecordsResponse;
import cc.diffusion.progression.ws.mobile.message.UpdateMyDisponibilityRequest;
import cc.diffusion.progression.ws.mobile.message.UpdateMyDisponibilityResponse;
import cc.diffusion.progression.ws.mobile.message.UpdateMyLocationRequest;
import cc.diffusion.progression.ws.mobile.message.UpdateMyLocationResponse;
import cc.diffusion.progression.ws.mobile.message.UpdateRecordFieldRequest;
import cc.diffusion.progression.ws.mobile.message.UpdateRecordFieldResponse;
import cc.diffusion.progression.ws.mobile.message.UpdateRecordFieldsRequest;
import cc.diffusion.progression.ws.mobile.message.UpdateRecordFieldsResponse;
import cc.diffusion.progression.ws.mobile.message.UpdateRecordRequest;
import cc.diffusion.progression.ws.mobile.message.UpdateRecordResponse;
import cc.diffusion.progression.ws.mobile.message.UpdateRecordsFieldsRequest;
import cc.diffusion.progression.ws.mobile.message.UpdateRecordsFieldsResponse;

public interface ProgressionPortType {

    public EchoResponse echo(
        EchoRequest echoRequest
    ) throws ProgressionWebServiceFault;

    /**
     * Login and logout each have their own request and response types. The interface itself
     * carries no state between these two calls.
     */
    public LoginResponse login(
        LoginRequest loginRequest
    ) throws ProgressionWebServiceFault;

    public LogoutResponse logout(
        LogoutRequest logoutRequest
    ) throws ProgressionWebServiceFault;

    /**
     * The single-record fetch and getRecords below use separate message types, so a
     * GetRecordRequest cannot be passed to getRecords.
     */
    public GetRecordResponse getRecord(
        GetRecordRequest getRecordRequest
    ) throws ProgressionWebServiceFault;

    public GetRecordsResponse getRecords(
        GetRecordsRequest getRecordsRequest
    ) throws ProgressionWebServiceFault;

    public SearchRecordsResponse searchRecords(
        SearchRecordsRequest searchRecordsRequest
    ) throws ProgressionWebServiceFault;

    /**
     * Takes its own SearchProductsRequest but answers with the same SearchRecordsResponse as
     * searchRecords, so code that reads search results can serve both calls.
     */
    public SearchRecordsResponse searchProducts(
        SearchProductsRequest searchProductsRequest
    ) throws ProgressionWebServiceFault;

    /**
     * Likewise returns GetRecordsResponse, the response type of getRecords, for a
     * GetProductPricesRequest.
     */
    public GetRecordsResponse getProductPrices(
        GetProductPricesRequest getProductPricesRequest
    ) throws ProgressionWebServiceFault;

    /**
     * searchRecordRefs is overloaded on its request type. Java picks the variant from the static
     * type of the argument at compile time, and a bare null argument does not compile because both
     * parameter types match.
     */
    public SearchRecordRefsResponse searchRecordRefs(
        SearchRecordRefsRequest searchRecordRefsRequest
    ) throws ProgressionWebServiceFault;

    /**
     * This variant accepts the same SearchRecordsRequest that searchRecords takes, so one request
     * object can be sent to either operation while the two return different response types.
     */
    public SearchRecordRefsResponse searchRecordRefs(
        SearchRecordsRequest searchRecordsRequest
    ) throws ProgressionWebServiceFault;

    public CreateRecordResponse createRecord(
        CreateRecordRequest createRecordRequest
    ) throws ProgressionWebServiceFault;

    /**
     * The three update operations that follow take UpdateRecordFieldRequest,
     * UpdateRecordFieldsRequest and UpdateRecordsFieldsRequest, whose names differ only in where
     * the plural falls. Check the request class when choosing between them.
     */
    public UpdateRecordResponse updateRecord(
        UpdateRecordRequest updateRecordRequest
    ) throws ProgressionWebServiceFault;

    public UpdateRecordFieldResponse updateRecordField(
        UpdateRecordFieldRequest updateRecordFieldRequest
    ) throws ProgressionWebServiceFault;

    public UpdateRecordFieldsResponse updateRecordFields(
        UpdateRecordFieldsRequest updateRecordFieldsRequest
    ) throws ProgressionWebServiceFault;

    public UpdateRecordsFieldsResponse updateRecordsFields(
        UpdateRecordsFieldsRequest updateRecordsFieldsRequest
    ) throws ProgressionWebServiceFault;

    public DeleteRecordResponse deleteRecord(
        DeleteRecordRequest deleteRecordRequest
    ) throws ProgressionWebServiceFault;

    public GetMyProfileResponse getMyProfile(
        GetMyProfileRequest getMyProfileRequest
    ) throws ProgressionWebServiceFault;

    public UpdateMyLocationResponse updateMyLocation(
        UpdateMyLocationRequest updateMyLocationRequest
    ) throws ProgressionWebServiceFault;

    /**
     * The operation name and both of its message types use the spelling Disponibility, so a rename
     * has to change all three together.
     */
    public UpdateMyDisponibilityResponse updateMyDisponibility(
        UpdateMyDisponibilityRequest updateMyDisponibilityRequest
    ) throws ProgressionWebServiceFault;

    public ChangePasswordResponse changePassword(
        ChangePasswordRequest changePasswordRequest
    ) throws ProgressionWebServiceFault;

    public GetFilesDataResponse getFilesData(
        GetFilesDataRequest getFilesDataRequest
    ) throws ProgressionWebServiceFault;

    /**
     * getMyTaskRefs and getMyTasks both take GetMyTasksRequest and differ only in response type,
     * so the same request object can be passed to either.
     */
    public GetMyTaskRefsResponse getMyTaskRefs(
        GetMyTasksRequest getMyTasksRequest
    ) throws ProgressionWebServiceFault;

    public GetMyTasksResponse getMyTasks(
        GetMyTasksRequest getMyTasksRequest
    ) throws ProgressionWebServiceFault;

    public GetMyTasksCommentsResponse getMyTasksComments(
        GetMyTasksCommentsRequest getMyTasksCommentsRequest
    ) throws ProgressionWebServiceFault;

    /**
     * acknowledge and acknowledgeTasks have distinct request and response types and are not
     * overloads, so callers select them by name alone.
     */
    public AcknowledgeResponse acknowledge(
        AcknowledgeRequest acknowledgeRequest
    ) throws ProgressionWebServiceFault;

    public AcknowledgeTasksResponse acknowledgeTasks(
        AcknowledgeTasksRequest acknowledgeTasksRequest
    ) throws ProgressionWebServiceFault;

    public CreateTaskResponse createTask(
        CreateTaskRequest createTaskRequest
    ) throws ProgressionWebServiceFault;

    /**
     * The three progressTask operations each have their own request and response pair and share no
     * message types with each other.
     */
    public ProgressTaskResponse progressTask(
        ProgressTaskRequest progressTaskRequest
    ) throws ProgressionWebServiceFault;

    public ProgressTaskWithTimeEntryResponse progressTaskWithTimeEntry(
        ProgressTaskWithTimeEntryRequest progressTaskWithTimeEntryRequest
    ) throws ProgressionWebServiceFault;

    public ProgressTaskToLogicIdResponse progressTaskToLogicId(
        ProgressTaskToLogicIdRequest progressTaskToLogicIdRequest
    ) throws ProgressionWebServiceFault;

    /**
     * Like every operation here it declares only ProgressionWebServiceFault, so an implementation
     * can throw no other checked exception.
     */
    public DispatchTasksResponse dispatchTasks(
        DispatchTasksRequest dispatchTasksRequest
    ) throws ProgressionWebServiceFault;
}
