package cc.diffusion.progression.ws.mobile.report;

import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.Visibility;

public class Report extends Record
{
  /**
   * Summary: Report parameters that must be filled out by the user
   * 
   * Type: ReportParam
   * Min: 0
   * Max: Unbounded
   * Required: false
   * Default: nil
   */
  protected ArrayOfRecord params;
  
  /**
   * Summary: Label for the report to be shown to the user.
   * 
   * Type: String
   * Min: 0
   * Max: 1
   * Required: false
   * Default: nil
   */
  protected String        label;

  /**
   * Summary: Name used to generate directly the report code.
   * 
   * Type: String
   * Min: 0
   * Max: 1
   * Required: false
   * Default: nil
   */
  protected String        name;

  /**
   * Summary: Visibility on the web application.
   * 
   * Type: Visibility
   * Min: 0
   * Max: 1
   * Required: false
   * Default: nil
   */
  protected Visibility    webVisibility;
  
  /**
   * Summary: Visibility on the B2B application.
   * 
   * Type: Visibility
   * Min: 0
   * Max: 1
   * Required: false
   * Default: nil
   */
  protected Visibility    b2BVisibility;

  /**
   * Summary: Visibility on the mobile applications.
   * 
   * Type: Visibility
   * Min: 0
   * Max: 1
   * Required: false
   * Default: nil
   */
  protected Visibility    mobileVisibility;

  /**
   * Summary: Use the old report format to render it in the mobile applications.
   * 
   * Type: boolean
   * Min: 0
   * Max: 1
   * Required: false
   * Default: false
   */
  protected boolean    oldMobileFormat;
  
  public ArrayOfRecord getParams()
  {
    return params;
  }

  public void setParams(ArrayOfRecord params)
  {
    this.params = params;
  }

  public String getLabel()
  {
    return label;
  }

  public void setLabel(String value)
  {
    this.label = value;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public Visibility getWebVisibility()
  {
    return webVisibility;
  }

  public void setWebVisibility(Visibility webVisibility)
  {
    this.webVisibility = webVisibility;
  }
  
  public Visibility getB2BVisibility()
  {
    return b2BVisibility;
  }

  public void setB2BVisibility(Visibility b2BVisibility)
  {
    this.b2BVisibility = b2BVisibility;
  }

  public Visibility getVisibility()
  {
    return mobileVisibility;
  }
  
  public void setVisibility(Visibility mobileVisibility)
  {
    this.mobileVisibility = mobileVisibility;
  }
  
  public boolean isOldMobileFormat()
  {
    return oldMobileFormat;
  }

  public void setOldMobileFormat(boolean oldMobileFormat)
  {
    this.oldMobileFormat = oldMobileFormat;
  }

  @Override
  public String toString()
  {
    return this.label;
  }
  
  @Override
  public RecordType getRecordType()
  {
    return RecordType.REPORT;
  }
  
  
}
