/*
 * The base of every record: it holds shared fields and defines identity, generic property reading
 * and a string form. Subclasses supply only getRecordType. Equality and hashing first use a
 * positive numeric id and then fall back to the uid string, so a record keeps its identity before
 * and after it receives an id. Property reads go through a few fixed names and then through bean
 * reflection.
 */
package cc.diffusion.progression.ws.mobile.base;

import cc.diffusion.progression.android.utils.PropertyValueReadable;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;

import javadz.beanutils.PropertyUtils;

import org.apache.commons.validator.GenericValidator;

public abstract class Record implements Serializable, PropertyValueReadable {

	private static final long serialVersionUID = 9090239743016661534L;
	
	/**
	 * Metadata entries, kept apart from the ordinary properties list.
	 */
	protected ArrayOfProperty metas;

	protected ArrayOfProperty properties;
    
	protected ArrayOfRecordRef tags;
    
	protected ArrayOfRecordRef comments;
    
	protected Long id;
    
	protected String uid;

	protected Date removed;
    
	protected Date created;
    
	protected RecordRef creatorRef;

	protected Date updated;
    
	protected String externalId;

	public ArrayOfProperty getMetas() {
		return this.metas;
	}

	public void setMetas(ArrayOfProperty value) {
		this.metas = value;
	}

	public ArrayOfProperty getProperties() {
		return this.properties;
	}

	public void setProperties(ArrayOfProperty value) {
		this.properties = value;
	}

	public ArrayOfRecordRef getTags() {
		return this.tags;
	}

	public void setTags(ArrayOfRecordRef value) {
		this.tags = value;
	}

	public ArrayOfRecordRef getComments() {
		return this.comments;
	}

	public void setComments(ArrayOfRecordRef comments) {
		this.comments = comments;
	}

	public Long getId() {
		return this.id;
	}

	public void setId(Long value) {
		this.id = value;
	}

	public String getUID() {
		return this.uid;
	}

	public void setUID(String value) {
		this.uid = value;
	}

	public Date getRemoved() {
		return this.removed;
	}

	public void setRemoved(Date value) {
		this.removed = value;
	}

	public Date getCreated() {
		return this.created;
	}

	public void setCreated(Date value) {
		this.created = value;
	}

	public RecordRef getCreatorRef() {
		return this.creatorRef;
	}

	public void setCreatorRef(RecordRef value) {
		this.creatorRef = value;
	}

	public Date getUpdated() {
		return this.updated;
	}

	public void setUpdated(Date value) {
		this.updated = value;
	}

	public String getExternalId() {
		return this.externalId;
	}

	public void setExternalId(String value) {
		this.externalId = value;
	}

	/**
	 * Each subclass returns its own constant, and getPropertyValue exposes it under "recordType".
	 */
	public abstract RecordType getRecordType();

	/**
	 * The names id, uid, metas and properties match in any case and are answered directly. Any
	 * other name goes to PropertyUtils, which looks up a bean getter of that name on the concrete
	 * subclass.
	 */
	@Override
	public Object getPropertyValue(String name) {
		if (name.equalsIgnoreCase("id"))
			return getId();
		if (name.equalsIgnoreCase("uid"))
			return getUID();
		if (name.equalsIgnoreCase("metas"))
			return getMetas();
		if (name.equalsIgnoreCase("properties"))
			return getProperties();
		// Unlike the names above, this check is case-sensitive, so "RecordType" is handed to
		// PropertyUtils instead.
		if (name.equals("recordType"))
			return getRecordType();

		// All three reflection failures are rethrown as the same unchecked exception, naming the
		// path that failed.
		try {
			return PropertyUtils.getProperty(this, name);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("Invalid property path: " + name);
		} catch (InvocationTargetException e) {
			throw new RuntimeException("Invalid property path: " + name);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException("Invalid property path: " + name);
		}
	}

	/**
	 * Any two Record subclasses can be compared, because the class itself is not checked.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Record))
			return false;
		else {

			Record otherRecord = (Record) o;
			// A positive id decides the result alone, and the uid is ignored. Ids 5 and 5 are
			// equal even when their uids differ, and an id of 0 or less falls through to the uid
			// check.
			if (this.getId() != null && this.getId() > 0) {
				if (otherRecord.getId() == null)
					return false;
				return (otherRecord.getId().longValue() == this.getId().longValue());
			}

			// Two records without a positive id on this side are equal only if both uids are
			// non-null and equal.
			if (this.getUID() != null) {
				if (otherRecord.getUID() == null)
					return false;
				if (otherRecord.getUID().equals(this.getUID()))
					return true;
			}
			// When neither a positive id nor a uid is present, only the identity check at the top
			// can make two records equal.
			return false;
		}
	}

	/**
	 * Follows the same order as equals, using the positive id, then the uid, then identity, so
	 * records that are equal hash alike.
	 */
	@Override
	public int hashCode() {
		if (this.getId() != null && this.getId() > 0)
			return this.getId().hashCode();
		if (this.getUID() != null)
			return this.getUID().hashCode();
		return super.hashCode();
	}

	/**
	 * Appends only non-null fields, after the simple class name. A Contact whose only set field is
	 * id 5 prints as "{type = Contact , id=5}".
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("{type = ");
		builder.append(this.getClass().getSimpleName());
		builder.append(" ");
		if (this.comments != null) {
			builder.append("comments=");
			builder.append(this.comments);
		}
		if (this.metas != null) {
			builder.append(", metas=");
			builder.append(this.metas);
		}
		if (this.properties != null) {
			builder.append(", props=");
			builder.append(this.properties);
		}
		if (this.tags != null) {
			builder.append(", tags=");
			builder.append(this.tags);
		}
		if (this.id != null) {
			builder.append(", id=");
			builder.append(this.id);
		}
		// GenericValidator.isBlankOrNull leaves out a uid that is null or contains only
		// whitespace.
		if (!GenericValidator.isBlankOrNull(this.uid)) {
			builder.append(", uid='");
			builder.append(this.uid);
		}
		if (this.removed != null) {
			builder.append(", removed=");
			builder.append(this.removed);
		}
		if (this.created != null) {
			builder.append(", created=");
			builder.append(this.created);
		}
		if (this.updated != null) {
			builder.append(", updated=");
			builder.append(this.updated);
		}
		if (this.creatorRef != null) {
			builder.append(", creatorRef=");
			builder.append(this.creatorRef);
		}
		if (this.externalId != null) {
			builder.append(", externalId=");
			builder.append(this.externalId);
		}

		builder.append('}');
		return builder.toString();
	}

}
