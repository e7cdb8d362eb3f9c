/*
 * A page window of offset and count, turned into an SQLite LIMIT/OFFSET clause by toSQLString.
 */
package cc.diffusion.progression.ws.mobile.message;

import java.io.Serializable;

public class SearchLimit implements Serializable {

    private static final long serialVersionUID = -1327410846572908843L;

    protected int offset;

    protected int count;

    public SearchLimit() {
    }

    public SearchLimit(final int offset, final int count) {
        this.offset = offset;
        this.count = count;
    }

    public int getOffset() {
        return this.offset;
    }

    public void setOffset(final int value) {
        this.offset = value;
    }

    public int getCount() {
        return this.count;
    }

    public void setCount(final int value) {
        this.count = value;
    }

    /**
     * The SQLite clause for this page, to put after ORDER BY.
     */
    public String toSQLString() {
        // The clause begins with a space so it can be appended directly. Example: offset 40, count
        // 20 gives " LIMIT 20 OFFSET 40". The default constructor gives LIMIT 0, which returns no
        // rows, and SQLite treats a negative LIMIT as no limit.
        return " LIMIT " + this.count + " OFFSET " + this.offset;
    }

    @Override
    public String toString() {
        return "SearchLimit{" + "offset=" + offset + ", count=" + count + '}';
    }
}
