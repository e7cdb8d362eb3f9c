package cc.diffusion.progression.android.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.PropertyConfiguration;
import cc.diffusion.progression.ws.mobile.base.PropertyConfigurations;
import cc.diffusion.progression.ws.mobile.base.PropertyDefinition;
import cc.diffusion.progression.ws.mobile.base.PropertyGroup;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.Type;
import cc.diffusion.progression.ws.mobile.product.Product;
import cc.diffusion.progression.ws.mobile.task.TaskPriority;
import cc.diffusion.progression.ws.mobile.task.TaskType;
import cc.diffusion.progression.ws.mobile.tax.Tax;
import cc.diffusion.progression.ws.mobile.tax.TaxConfig;
import cc.diffusion.progression.ws.mobile.workflow.Workflow;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowTransition;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

public class ProgressionDao {
    private static final Logger log = Logger.getLogger(ProgressionDao.class);
    private SQLiteDatabase db;

    private void saveTaskType(TaskType taskType) {
        if (get(taskType.getRecordType(), taskType.getId()) != null) {
            deleteTaskType(taskType);
        }
        ContentValues cvs = new ContentValues();
        cvs.put("label", taskType.getLabel());
        if (taskType.getIcon() != null) {
            cvs.put("icon", taskType.getIcon());
        }
        cvs.put("code_prefix", taskType.getCodePrefix());
        cvs.put("workflow_id", taskType.getWorkflowRef().getId());
        cvs.put("mobile_allow_create",
                taskType.isMobileAllowCreate());
        cvs.put("quantity_confirm", taskType.isQuantityConfirm());
        cvs.put("product_billing", taskType.isProductBilling());
        cvs.put("default_type", taskType.isDefaultType());
        cvs.put("default_item_type_id",
                taskType.getTaskItemTypeRef() != null ? taskType.getTaskItemTypeRef().getId() : 0L);
        cvs.put("properties_display_order", taskType.getPropertiesDisplayOrder());
        cvs.put("offline_template", taskType.getOfflineTemplate());
        cvs.put("offline_template_css", taskType.getOfflineTemplateCss());
        cvs.put("offline_template_preprocessor", taskType.getOfflineTemplatePreprocessor());
        cvs.put("show_priority", taskType.isShowPriority());
        cvs.put("show_group", taskType.isShowGroup());
        cvs.put("show_primary_tag", taskType.isShowPrimaryTag());
        cvs.put("show_secondary_tags", taskType.isShowSecondaryTags());
        cvs.put("show_summary", taskType.isShowSummary());
        cvs.put("show_description", taskType.isShowDescription());
        if (taskType.getRemoved() != null) {
            cvs.put("removed", taskType.getRemoved().getTime());
        } else {
            cvs.putNull("removed");
        }
        cvs.put("_id", taskType.getId());
        db.insert(ProgressionDbHelper.TASK_TYPE, null, cvs);
        ContentValues cvs2;
        for (Record r : taskType.getPriorities().getRecord()) {
            TaskPriority taskPriority = (TaskPriority) r;
            cvs2 = new ContentValues(3);
            cvs2.put("_id", taskPriority.getId());
            cvs2.put("task_type_id", taskType.getId());
            cvs2.put("idx", taskPriority.getIndex());
            cvs2.put("label", taskPriority.getLabel());
            cvs2.put("color", taskPriority.getColor());
            cvs2.put("alert", taskPriority.isAlert());
            db.insert(ProgressionDbHelper.TASK_PRIORITY, null, cvs2);
        }
        long tmpPropGroupId;
        int forIndex = 0;
        for (Record r : taskType.getPropertyGroups().getRecord()) {
            PropertyGroup pg = (PropertyGroup) r;
            cvs2 = new ContentValues();
            cvs2.put("idx", forIndex++);
            cvs2.put("name", pg.getName());
            cvs2.put("label", pg.getLabel());
            cvs2.put("task_type_id", taskType.getId());
            cvs2.put("entity_name", pg.getEntityName());
            cvs2.put("entity_type_id", pg.getEntityTypeId());
            cvs2.put("entity_prop_group_name", pg.getEntityPropGroupName());
            cvs2.put("visibility", pg.getVisibility().ordinal());
            tmpPropGroupId = db.insert(ProgressionDbHelper.TASK_TYPE_PROP_GROUP, null, cvs2);

            int propDefForIndex = 0;
            for (Record prd : pg.getPropertyDefinitions().getRecord()) {
                propDefForIndex++;
                savePropertyDefinition(propDefForIndex, (PropertyDefinition) prd, tmpPropGroupId, RecordType.TASK_TYPE, taskType);
            }

        }
        if (taskType.getContextPropertyConfigurations() != null) {
            for (Property property : taskType.getContextPropertyConfigurations().getProperty()) {
                // Only the "mobile" context is stored
                if (!property.getName().equals("mobile"))
                    continue;

                PropertyConfigurations pcs = (PropertyConfigurations) property.getValue();
                if (pcs.getPropertyConfigurations() != null && !pcs.getPropertyConfigurations().getProperty().isEmpty()) {
                    for (Property propConf : pcs.getPropertyConfigurations().getProperty()) {
                        cvs2 = new ContentValues();
                        cvs2.put("task_type_id", taskType.getId());
                        cvs2.put("property_name", propConf.getName());
                        cvs2.put("mandatory", ((PropertyConfiguration) propConf.getValue()).isMandatory());
                        cvs2.put("default_value", ((PropertyConfiguration) propConf.getValue()).getDefaultValue());
                        cvs2.put("default_value_entity_id", ((PropertyConfiguration) propConf.getValue()).getDefaultValueEntityId());
                        cvs2.put("visible", ((PropertyConfiguration) propConf.getValue()).isVisible());
                        db.insert(ProgressionDbHelper.PROP_CONF, null, cvs2);

                        if (((PropertyConfiguration) propConf.getValue()).getMandatoryInLogicIds() != null) {
                            for (Integer integer : ((PropertyConfiguration) propConf.getValue()).getMandatoryInLogicIds().getValue()) {
                                cvs2 = new ContentValues();
                                cvs2.put("task_type_id", taskType.getId());
                                cvs2.put("property_name", propConf.getName());
                                cvs2.put("logic_id", integer);
                                db.insert(ProgressionDbHelper.PROP_CONF_MANDATORY, null, cvs2);
                            }
                        }
                    }
                }
            }
        }

    }

