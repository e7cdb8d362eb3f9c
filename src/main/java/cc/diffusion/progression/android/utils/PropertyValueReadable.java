package cc.diffusion.progression.android.utils;

public interface PropertyValueReadable<T> {
    /**
     * Return the value of a property.
     *
     * @param propName The property name.
     * @return The property value.
     */
    public Object getPropertyValue(String propName);
}
