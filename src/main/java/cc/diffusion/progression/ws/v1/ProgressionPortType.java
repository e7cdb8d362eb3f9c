/*
 * Declares the v1 web service contract as one method per operation, each taking a single request
 * payload from the message package and returning its own response type. Every operation declares
 * the checked ProgressionWebServiceFault, so callers must catch or rethrow it, and getFaultInfo on
 * that exception carries the message-level fault object when one was supplied. The interface fixes
 * only the types exchanged; it imposes no order in which operations are called.
 */
package cc.diffusion.progression.ws.v1;

public interface ProgressionPortType {

	public cc.diffusion.progression.ws.v1.message.AcknowledgeTasksResponse acknowledgeTasks(cc.diffusion.progression.ws.v1.message.AcknowledgeTasksRequest payload) throws ProgressionWebServiceFault;

	public cc.diffusion.progression.ws.v1.message.CreateRecordResponse createRecord(cc.diffusion.progression.ws.v1.message.CreateRecordRequest payload) throws ProgressionWebServiceFault;

	public cc.diffusion.progression.ws.v1.message.CreateTaskResponse createTask(cc.diffusion.progression.ws.v1.message.CreateTaskRequest payload) throws ProgressionWebServiceFault;

	public cc.diffusion.progression.ws.v1.message.DeleteRecordResponse deleteRecord(cc.diffusion.progression.ws.v1.message.DeleteRecordRequest payload) throws ProgressionWebServiceFault;

	public cc.diffusion.progression.ws.v1.message.DispatchTasksResponse dispatchTasks(cc.diffusion.progression.ws.v1.message.DispatchTasksRequest payload) throws ProgressionWebServiceFault;

	public cc.diffusion.progression.ws.v1.message.EchoResponse echo(cc.diffusion.progression.ws.v1.message.EchoRequest payload) throws ProgressionWebServiceFault;

	public cc.diffusion.progression.ws.v1.message.GetFilesDataResponse getFilesData(cc.diffusion.progression.ws.v1.message.GetFilesDataRequest payload) throws ProgressionWebServiceFault;

	public cc.diffusion.progression.ws.v1.message.GetMyProfileResponse getMyProfile(cc.diffusion.progression.ws.v1.message.GetMyProfileRequest payload) throws ProgressionWebServiceFault;

	/**
	 * Takes GetMyTasksRequest rather than a request type of its own, so one payload can be passed
	 * either here or to getMyTasks; the two calls differ only in returning GetMyTaskRefsResponse
	 * versus GetMyTasksResponse.
	 */
	public cc.diffusion.progression.ws.v1.message.GetMyTaskRefsResponse getMyTaskRefs(cc.diffusion.progression.ws.v1.message.GetMyTasksRequest payload) throws ProgressionWebServiceFault;

	public cc.diffusion.progression.ws.v1.message.GetMyTasksResponse getMyTasks(cc.diffusion.progression.ws.v1.message.GetMyTasksRequest payload) throws ProgressionWebServiceFault;

	public cc.diffusion.progression.ws.v1.message.GetRecordResponse getRecord(cc.diffusion.progression.ws.v1.message.GetRecordRequest payload) throws ProgressionWebServiceFault;

	public cc.diffusion.progression.ws.v1.message.GetRecordsResponse getRecords(cc.diffusion.progression.ws.v1.message.GetRecordsRequest payload) throws ProgressionWebServiceFault;

	/**
	 * login and logout take separate request types, and nothing in this interface ties a logout to
	 * a prior login.
	 */
	public cc.diffusion.progression.ws.v1.message.LoginResponse login(cc.diffusion.progression.ws.v1.message.LoginRequest payload) throws ProgressionWebServiceFault;

	public cc.diffusion.progression.ws.v1.message.LogoutResponse logout(cc.diffusion.progression.ws.v1.message.LogoutRequest payload) throws ProgressionWebServiceFault;

	public cc.diffusion.progression.ws.v1.message.ProgressTaskResponse progressTask(cc.diffusion.progression.ws.v1.message.ProgressTaskRequest payload) throws ProgressionWebServiceFault;

	/**
	 * Has its own request and response classes, distinct from progressTask, so a payload built for
	 * one cannot be passed to the other.
	 */
	public cc.diffusion.progression.ws.v1.message.ProgressTaskToLogicIdResponse progressTaskToLogicId(cc.diffusion.progression.ws.v1.message.ProgressTaskToLogicIdRequest payload) throws ProgressionWebServiceFault;

	/**
	 * Shares SearchRecordsRequest with searchRecords; the same search payload can feed both, with
	 * this call returning SearchRecordRefsResponse and the other SearchRecordsResponse.
	 */
	public cc.diffusion.progression.ws.v1.message.SearchRecordRefsResponse searchRecordRefs(cc.diffusion.progression.ws.v1.message.SearchRecordsRequest payload) throws ProgressionWebServiceFault;

	public cc.diffusion.progression.ws.v1.message.SearchRecordsResponse searchRecords(cc.diffusion.progression.ws.v1.message.SearchRecordsRequest payload) throws ProgressionWebServiceFault;

	public cc.diffusion.progression.ws.v1.message.UpdateMyDisponibilityResponse updateMyDisponibility(cc.diffusion.progression.ws.v1.message.UpdateMyDisponibilityRequest payload) throws ProgressionWebServiceFault;

	public cc.diffusion.progression.ws.v1.message.UpdateMyLocationResponse updateMyLocation(cc.diffusion.progression.ws.v1.message.UpdateMyLocationRequest payload) throws ProgressionWebServiceFault;

	public cc.diffusion.progression.ws.v1.message.UpdateRecordResponse updateRecord(cc.diffusion.progression.ws.v1.message.UpdateRecordRequest payload) throws ProgressionWebServiceFault;

	/**
	 * updateRecordField, updateRecordFields and updateRecordsFields each declare distinct request
	 * and response classes, so callers must build the payload type that matches the method they
	 * invoke.
	 */
	public cc.diffusion.progression.ws.v1.message.UpdateRecordFieldResponse updateRecordField(cc.diffusion.progression.ws.v1.message.UpdateRecordFieldRequest payload) throws ProgressionWebServiceFault;

	public cc.diffusion.progression.ws.v1.message.UpdateRecordFieldsResponse updateRecordFields(cc.diffusion.progression.ws.v1.message.UpdateRecordFieldsRequest payload) throws ProgressionWebServiceFault;

	public cc.diffusion.progression.ws.v1.message.UpdateRecordsFieldsResponse updateRecordsFields(cc.diffusion.progression.ws.v1.message.UpdateRecordsFieldsRequest payload) throws ProgressionWebServiceFault;

}
