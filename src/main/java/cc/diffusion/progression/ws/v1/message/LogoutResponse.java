/*
 * Has no fields, so an instance carries no data beyond its type.
 */
package cc.diffusion.progression.ws.v1.message;

public class LogoutResponse {

}
