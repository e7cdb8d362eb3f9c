/*
 * Three rounding modes: default, rounding up and rounding down.
 */
package cc.diffusion.progression.android.utils;

public enum RoundType {
	DEFAULT,
	UP,
	DOWN
}
