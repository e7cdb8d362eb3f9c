package cc.diffusion.progression.android.activity.component;

/***
 * Used to choose how properties are being displayed inside a group in the VIEW mode
 */
public enum PropertiesOrderDisplay {
    VERTICAL, HORIZONTAL
}
