/*
 * The four create, read, update and delete operations, as enum constants.
 */
package cc.diffusion.progression.ws.mobile.auth;

public enum CRUDPermission {
    
    create, read, update, delete;
    
}
