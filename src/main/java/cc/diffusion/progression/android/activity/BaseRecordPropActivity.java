/*
 * Builds the editable property section of a record screen from a type's property groups, and wires
 * each group's buttons to search, create, update or clear a linked entity.
 * displayEditDynamicProperties turns every group and property definition into a labelled row and
 * registers each input in the caller's dynamicFields map, keyed by property name. The button
 * callbacks close over that map and the record, so clearing a group later writes blanks through
 * the same field objects. The search, create and update actions start other activities for a
 * result (request codes SEARCH and 2), which leaves handling the returned data to the subclass.
 */
package cc.diffusion.progression.android.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.component.ButtonAction;
import cc.diffusion.progression.android.activity.component.EditMode;
import cc.diffusion.progression.android.activity.component.FieldFactory;
import cc.diffusion.progression.android.activity.component.ProgressionField;
import cc.diffusion.progression.android.activity.component.PropertiesOrderDisplay;
import cc.diffusion.progression.android.activity.component.PropertyGroupEdit;
import cc.diffusion.progression.android.activity.task.BaseTaskActivity;
import cc.diffusion.progression.android.activity.task.TaskEditActivity;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.PropertyConfiguration;
import cc.diffusion.progression.ws.mobile.base.PropertyConfigurations;
import cc.diffusion.progression.ws.mobile.base.PropertyDefinition;
import cc.diffusion.progression.ws.mobile.base.PropertyGroup;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.Type;
import cc.diffusion.progression.ws.mobile.base.Visibility;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

public abstract class BaseRecordPropActivity extends BaseTaskActivity {

	/**
	 * Shared logger for this class hierarchy.
	 */
	private static final Logger LOG = Logger.getLogger(BaseRecordPropActivity.class);

	/**
	 * Record whose screen is being built; it is handed to FieldFactory for every field and read by
	 * getTitleString.
	 */
	protected abstract Record getRecord();