    private void saveWorkflow(Workflow workflow) {
        ContentValues cvs = new ContentValues();
        cvs.put("label", workflow.getLabel());
        cvs.put("start_transition_id", workflow
                .getStartTransitionRef().getId());
        cvs.put("_id", workflow.getId());
        db.insert(ProgressionDbHelper.WORKFLOW, null, cvs);
        for (Record record : workflow.getSteps().getRecord()) {
            WorkflowStep step = (WorkflowStep) record;
            cvs.clear();
            cvs.put("_id", step.getId());
            cvs.put("workflow_id", workflow.getId());
            cvs.put("action_label", step.getActionLabel());
            cvs.put("status_label", step.getStatusLabel());
            cvs.put("logic_id", step.getLogicId());
            cvs.put("synchronous", step.isSynchronous());
            cvs.put("auto_progress_on_scan", step.isAutoProgressOnScan());
            cvs.put("color", step.getColor());
            cvs.put("hidding_step_property_name", step.getHiddingStepPropertyName());
            db.insert(ProgressionDbHelper.WORKFLOW_STEP, null, cvs);

            for (Record r : step.getTransitions().getRecord()) {
                WorkflowTransition transition = (WorkflowTransition) r;
                cvs.clear();
                cvs.put("_id", transition.getId());
                cvs.put("from_step_id",
                        transition.getFromStepRef().getId());
                cvs.put("to_step_id", transition
                        .getToStepRef().getId());
                cvs.put("user_can_transition",
                        transition.isUserCanTransition());
                db.insert(ProgressionDbHelper.WORKFLOW_TRANSITION, null, cvs);
            }
        }
    }

