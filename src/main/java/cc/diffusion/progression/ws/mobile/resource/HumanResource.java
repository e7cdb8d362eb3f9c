package cc.diffusion.progression.ws.mobile.resource;

import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;

public class HumanResource extends Resource
{

  /**
   * Summary: Disponibility of the human resource for each day of the week and
   *          the time of the day.
   * 
   * Type: HumanResourceDisponibility
   * Min: 0
   * Max: 1
   * Required: false
   * Default: nil
   */
  private RecordRef        disponibilityRef;

  /**
   * Summary: References between a human resources and all related resources.
   * 
   * Type: HumanResourceResource
   * Min: 0
   * Max: Unbounded
   * Required: false
   * Default: nil
   */
  private ArrayOfRecordRef resourcesRef;

  /**
   * Summary: The last signature made by the human resource.
   * 
   * Type: HumanResourceSignature
   * Min: 0
   * Max: 1
   * Required: false
   * Default: nil
   */
  private RecordRef        signatureRef;

  @Override
  public RecordType getRecordType()
  {
    return RecordType.HUMAN_RESOURCE;
  }
  
  /**
   * Returns the value of the given property name, falling back to the parent
   * record for unknown names.
   */
  @Override
  public Object getPropertyValue(String propertyName)
  {
    if ("label".equalsIgnoreCase(propertyName))
    {
      return label;
    }
    if ("typeRef".equalsIgnoreCase(propertyName))
    {
      return typeRef;
    }
    return super.getPropertyValue(propertyName);
  }

  public RecordRef getDisponibilityRef()
  {
    return disponibilityRef;
  }

  public void setDisponibilityRef(RecordRef disponibilityRef)
  {
    this.disponibilityRef = disponibilityRef;
  }

  public ArrayOfRecordRef getResourcesRef()
  {
    return resourcesRef;
  }

  public void setResourcesRef(ArrayOfRecordRef resourcesRef)
  {
    this.resourcesRef = resourcesRef;
  }

  public RecordRef getSignatureRef()
  {
    return signatureRef;
  }

  public void setSignatureRef(RecordRef signatureRef)
  {
    this.signatureRef = signatureRef;
  }
}
