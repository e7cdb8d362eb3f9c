/*
 * Subclasses the AndroidX FileProvider unchanged, giving the app its own provider class.
 */
package cc.diffusion.progression.android;

import androidx.core.content.FileProvider;

public class ProgressionFileProvider extends FileProvider {
}
