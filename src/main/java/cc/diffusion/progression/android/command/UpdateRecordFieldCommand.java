package cc.diffusion.progression.android.command;

import cc.diffusion.progression.ws.v1.base.RecordField;
import cc.diffusion.progression.ws.v1.base.RecordFieldType;
import cc.diffusion.progression.ws.v1.base.RecordRef;

import java.io.Serializable;
import java.util.Date;

import org.apache.log4j.Logger;

@Deprecated
public class UpdateRecordFieldCommand extends BaseCommand implements Serializable
{
	private static final long serialVersionUID = -6045275479171913837L;

	private static final Logger log = Logger.getLogger(UpdateRecordFieldCommand.class);

	/**
	 * Getter of the property <tt>recordRef</tt>
	 * @return Returns the recordRef.
	 *
	 */
	public RecordRef getRecordRef()
	{
		return recordRef;
	}

	/**
	 * Setter of the property <tt>recordRef</tt>
	 * @param recordRef  The recordRef to set.
	 *
	 */
	public void setRecordRef(RecordRef recordRef)
	{
		this.recordRef = recordRef;
	}

	private RecordRef recordRef;

	/**
	 * Getter of the property <tt>field</tt>
	 * @return Returns the field.
	 *
	 */
	public String getField()
	{
		return field;
	}

	/**
	 * Setter of the property <tt>field</tt>
	 * @param field  The field to set.
	 *
	 */
	public void setField(String field)
	{
		this.field = field;
	}

	private String field;

	/**
	 * Getter of the property <tt>isDate</tt>
	 * @return Returns the isDate.
	 *
	 */
	public boolean isDate()
	{
		return isDate;
	}

	/**
	 * Setter of the property <tt>isDate</tt>
	 * @param isDate  The isDate to set.
	 *
	 */
	public void setIsDate(boolean isDate)
	{
		this.isDate = isDate;
	}

	private boolean isDate;

	/**
	 * Getter of the property <tt>recordFieldType</tt>
	 * @return Returns the recordFieldType.
	 *
	 */
	public RecordFieldType getRecordFieldType()
	{
		return recordFieldType;
	}

	/**
	 * Setter of the property <tt>recordFieldType</tt>
	 * @param recordFieldType  The recordFieldType to set.
	 *
	 */
	public void setRecordFieldType(RecordFieldType recordFieldType)
	{
		this.recordFieldType = recordFieldType;
	}

	private RecordFieldType recordFieldType;

	/**
	 * Getter of the property <tt>value</tt>
	 * @return Returns the value.
	 *
	 */
	public Object getValue()
	{
		return value;
	}

	/**
	 * Setter of the property <tt>value</tt>
	 * @param value  The value to set.
	 *
	 */
	public void setValue(Object value)
	{
		this.value = value;
	}

	private Object value;

	public UpdateRecordFieldCommand(String field, RecordFieldType recordFieldType, RecordRef recordRef, Object value)
	{
		super();
		this.field = field;
		this.recordFieldType = recordFieldType;
		this.recordRef = recordRef;
		// Dates are kept as milliseconds
		if (value instanceof Date)
		{
			this.value = ((Date) value).getTime();
			isDate = true;
		} else
			this.value = value;
	}

	public UpdateRecordFieldCommand(RecordRef recordRef, RecordField recordField)
	{
		this(recordField.getName(), recordField.getType(), recordRef, recordField.getValue());
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("UpdateRecordFieldCommand{");
		sb.append(", recordRef=");
		sb.append(recordRef);

		sb.append(", recordFieldType=");
		sb.append(recordFieldType);
		sb.append(", field=");
		sb.append(field);
		sb.append(", value=");
		sb.append(value);

		sb.append("}");
		return sb.toString();
	}
}
