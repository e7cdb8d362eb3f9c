/*
 * Declares no fields or methods; an instance carries only its type.
 */
package cc.diffusion.progression.ws.v1.message;

public class LogoutRequest {

}