	/**
	 * The map is cleared and refilled on each call, so callers can rerun this to rebuild the
	 * section; focus names the property whose field should take focus, compared without regard to
	 * case.
	 */
	protected void displayEditDynamicProperties(final String entityName, final DirtyAware activity, final Task task,
			final Record record, final Type type, final Map<String, ProgressionField> dynamicFields,
			final String focus, final EditMode editMode, final boolean disabled) {
		dynamicFields.clear();
		ViewGroup propGroupView = (ViewGroup) findViewById(R.id.propGroupView);

		// With no type there is nothing to render, so the whole section is hidden and
		// dynamicFields stays empty.
		if (type == null) {
			propGroupView.setVisibility(View.GONE);
			return;
		}

		propGroupView.setVisibility(View.VISIBLE);

		// Null configurations mean hidden groups and properties are not built even in CREATE mode,
		// because the checks below require a non-null value.
		PropertyConfigurations propertyConfigurations = RecordsUtils.getPropertyConfigurations(type);

		// Views from an earlier call are dropped so rows are not duplicated.
		propGroupView.removeAllViews();

		if (type.getPropertyGroups() == null) {
			return;
		}

		// Local copy so the focus request is used up by the first matching field only.
		String lastFocus = focus;

		for (Record rec : type.getPropertyGroups().getRecord()) {
			// Count of visible rows in this group; it drives ruler placement and the two-column
			// split.
			int row1 = 0;
			// Collects rows only in large layout, where they are spread over columns after all
			// rows exist; it stays null otherwise and is only touched under isLargeLayout.
			ArrayList<ViewGroup> listRowEntity = null;

			final PropertyGroup propertyGroup = (PropertyGroup) rec;

			// A group is skipped unless it links to an entity or has at least one property
			// definition.
			if (!GenericValidator.isBlankOrNull(propertyGroup.getEntityName())
					|| ((propertyGroup.getPropertyDefinitions() != null) && !propertyGroup.getPropertyDefinitions()
							.getRecord().isEmpty())) {

				// Non-READ_WRITE groups are still built in CREATE mode with configurations, so
				// their fields exist in dynamicFields even though the group is hidden.
				if (propertyGroup.getVisibility().equals(Visibility.READ_WRITE)
						|| (editMode == EditMode.CREATE && (propertyConfigurations != null))) {

					ViewGroup vg = (ViewGroup) getLayoutInflater().inflate(R.layout.prop_group_edit, null);

					if (!propertyGroup.getVisibility().equals(Visibility.READ_WRITE)) {
						vg.setVisibility(View.GONE);
					}
					// The group name is used as the view tag so the group view can be found by
					// name.
					vg.setTag(propertyGroup.getName());

					if (isLargeLayout()) {
						listRowEntity = new ArrayList<ViewGroup>();
					}

					TextView txtPropGroupLabel = (TextView) vg.findViewById(R.id.txtPropGroupLabel);
					txtPropGroupLabel.setText(propertyGroup.getLabel());

					ViewGroup properties = (ViewGroup) vg.findViewById(R.id.properties);

					// Only entity-linked groups get a name row and the two action buttons.
					if (!GenericValidator.isBlankOrNull(propertyGroup.getEntityName())) {
						((PropertyGroupEdit) vg).setButtonSetuper(new PropertyGroupEdit.ButtonSetuper() {
							@Override
							public void setupButton(PropertyGroupEdit propGroup) {

								// On the task edit screen, node and client groups can also be
								// created or updated in place; every other linked group offers
								// search and delete only.
								if ((activity instanceof TaskEditActivity)
										&& ("node".equalsIgnoreCase(propertyGroup.getEntityName()) || "client"
												.equalsIgnoreCase(propertyGroup.getEntityName()))) {

									// A missing id gives String.valueOf a non-numeric string, so
									// no linked entity means search plus create, the latter
									// enabled only with create permission; a numeric id such as
									// "42" switches to update plus delete.
									if (!GenericValidator.isLong(String.valueOf(RecordsUtils.getPropertyValue(
											task.getProperties(), propertyGroup.getName() + ".id")))) {
										propGroup.getLeftButton().setImageDrawable(
												propGroup.getIcon(ButtonAction.search));
										propGroup.getLeftButton().setTag(ButtonAction.search);
										propGroup.getLeftButton().setEnabled(true);

										propGroup.getRightButton().setImageDrawable(
												propGroup.getIcon(ButtonAction.create));
										propGroup.getRightButton().setTag(ButtonAction.create);
										propGroup.getRightButton().setEnabled(
												dao.hasEntityPermission(propertyGroup.getEntityName(),
														CRUDPermission.create));

									} else {
										propGroup.getLeftButton().setImageDrawable(
												propGroup.getIcon(ButtonAction.update));
										propGroup.getLeftButton().setTag(ButtonAction.update);
										propGroup.getLeftButton().setEnabled(
												dao.hasEntityPermission(propertyGroup.getEntityName(),
														CRUDPermission.update));

										propGroup.getRightButton().setImageDrawable(
												propGroup.getIcon(ButtonAction.delete));
										propGroup.getRightButton().setTag(ButtonAction.delete);
										propGroup.getRightButton().setEnabled(true);
									}
								} else {
									propGroup.getLeftButton().setImageDrawable(propGroup.getIcon(ButtonAction.search));
									propGroup.getLeftButton().setTag(ButtonAction.search);
									propGroup.getLeftButton().setEnabled(true);
									propGroup.getRightButton().setImageDrawable(
											propGroup.getIcon(ButtonAction.delete));
									propGroup.getRightButton().setTag(ButtonAction.delete);
									propGroup.getRightButton().setEnabled(true);
								}
							}
						});

						((PropertyGroupEdit) vg).setOnClickButton(new PropertyGroupEdit.OnClickButton() {
							@Override
							public void onClickButton(PropertyGroupEdit propGroup, ImageButton button) {
								// The button's tag was set by setupButton, so the action always
								// matches the icon shown.
								ButtonAction action = (ButtonAction) button.getTag();

								if ((activity instanceof TaskEditActivity)
										&& ("node".equalsIgnoreCase(propertyGroup.getEntityName()) || "client"
												.equalsIgnoreCase(propertyGroup.getEntityName()))) {

									switch (action) {
									// Create opens the record editor with no record, passing the
									// group's property names and the task so the result can be
									// mapped back; request code 2 marks it.
									case create: {
										Intent intent = new Intent(BaseRecordPropActivity.this,
												AddressedRecordEditActivity.class);
										if ("client".equalsIgnoreCase(propertyGroup.getEntityName())) {
											intent.putExtra("addressedRecord", (Serializable) null);
											intent.putExtra("recordType", RecordType.CLIENT);
										} else if ("node".equalsIgnoreCase(propertyGroup.getEntityName())) {
											intent.putExtra("addressedRecord", (Serializable) null);
											intent.putExtra("recordType", RecordType.NODE);
										}
										intent.putExtra("entityTypeId", propertyGroup.getEntityTypeId());
										intent.putExtra("propGroupName", propertyGroup.getName());

										intent.putExtra("props", getProps());
										intent.putExtra("entityPropGroupName", propertyGroup.getEntityPropGroupName());
										intent.putExtra("task", task);
										startActivityForResult(intent, 2);
									}
										break;
									// Update loads the currently linked record from the task's
									// "<group>.id" and "<group>.uid" values; it may be null when
									// no valid id is stored.
									case update: {
										Intent intent = new Intent(BaseRecordPropActivity.this,
												AddressedRecordEditActivity.class);
										Record rel = getRelatedRecord(task, propertyGroup.getName(),
												propertyGroup.getEntityName());
										intent.putExtra("addressedRecord", rel);
										if ("client".equalsIgnoreCase(propertyGroup.getEntityName())) {
											intent.putExtra("recordType", RecordType.CLIENT);
										} else if ("node".equalsIgnoreCase(propertyGroup.getEntityName())) {
											intent.putExtra("recordType", RecordType.NODE);
										}
										intent.putExtra("propGroupName", propertyGroup.getName());

										intent.putExtra("props", getProps());
										intent.putExtra("entityPropGroupName", propertyGroup.getEntityPropGroupName());
										intent.putExtra("task", task);
										startActivityForResult(intent, 2);
									}
										break;
									case search: {
										search();
									}
										break;
									case delete: {
										delete();
									}
										break;
									}

								} else {
									// Create and update tags are never set outside the node and
									// client case, so only search and delete need handling here.
									switch (action) {
									case search: {
										search();
									}
										break;
									case delete: {
										delete();
									}
										break;
									}
								}
							}

							// Unlinks the entity by blanking its id and uid, then blanks every
							// field in this group, including the name field keyed by the group
							// name itself.
							private void delete() {
								RecordsUtils.updatePropertyValue(record, propertyGroup.getName() + ".id", "");
								RecordsUtils.updatePropertyValue(record, propertyGroup.getName() + ".uid", "");

								for (Iterator<Map.Entry<String, ProgressionField>> it = dynamicFields.entrySet()
										.iterator(); it.hasNext();) {
									Map.Entry<String, ProgressionField> entry = it.next();
									String name = entry.getKey();
									// The group prefix is the text before the first dot; a key
									// such as "client.phone" maps to "client", while a key with no
									// dot, or one starting with a dot, is compared whole.
									int pos = name.indexOf('.');
									String categoryName = name;
									if (pos > 0) {
										categoryName = name.substring(0, name.indexOf('.'));
									}
									if (categoryName.equals(propertyGroup.getName())) {
										ProgressionField field = dynamicFields.get(name);
										if (field != null) {
											RecordsUtils.updatePropertyValue(record, name, "");
											FieldFactory.updateField(field.getComponent(), "");
										}
									}
								}
							}

							// The edited record is passed as the only search target, so the chosen
							// entity's values are applied to it.
							private void search() {
								ArrayList<String> props = getProps();
								ArrayList<Record> records = new ArrayList<Record>();
								records.add(record);

								showEntitySearchActivity(entityName, task, records, props, propertyGroup.getName(),
										propertyGroup.getEntityName(), propertyGroup.getEntityPropGroupName(),
										propertyGroup.getEntityTypeId());
							}

							// Names of the group's properties with visibility other than NONE, so
							// hidden-but-configured properties are carried too; an absent
							// definition list gives an empty list.
							private ArrayList<String> getProps() {
								ArrayList<String> props = new ArrayList<String>();

								for (Record recProp : propertyGroup.getPropertyDefinitions() == null ? new ArrayList<Record>()
										: propertyGroup.getPropertyDefinitions().getRecord()) {
									PropertyDefinition propertyDefinition = (PropertyDefinition) recProp;

									if (!propertyDefinition.getVisibility().equals(Visibility.NONE)) {
										props.add(propertyDefinition.getName());
									}
								}
								return props;
							}
						});

						// Synthetic name row: a text field named after the group holds the linked
						// entity's display name.
						ViewGroup nameRow = (ViewGroup) getLayoutInflater().inflate(R.layout.prop_edit, null);
						TextView txtPropLabel = (TextView) nameRow.findViewById(R.id.txtPropLabel);
						txtPropLabel.setText(getText(R.string.name) + ":");
						// Width 0 with weight .3 here and .7 on the field splits the table row
						// 30/70 by weight instead of by content width.
						TableRow.LayoutParams params = (TableRow.LayoutParams) txtPropLabel.getLayoutParams();
						params.width = 0;
						params.weight = (float) .3;
						txtPropLabel.setLayoutParams(params);

						final PropertyConfiguration propertyConfiguration = RecordsUtils.getPropertyConfiguration(
								propertyConfigurations, propertyGroup.getName());
						View field = null;

						final PropertyDefinition propDef = new PropertyDefinition();
						propDef.setName(propertyGroup.getName());
						propDef.setWidget("text");

						// The value is the record property whose name equals the group name, or
						// empty when the record, its properties or a match is missing.
						if (record != null) {
							String value = "";
							if (record.getProperties() != null) {
								for (Property prop : record.getProperties().getProperty()) {
									if (prop.getName().equals(propDef.getName())) {
										value = (String) prop.getValue();
										break;
									}
								}
							}

							field = FieldFactory.createField(BaseRecordPropActivity.this, getRecord(), propDef, value,
									txtPropLabel, propertyConfiguration, editMode);
						} else {
							field = FieldFactory.createField(BaseRecordPropActivity.this, getRecord(), propDef, "",
									txtPropLabel, propertyConfiguration, editMode);
						}
						// Fields are created even when disabled so values still appear and are
						// registered.
						field.setEnabled(!disabled);

						// The name field can take the requested focus when focus equals the group
						// name.
						if (!GenericValidator.isBlankOrNull(lastFocus) && lastFocus.equalsIgnoreCase(propDef.getName())) {
							field.requestFocus();
							lastFocus = null;
						}

						ProgressionField clientRecordField = new ProgressionField(activity, field);
						dynamicFields.put(propertyGroup.getName(), clientRecordField);

						nameRow.addView(field);

						// Small layouts add the row at once; large layouts defer it to the column
						// split below.
						if (!isLargeLayout()) {
							properties.addView(nameRow);
						} else {
							listRowEntity.add(nameRow);
						}

						params = (android.widget.TableRow.LayoutParams) field.getLayoutParams();
						params.weight = (float) .7;
						params.width = 0;
						field.setLayoutParams(params);
						row1++;
					}

					// A group without definitions yields an empty loop, leaving only the name row
					// if any.
					for (Record recProp : propertyGroup.getPropertyDefinitions() == null ? new ArrayList<Record>()
							: propertyGroup.getPropertyDefinitions().getRecord()) {

						final PropertyDefinition propDef = (PropertyDefinition) recProp;

						// Non-READ_WRITE properties are skipped except in CREATE mode with
						// configurations.
						if (!propDef.getVisibility().equals(Visibility.READ_WRITE)
								&& (editMode != EditMode.CREATE || (propertyConfigurations == null))) {
							continue;
						}

						ViewGroup vgg = (ViewGroup) getLayoutInflater().inflate(R.layout.prop_edit, null);
						TextView txtPropLabel = (TextView) vgg.findViewById(R.id.txtPropLabel);
						txtPropLabel.setText(propDef.getLabel() + ":");
						TableRow.LayoutParams params = (TableRow.LayoutParams) txtPropLabel.getLayoutParams();
						params.width = 0;
						params.weight = (float) .3;
						txtPropLabel.setLayoutParams(params);

						final PropertyConfiguration propertyConfiguration = RecordsUtils.getPropertyConfiguration(
								propertyConfigurations, propDef.getName());
						View field = null;

						// Same value lookup as the name row: first property with a matching name,
						// else empty.
						if ((record != null) && (record.getProperties() != null)) {
							String value = "";
							for (Property prop : record.getProperties().getProperty()) {
								if (prop.getName().equals(propDef.getName())) {
									value = (String) prop.getValue();
									break;
								}
							}

							field = FieldFactory.createField(BaseRecordPropActivity.this, getRecord(), propDef, value,
									txtPropLabel, propertyConfiguration, editMode);
						} else {
							field = FieldFactory.createField(BaseRecordPropActivity.this, getRecord(), propDef, "",
									txtPropLabel, propertyConfiguration, editMode);
						}
						field.setEnabled(!disabled);

						if (!GenericValidator.isBlankOrNull(lastFocus) && lastFocus.equalsIgnoreCase(propDef.getName())) {
							field.requestFocus();
							lastFocus = null;
						}

						// Registered before the visibility check, so hidden CREATE-mode properties
						// keep a field in dynamicFields without being shown.
						ProgressionField clientRecordField = new ProgressionField(activity, field);
						dynamicFields.put(propDef.getName(), clientRecordField);

						if (propDef.getVisibility().equals(Visibility.READ_WRITE)) {
							row1++;
							vgg.addView(field);

							if (!isLargeLayout()) {
								// Rulers go between rows only; with a name row present, the first
								// property already gets one because row1 is then 2.
								if (row1 > 1) {
									addRuler(properties, false);
								}
								properties.addView(vgg);
							} else {
								listRowEntity.add(vgg);
							}

							params = (android.widget.TableRow.LayoutParams) field.getLayoutParams();
							params.weight = (float) .7;
							params.width = 0;
							field.setLayoutParams(params);
						}
					}

					// Groups with no visible rows, such as ones holding only hidden properties,
					// are not added to the screen although their fields stay registered.
					if (row1 > 0) {
						if (isLargeLayout()) {
							ViewGroup leftCol = (ViewGroup) properties.findViewById(R.id.leftCol);
							ViewGroup rightCol = (ViewGroup) properties.findViewById(R.id.rightCol);

							ViewGroup[] cols = new ViewGroup[] { leftCol, rightCol };

							// Only task types choose the order, from their display-order text in
							// upper case; other types fill columns vertically.
							PropertiesOrderDisplay actDisp = PropertiesOrderDisplay.VERTICAL;
							if (type instanceof TaskType) {
								actDisp = PropertiesOrderDisplay.valueOf(((TaskType) type).getPropertiesDisplayOrder()
										.toUpperCase());
							}

							long half;
							int j = 0, jj = 0;

							// Rows for the first column in vertical order; with 5 rows half is
							// round(2.5) = 3, so rows 0–2 go left and rows 3–4 go right.
							half = Math.round((double) row1 / 2);
							for (int k = 0; k < listRowEntity.size(); k++) {
								if (listRowEntity.get(k).getVisibility() == View.VISIBLE) {
									// HORIZONTAL alternates columns by j % 2, giving left, right,
									// left and so on; VERTICAL moves to the right column once j
									// reaches half and restarts j.
									switch (actDisp) {
									case HORIZONTAL:
										jj = (j % 2);
										j++;
										break;
									case VERTICAL:
										if (j == half) {
											jj++;
											j = 0;
										} else {
											j++;
										}
										break;
									}

									// A ruler separates each row from the one above it in the same
									// column.
									if (cols[jj].getChildCount() > 0) {
										addRuler(cols[jj], false);
									}
									cols[jj].addView(listRowEntity.get(k));
								}
							}
						}
						propGroupView.addView(vg);
					}
				}

			}

		}
		// Trailing space is added only when at least one group was shown.
		if (propGroupView.getChildCount() > 0) {
			addWhiteSpace(propGroupView);
		}
	}

