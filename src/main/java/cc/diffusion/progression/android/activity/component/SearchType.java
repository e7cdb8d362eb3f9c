/*
 * Lists three kinds of search: text, location and mine.
 */
package cc.diffusion.progression.android.activity.component;

public enum SearchType {
    TEXT, LOCATION, MINE;
}
