/*
 * A response body that declares no fields, so the reply carries no data.
 */
package cc.diffusion.progression.ws.mobile.message;

public class ChangePasswordResponse {
}