    private void saveType(Type type) {
        RecordType typeRecordType = type.getRecordType();
        ContentValues cvs = new ContentValues();
        cvs.put("label", type.getLabel());
        cvs.put("_id", type.getId());
        cvs.put("mobile_allow_create", type.isMobileAllowCreate());
        db.insert(typeRecordType.toString(), null, cvs);
        ContentValues cvs2;
        long tmpPropGroupId;
        int forIndex = 0;
        for (Record r : type.getPropertyGroups().getRecord()) {
            PropertyGroup pg = (PropertyGroup) r;
            cvs2 = new ContentValues();
            cvs2.put("idx", forIndex++);
            cvs2.put("name", pg.getName());
            cvs2.put("label", pg.getLabel());
            cvs2.put(
                    type.getRecordType().toString().toLowerCase(Locale.FRENCH)
                            + "_id", type.getId());
            cvs2.put("entity_name", pg.getEntityName());
            cvs2.put("entity_type_id", pg.getEntityTypeId());
            cvs2.put("entity_prop_group_name", pg.getEntityPropGroupName());
            cvs2.put("visibility", pg.getVisibility().ordinal());
            tmpPropGroupId = db.insert(typeRecordType.toString() + "_"
                    + RecordType.PROPERTY_GROUP.toString(), null, cvs2);

            int propDefForIndex = 0;
            for (Record prd : pg.getPropertyDefinitions().getRecord()) {
                propDefForIndex++;
                savePropertyDefinition(propDefForIndex, (PropertyDefinition) prd, tmpPropGroupId, typeRecordType, type);
            }
        }

        if (type.getContextPropertyConfigurations() != null) {
            for (Property property : type.getContextPropertyConfigurations().getProperty()) {
                // Only the "mobile" context is stored
                if (!property.getName().equals("mobile"))
                    continue;

                PropertyConfigurations pcs = (PropertyConfigurations) property.getValue();
                if (pcs.getPropertyConfigurations() != null) {
                    for (Property propConf : pcs.getPropertyConfigurations().getProperty()) {
                        cvs2 = new ContentValues();
                        cvs2.put(typeRecordType.toString().toLowerCase(
                                Locale.FRENCH)
                                + "_id", type.getId());
                        cvs2.put("property_name", propConf.getName());
                        cvs2.put("mandatory", ((PropertyConfiguration) propConf.getValue()).isMandatory());
                        cvs2.put("default_value", ((PropertyConfiguration) propConf.getValue()).getDefaultValue());
                        cvs2.put("default_value_entity_id", ((PropertyConfiguration) propConf.getValue()).getDefaultValueEntityId());
                        cvs2.put("visible", ((PropertyConfiguration) propConf.getValue()).isVisible());
                        db.insert(typeRecordType.toString() + "_"
                                + RecordType.PROPERTY_CONFIGURATION.toString(), null, cvs2);

                        if (((PropertyConfiguration) propConf.getValue()).getMandatoryInLogicIds() != null) {
                            for (Integer integer : ((PropertyConfiguration) propConf.getValue()).getMandatoryInLogicIds().getValue()) {
                                cvs2 = new ContentValues();
                                cvs2.put(typeRecordType.toString().toLowerCase(Locale.FRENCH) + "_id", type.getId());
                                cvs2.put("property_name", propConf.getName());
                                cvs2.put("logic_id", integer);
                                db.insert(typeRecordType.toString() + "_" + RecordType.PROPERTY_CONFIGURATION.toString() + "_LOGIC_ID", null, cvs2);
                            }
                        }
                    }
                }
            }
        }

    }

