package cc.diffusion.progression.android.utils;

public interface LineProcessor {
    /**
     * Process a specific line.
     *
     * @param line The current line.
     * @return The processed line.
     */
    public String processLine(String line);
}