	/**
	 * Opens the entity search screen: type is sent as "entityName" and entityName as
	 * "targetEntityName"; optional extras are added only when non-null.
	 */
	protected void showEntitySearchActivity(String entityName, Task task, ArrayList<Record> records,
			ArrayList<String> props, String propGroupName, String type, String entityPropGroupName, Long id) {
		Intent intent = new Intent(BaseRecordPropActivity.this, EntitySearchActivity.class);
		intent.putExtra("entityName", type);

		if (propGroupName != null) {
			intent.putExtra("propGroupName", propGroupName);
		}

		if (entityPropGroupName != null) {
			intent.putExtra("entityPropGroupName", entityPropGroupName);
		}

		if (id != null) {
			intent.putExtra("entityTypeId", id);
		}

		if (props != null) {
			intent.putExtra("props", props);
		}

		// The task is sent separately when there are no records or when the first record is a
		// different object from the task; an empty non-null list sends no task.
		if (records == null || (!records.isEmpty() && (task != records.get(0)))) {
			intent.putExtra("task", task);
		}

		intent.putExtra("records", records);
		intent.putExtra("targetEntityName", entityName);

		// SEARCH is the request code the subclass sees when the chosen entity comes back.
		startActivityForResult(intent, SEARCH);
	}

	@Override
	protected String getTitleString() {
		// Titles exist only for client and node records; any other record type gets an empty
		// title.
		switch (getRecord().getRecordType()) {
		case CLIENT:
			return getString(R.string.client);
		case NODE:
			return getString(R.string.node);
		}
		return "";
	}

	/**
	 * Looks up the record linked through "<propGroupId>.id" and "<propGroupId>.uid" on the given
	 * record; type picks CLIENT or NODE, and any other type leaves the record type null.
	 */
	protected Record getRelatedRecord(Record task, String propGroupId, String type) {
		String id = (String) RecordsUtils.getPropertyValue(task, propGroupId + ".id");
		String uid = (String) RecordsUtils.getPropertyValue(task, propGroupId + ".uid");

		// Both values blank means no link, so null is returned without a lookup.
		if (GenericValidator.isBlankOrNull(id) && GenericValidator.isBlankOrNull(uid)) {
			return null;
		}

		// The id must parse as a long; when only a uid is present, or the id is not numeric,
		// parsing throws and null is returned.
		try {
			long idd = Long.parseLong(id);
			RecordType recordType = null;

			if ("client".equalsIgnoreCase(type)) {
				recordType = RecordType.CLIENT;
			} else if ("node".equalsIgnoreCase(type)) {
				recordType = RecordType.NODE;
			}

			return dao.get(RecordsUtils.createRecordRef(recordType, idd, uid));
		} catch (NumberFormatException e) {
		}
		return null;
	}
}