    private void savePropertyDefinition(int idx, PropertyDefinition pd, long tmpPropGroupId, RecordType typeRecordType, Type type) {
        ContentValues cvs;
        cvs = new ContentValues();
        cvs.put("idx", idx);
        cvs.put("name", pd.getName());
        cvs.put("label", pd.getLabel());
        cvs.put("property_group_id", tmpPropGroupId);
        cvs.put("widget", pd.getWidget());
        cvs.put("visibility", pd.getVisibility().ordinal());
        if (pd.getOptionsListRef() != null) {
            cvs.put("property_options_list_id", pd
                    .getOptionsListRef().getId());
        }
        if (pd.getLocalizableOptionsListRef() != null) {
            cvs.put("localizable_property_options_list_id", pd
                    .getLocalizableOptionsListRef().getId());
        }
        cvs.put("historable", pd.getHistorable());
        cvs.put("entityName", pd.getEntityName());
        cvs.put(String.format("%s_id", typeRecordType.toString()).toLowerCase(Locale.FRENCH), type.getId());

        if (typeRecordType == RecordType.TASK_TYPE) {
            db.insert(ProgressionDbHelper.TASK_TYPE_PROP_DEF, null, cvs);
        } else {
            db.insert(typeRecordType.toString() + "_"
                    + RecordType.PROPERTY_DEFINITION.toString(), null, cvs);
        }
    }

    private void saveTaxConfig(TaxConfig config) {
        ContentValues cvs = new ContentValues();
        cvs.put("label", config.getLabel());
        cvs.put("is_default", config.isDefaultConfig());
        if (config.getRemoved() != null) {
            cvs.put("removed", config.getRemoved().getTime());
        } else {
            cvs.putNull("removed");
        }
        cvs.put("_id", config.getId());
        cvs.put("exception", config.isException());
        cvs.put("externalId", config.getExternalId());

        db.insert(ProgressionDbHelper.TAX_CONFIG, null, cvs);

        if (config.getTaxes() != null) {
            for (Record r : config.getTaxes().getRecord()) {
                Tax tax = (Tax) r;
                saveTax(tax);

                Cursor cursor = db.query(ProgressionDbHelper.TAX_CONFIG_TAXES, null,
                        "tax_config_id = ? and tax_id = ?",
                        new String[]{String.valueOf(config.getId()), String.valueOf(tax.getId())},
                        null,
                        null,
                        null);
                boolean hasInserted = cursor.getCount() > 0;
                cursor.close();

                // Link the tax to the configuration only once
                if (!hasInserted) {
                    cvs = new ContentValues(2);
                    cvs.put("tax_config_id", config.getId());
                    cvs.put("tax_id", tax.getId());
                    db.insert(ProgressionDbHelper.TAX_CONFIG_TAXES, null, cvs);
                }
            }
        }
    }

    private void saveTax(Tax tax) {
        if (!isRecordExists(RecordType.TAX, tax.getId())) {
            ContentValues cvs = new ContentValues();
            cvs.put("label", tax.getLabel());
            cvs.put("percent", tax.getPercent());
            cvs.put("taxable", tax.getTaxable());
            cvs.put("externalId", tax.getExternalId());
            if (tax.getRemoved() != null) {
                cvs.put("removed", tax.getRemoved().getTime());
            } else {
                cvs.putNull("removed");
            }
            cvs.put("_id", tax.getId());
            db.insert(ProgressionDbHelper.TAX, null, cvs);
        } else {
            log.warn("Tax #" + tax.getId() + " already exists");
        }
    }

    public Tax getTax(long id) {
        synchronized (this) {
            Cursor cursor = db.query(
                    ProgressionDbHelper.TAX,
                    null,
                    "_id=?",
                    new String[]{String.valueOf(id)},
                    null,
                    null,
                    null);

            Tax tax = null;
            if (cursor.getCount() > 0) {
                tax = new Tax();
                cursor.moveToNext();
                tax.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                tax.setLabel(cursor.getString(cursor.getColumnIndex("label")));
                tax.setPercent(cursor.getFloat(cursor.getColumnIndex("percent")));
                tax.setTaxable(cursor.getInt(cursor.getColumnIndex("taxable")) == 1);
                tax.setTaxNumber(cursor.getString(cursor.getColumnIndex("taxNumber")));
                tax.setExternalId(cursor.getString(cursor.getColumnIndex("externalId")));
                long removedFlag = cursor.getLong(cursor.getColumnIndex("removed"));
                if (removedFlag > 0) {
                    tax.setRemoved(new Date(removedFlag));
                }
            }

            cursor.close();
            return tax;
        }
    }

