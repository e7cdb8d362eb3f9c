package cc.diffusion.progression.ws.mobile.resource;

import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.TypedRecord;

public class Resource extends TypedRecord
{

  /**
   * Summary: Resource attachments related to this resource.
   * 
   * Type: ResourceAttachment
   * Min: 0
   * Max: Unbounded
   * Required: false
   * Default: nil
   */
  protected ArrayOfRecordRef attachmentRefs;

  /**
   * Summary: If the resource depends on the currently logged client and not
   *          to a specific node.
   * 
   * Type: Client
   * Min: 0
   * Max: 1
   * Required: false
   * Default: nil
   */
  protected RecordRef        clientRef;
  
  /**
   * Summary: A human resource with the same properties than this resource.
   * 
   * Type: HumanResource
   * Min: 0
   * Max: 1
   * Required: false
   * Default: nil
   */
  protected RecordRef        humanResourceRef;

  /**
   * Summary: Label that must be shown to the user.
   * 
   * Type: String
   * Min: 0
   * Max: 1
   * Required: false
   * Default: nil
   */
  protected String           label;

  /**
   * Summary: If the resource depends on the current manager node and not
   *          on a specific node.
   * 
   * Type: Node
   * Min: 0
   * Max: 1
   * Required: false
   * Default: nil
   */
  protected RecordRef        nodeRef;

  public RecordRef getClientRef()
  {
    return clientRef;
  }

  public void setClientRef(RecordRef clientRef)
  {
    this.clientRef = clientRef;
  }

  public RecordRef getNodeRef()
  {
    return nodeRef;
  }

  public void setNodeRef(RecordRef nodeRef)
  {
    this.nodeRef = nodeRef;
  }

  public String getLabel()
  {
    return label;
  }

  public void setLabel(String label)
  {
    this.label = label;
  }

  public RecordRef getHumanResourceRef()
  {
    return humanResourceRef;
  }

  public void setHumanResourceRef(RecordRef humanResourceRef)
  {
    this.humanResourceRef = humanResourceRef;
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

  @Override
  public RecordType getRecordType()
  {
    return RecordType.RESOURCE;
  }

  public ArrayOfRecordRef getAttachmentRefs()
  {
    return attachmentRefs;
  }

  public void setAttachmentRefs(ArrayOfRecordRef attachmentRefs)
  {
    this.attachmentRefs = attachmentRefs;
  }
}
