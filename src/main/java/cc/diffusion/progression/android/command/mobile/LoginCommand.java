/*
 * Unchangeable holder of a server, a user name and a password, built only through create and read
 * back through getters with no setters; nothing is checked, so null or empty values pass through
 * exactly as given.
 */
package cc.diffusion.progression.android.command.mobile;

/**
 * What the login screen hands to ProgressionService.login: the server and the user's credentials.
 */
public class LoginCommand {

    private String server;
    private String username;
    private String password;

    private LoginCommand(String server, String username, String password) {
        this.server = server;
        this.username = username;
        this.password = password;
    }

    /**
     * The constructor is private, so this factory is the only way to build an instance.
     */
    public static LoginCommand create(String server, String username, String password) {
        return new LoginCommand(server, username, password);
    }

    public String getServer() {
        return server;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