    public TaxConfig getTaxConfig(long id) {
        return getTaxConfig("_id=?", new String[] { String.valueOf(id) });
    }

    public TaxConfig getTaxConfig(String where, String[] params) {
        synchronized (this) {
            Cursor cursor = db.query(ProgressionDbHelper.TAX_CONFIG,
                    null,
                    where,
                    params,
                    null,
                    null,
                    "label");
            try {
                if (cursor.moveToNext()) {
                    return transformCursorToTaxConfig(cursor);
                }
                return null;
            }finally {
                cursor.close();
            }

        }
    }

    public List<TaxConfig> getTaxConfigs(String where, String[] params) {
        synchronized (this) {
            List<TaxConfig> configs = new ArrayList<TaxConfig>();

            StringBuilder wherebuilder = new StringBuilder();
            wherebuilder.append("removed is null");
            if (where != null && !GenericValidator.isBlankOrNull(where)) {
                if (wherebuilder.length() > 0)
                    wherebuilder.append(" AND ");
                wherebuilder.append(where);
            }

            Cursor cursor = db.query(ProgressionDbHelper.TAX_CONFIG,
                    null,
                    wherebuilder.toString(),
                    params,
                    null,
                    null,
                    "label");
            if (cursor.getCount() == 0) {
                cursor.close();
                return configs;
            }

            while (cursor.moveToNext()) {
                configs.add(transformCursorToTaxConfig(cursor));
            }

            cursor.close();
            return configs;
        }
    }

    public TaxConfig getDefaultTaxConfig() {
        synchronized (this) {
            Cursor cursor = db.query(ProgressionDbHelper.TAX_CONFIG,
                    null,
                    "removed is null and is_default = 1",
                    null,
                    null,
                    null, null);
            try {
                if (cursor.moveToNext()) {
                    return transformCursorToTaxConfig(cursor);
                }
                return null;
            }finally {
                cursor.close();
            }
        }
    }

    private TaxConfig transformCursorToTaxConfig(Cursor cursor) {
        TaxConfig taxConfig = new TaxConfig();
        taxConfig.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        taxConfig.setLabel(cursor
                .getString(cursor.getColumnIndex("label")));
        taxConfig.setDefaultConfig(cursor.getInt(cursor.getColumnIndex("is_default")) == 1);
        taxConfig.setException(cursor.getInt(cursor.getColumnIndex("exception")) == 1);
        taxConfig.setExternalId(cursor.getString(cursor.getColumnIndex("externalId")));
        long removedFlag = cursor.getLong(cursor.getColumnIndex("removed"));
        if (removedFlag > 0) {
            taxConfig.setRemoved(new Date(removedFlag));
        }

        Cursor taxConfigTaxes = db.query(ProgressionDbHelper.TAX_CONFIG_TAXES,
                null,
                "tax_config_id=?",
                new String[]{String.valueOf(taxConfig.getId())},
                null,
                null,
                null);
        while (taxConfigTaxes.moveToNext()) {
            if (taxConfig.getTaxes() == null) {
                taxConfig.setTaxes(new ArrayOfRecord());
            }
            taxConfig.getTaxes().getRecord()
                    .add(getTax(taxConfigTaxes.getLong(taxConfigTaxes.getColumnIndex("tax_id"))));
        }
        taxConfigTaxes.close();
        return taxConfig;
    }

    public Product getProduct(long id) {
        List<Product> products = getProducts(id, 1);
        if (!products.isEmpty()) {
            return products.get(0);
        }

        return null;
    }

    public List<Product> getProducts() {
        synchronized (this) {
            return getProducts(0L, 0);
        }

    }

}
