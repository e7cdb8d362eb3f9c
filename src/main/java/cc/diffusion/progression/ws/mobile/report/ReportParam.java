package cc.diffusion.progression.ws.mobile.report;

import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.PropertyOptionsList;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;

public class ReportParam extends Record
{
  private static final long serialVersionUID = -7351297108224637050L;

  /**
   * Summary: Label of the parameter shown to the user.
   * 
   * Type: String
   * Min: 0
   * Max: 1
   * Required: false
   * Default: nil
   */
  protected String              label;

  /**
   * Summary: Name under which the value is sent to the report.
   * 
   * Type: String
   * Min: 1
   * Max: 1
   * Required: true
   * Default: nil
   */
  protected String              name;

  /**
   * Summary: Widget used to fill the parameter (options, date, datetime, entity, compactEntityPicker, boolean, ...).
   * 
   * Type: String
   * Min: 0
   * Max: 1
   * Required: false
   * Default: nil
   */
  protected String              widget;

  /**
   * Summary: Entity searched by the entity widgets.
   * 
   * Type: String
   * Min: 0
   * Max: 1
   * Required: false
   * Default: nil
   */
  protected String              entityName;

  /**
   * Summary: A value must be given for the parameter.
   * 
   * Type: boolean
   * Min: 0
   * Max: 1
   * Required: false
   * Default: false
   */
  protected boolean             mandatory;

  /**
   * Summary: Options offered by the options widget.
   * 
   * Type: ReportParamOption
   * Min: 0
   * Max: Unbounded
   * Required: false
   * Default: nil
   */
  protected ArrayOfRecord       options;

  /**
   * Summary: Options list offered by the options widget when there are no options.
   * 
   * Type: PropertyOptionsList
   * Min: 0
   * Max: 1
   * Required: false
   * Default: nil
   */
  protected PropertyOptionsList optionsList;

  public ReportParam()
  {
  }

  public ReportParam(String label, String name, String widget, String entityName, boolean mandatory)
  {
    this.label = label;
    this.name = name;
    this.widget = widget;
    this.entityName = entityName;
    this.mandatory = mandatory;
  }

  public String getLabel()
  {
    return label;
  }

  public void setLabel(String label)
  {
    this.label = label;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getWidget()
  {
    return widget;
  }

  public void setWidget(String widget)
  {
    this.widget = widget;
  }

  public String getEntityName()
  {
    return entityName;
  }

  public void setEntityName(String entityName)
  {
    this.entityName = entityName;
  }

  public boolean isMandatory()
  {
    return mandatory;
  }

  public void setMandatory(boolean mandatory)
  {
    this.mandatory = mandatory;
  }

  public ArrayOfRecord getOptions()
  {
    return options;
  }

  public void setOptions(ArrayOfRecord options)
  {
    this.options = options;
  }

  public PropertyOptionsList getOptionsList()
  {
    return optionsList;
  }

  public void setOptionsList(PropertyOptionsList optionsList)
  {
    this.optionsList = optionsList;
  }

  @Override
  public RecordType getRecordType()
  {
    return RecordType.REPORT_PARAM;
  }
}
