/*
 * A comment record typed as COMMENT that carries the comment text, the author both as a plain
 * string and as a record reference, and a reference to the record the comment belongs to.
 */
package cc.diffusion.progression.ws.mobile.base;

public class Comment extends Record {

    private static final long serialVersionUID = 974306618236879690L;
    
    protected String user;
    protected RecordRef userRef;
    protected String comment;
    /**
     * Points back to the record this comment is attached to, separate from the author reference
     * held in userRef.
     */
    protected RecordRef parentRecordRef;

    public String getUser() {
        return user;
    }

    public void setUser(String value) {
        this.user = value;
    }

    public RecordRef getUserRef() {
        return userRef;
    }

    public void setUserRef(RecordRef userRef) {
        this.userRef = userRef;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String value) {
        this.comment = value;
    }

    public RecordRef getParentRecordRef() {
        return parentRecordRef;
    }

    public void setParentRecordRef(RecordRef parentRecordRef) {
        this.parentRecordRef = parentRecordRef;
    }

	@Override
	public RecordType getRecordType() {
		return RecordType.COMMENT;
	}

}
