package cc.diffusion.progression.ws.mobile.report;

import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;

public class ReportParamOption extends Record
{
  private static final long serialVersionUID = 2094716395508130842L;

  /**
   * Summary: Label of the option.
   * 
   * Type: String
   * Min: 0
   * Max: 1
   * Required: false
   * Default: nil
   */
  protected String label;

  /**
   * Summary: Value sent to the report when the option is chosen.
   * 
   * Type: String
   * Min: 0
   * Max: 1
   * Required: false
   * Default: nil
   */
  protected String value;

  public ReportParamOption()
  {
  }

  public ReportParamOption(String label, String value)
  {
    this.label = label;
    this.value = value;
  }

  public String getLabel()
  {
    return label;
  }

  public void setLabel(String label)
  {
    this.label = label;
  }

  public String getValue()
  {
    return value;
  }

  public void setValue(String value)
  {
    this.value = value;
  }

  /**
   * The text the options list shows, which is also what is sent to the report.
   */
  @Override
  public String toString()
  {
    return value == null ? "" : value;
  }

  @Override
  public RecordType getRecordType()
  {
    return RecordType.REPORT_PARAM_OPTION;
  }
}
