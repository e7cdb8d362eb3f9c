/*
 * An abstract Record for a file: a display name, file name, content type, a size and the raw
 * bytes. Size is stored separately from data, and nothing here keeps the two in agreement.
 */
package cc.diffusion.progression.ws.mobile.base;

public abstract class Attachment extends Record {

    protected String name;

    protected String filename;

    protected String contentType;

    protected long size;

    protected byte[] data;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String value) {
        this.filename = value;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String value) {
        this.contentType = value;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long value) {
        this.size = value;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Stores the array reference as given, and getData returns that same array, so changes to it
     * show through both.
     */
    public void setData(byte[] value) {
        this.data = value;
    }

}
