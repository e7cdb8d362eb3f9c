package cc.diffusion.progression.android.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.ArrayOfCieConfig;
import cc.diffusion.progression.ws.mobile.auth.Cie;
import cc.diffusion.progression.ws.mobile.auth.CieConfig;
import cc.diffusion.progression.ws.mobile.auth.CieConfigKey;
import cc.diffusion.progression.ws.mobile.auth.EntityPermission;
import cc.diffusion.progression.ws.mobile.auth.Profile;
import cc.diffusion.progression.ws.mobile.auth.Role;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.ArrayOfString;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.conf.MobileConf;
import cc.diffusion.progression.ws.mobile.resource.HumanResource;
import cc.diffusion.progression.ws.mobile.resource.HumanResourceAttachment;
import cc.diffusion.progression.ws.mobile.resource.HumanResourceSignature;
import cc.diffusion.progression.ws.mobile.task.TaskType;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

public class ProgressionDao
{
    private static final Logger log = Logger.getLogger(ProgressionDao.class);
    private static Profile profile = null;
    private SQLiteDatabase db;
    private Context ctx;

    /**
     * Reads the stored profile with its company, role, mobile configuration and human resource.
     * 
     * @return the profile, or null if none is stored
     */
    private Profile getProfileFromDB(boolean loadAttachments)
    {
        Profile p = null;

        synchronized (this)
        {
            Cursor c = db.query(ProgressionDbHelper.PROFILE, null, null, null, null, null, null);
            Cie cie = null;
            Role role = null;
            MobileConf mc = null;
            HumanResource hr = null;

            if (c.moveToNext())
            {
                p = new Profile();
                p.setId(c.getLong(c.getColumnIndex("_id")));
                p.setLanguage(c.getString(c.getColumnIndex("language")));
                cie = new Cie();
                cie.setId(c.getLong(c.getColumnIndex("cie_id")));
                role = new Role();
                role.setId(c.getLong(c.getColumnIndex("role_id")));
                mc = new MobileConf();
                if (c.getLong(c.getColumnIndex("hr_id")) > 0)
                {
                    hr = new HumanResource();
                    hr.setId(c.getLong(c.getColumnIndex("hr_id")));
                }

                if (!c.isNull(c.getColumnIndex("user_id")))
                {
                    p.setUserRef(new RecordRef(RecordType.USER, null, c.getLong(c.getColumnIndex("user_id"))));
                    p.getUserRef().setLabel(c.getString(c.getColumnIndex("user")));
                }

            }

            c.close();

            if (p == null)
            {
                return null;
            }

            // CIE

            c = db.query(ProgressionDbHelper.CIE, null, "_id=?", new String[] { String.valueOf(cie.getId()) }, null,
                    null, null);

            if (c.moveToNext())
            {
                cie.setId(c.getLong(c.getColumnIndex("_id")));
                cie.setName(c.getString(c.getColumnIndex("name")));
                cie.setDescription(c.getString(c.getColumnIndex("description")));
                cie.setDomain(c.getString(c.getColumnIndex("domain")));
                cie.setPushUrl(c.getString(c.getColumnIndex("push_url")));
                cie.setBillingAddress(c.getString(c.getColumnIndex("billing_address")));
                cie.setUseSpecificField(c.getInt(c.getColumnIndex("use_specific_fields")) == 1);
                cie.setDefaultLang(c.getString(c.getColumnIndex("default_lang")));
                if (!c.isNull(c.getColumnIndex("logo_filename")))
                {
                    cie.setLogoFilename(c.getString(c.getColumnIndex("logo_filename")));
                }

                Cursor cc = db.query(ProgressionDbHelper.CIE_CONFIG, null, null, null, null, null, null);
                while (cc.moveToNext())
                {
                    if (cie.getConfig() == null)
                    {
                        cie.setConfig(new ArrayOfCieConfig());
                    }
                    CieConfig cfg = new CieConfig();
                    cfg.setName(cc.getString(cc.getColumnIndex("key")));
                    cfg.setValue(cc.getString(cc.getColumnIndex("value")));
                    cfg.setCieConfigKey(new CieConfigKey());
                    cfg.getCieConfigKey().setKey(cc.getString(cc.getColumnIndex("key")));
                    cfg.getCieConfigKey().setDefaultValue(cc.getString(cc.getColumnIndex("default_value")));
                    cfg.getCieConfigKey().setWidget(cc.getString(cc.getColumnIndex("widget")));
                    cie.getConfig().getCieConfig().add(cfg);
                }
                cc.close();

            }

            c.close();

            // MODULES
            ArrayOfString modules = new ArrayOfString();

            c = db.query(ProgressionDbHelper.MODULE, null, "cie_id=?", new String[] { String.valueOf(cie.getId()) },
                    null, null, null);
            while (c.moveToNext())
            {
                modules.getValue().add(c.getString(c.getColumnIndex("name")));
            }
            c.close();
            cie.setModules(modules);

            p.setCie(cie);

            // ROLE

            c = db.query(ProgressionDbHelper.ROLE, null, "_id=?", new String[] { String.valueOf(role.getId()) }, null,
                    null, null);

            if (c.moveToNext())
            {
                role.setLabel(c.getString(c.getColumnIndex("label")));
            }

            c.close();

            // PERMISSIONS

            ArrayOfString permissions = new ArrayOfString();
            c = db.query(ProgressionDbHelper.PERMISSION, null, "role_id=?",
                    new String[] { String.valueOf(role.getId()) }, null, null, null);
            while (c.moveToNext())
            {
                permissions.getValue().add(c.getString(c.getColumnIndex("name")));
            }

            c.close();
            role.setPermissions(permissions);

            List<EntityPermission> entityPermissions = new ArrayList<EntityPermission>();
            c = db.query(ProgressionDbHelper.ENTITY_PERMISSION, null, "role_id=?",
                    new String[] { String.valueOf(role.getId()) }, null, null, null);
            while (c.moveToNext())
            {
                EntityPermission ep = new EntityPermission();
                ep.setEntityName(c.getString(c.getColumnIndex("name")));
                ep.setCreate(c.getInt(c.getColumnIndex("createPerm")) == 1 ? true : false);
                ep.setRead(c.getInt(c.getColumnIndex("readPerm")) == 1 ? true : false);
                ep.setUpdate(c.getInt(c.getColumnIndex("updatePerm")) == 1 ? true : false);
                ep.setDelete(c.getInt(c.getColumnIndex("deletePerm")) == 1 ? true : false);
                entityPermissions.add(ep);
            }

            c.close();
            role.setEntityPermissions(entityPermissions);

            p.setRole(role);

            // MOBILE CONFIGURATION

            c = db.query(ProgressionDbHelper.MOBILE_CONF, null, null, null, null, null, null);

            if (c.moveToNext())
            {
                mc.setId(c.getLong(c.getColumnIndex("_id")));
                mc.setVersion(c.getLong(c.getColumnIndex("version")));
                mc.setConfEditPassword(c.getString(c.getColumnIndex("conf_edit_password")));
            }

            c.close();

            p.setMobileConf(mc);

            // MOBILE SETTINGS

            mc.setMobileSettings(new ArrayOfProperty());

            c = db.query(ProgressionDbHelper.MOBILE_CONF_SETTINGS, null, "mobile_conf_id=?",
                    new String[] { String.valueOf(mc.getId()) }, null, null, null);
            while (c.moveToNext())
            {
                Property mcs = new Property();
                mcs.setName(c.getString(c.getColumnIndex("name")));
                mcs.setValue(c.getString(c.getColumnIndex("value")));
                mc.getMobileSettings().getProperty().add(mcs);
            }
            c.close();

            // HUMAN RESOURCE

            if (hr != null)
            {
                c = db.query(ProgressionDbHelper.HUMAN_RESOURCE, null, "_id=?",
                        new String[] { String.valueOf(hr.getId()) }, null, null, null);
                if (c.moveToNext())
                {
                    hr.setLabel(c.getString(c.getColumnIndex("label")));
                    if (!c.isNull(c.getColumnIndex("disponibility_id")))
                    {
                        hr.setDisponibilityRef(RecordsUtils.createRecordRef(RecordType.DISPONIBILITY,
                                c.getInt(c.getColumnIndex("disponibility_id")), null));
                    }
                    if (!c.isNull(c.getColumnIndex("signature_uid")))
                    {
                        hr.setSignatureRef(new RecordRef(RecordType.HUMAN_RESOURCE_SIGNATURE, c.getString(c
                                .getColumnIndex("signature_uid")), 0));
                    }

                    if (!c.isNull(c.getColumnIndex("signature_id")))
                    {
                        long signatureId = c.getLong(c.getColumnIndex("signature_id"));
                        if (hr.getSignatureRef() == null)
                        {
                            hr.setSignatureRef(new RecordRef(RecordType.HUMAN_RESOURCE_SIGNATURE, null, signatureId));
                        }
                        else
                        {
                            hr.getSignatureRef().setId(signatureId);
                        }
                    }

                    if (!c.isNull(c.getColumnIndex("type_id")))
                    {
                        hr.setTypeRef(new RecordRef(RecordType.HUMAN_RESOURCE_TYPE, null, c.getInt(
                                c.getColumnIndex("type_id"))));
                    }
                    Cursor cj = db.query(ProgressionDbHelper.HUMAN_RESOURCE_PROP, null, "hr_id = ?",
                            new String[] { String.valueOf(hr.getId()) }, null, null, null);
                    while (cj.moveToNext())
                    {
                        if (hr.getProperties() == null)
                        {
                            hr.setProperties(new ArrayOfProperty());
                        }
                        hr.getProperties().getProperty().add(
                                new Property(cj.getString(cj.getColumnIndex("name")), cj.getString(cj
                                        .getColumnIndex("value"))));
                    }
                    cj.close();
                }
                c.close();

                if (loadAttachments)
                {
                    List<HumanResourceAttachment> atts = getHumanResourceAttachments();
                    if (atts != null)
                    {
                        for (HumanResourceAttachment a : atts)
                        {
                            if (hr.getAttachmentRefs() == null)
                            {
                                hr.setAttachmentRefs(new ArrayOfRecordRef());
                            }
                            hr.getAttachmentRefs().getRecordRef().add(RecordsUtils.createRecordRef(a));
                        }
                    }
                }
            }

            p.setHumanResource(hr);

        }

        return p;
    }

    public List<HumanResourceAttachment> getHumanResourceAttachments()
    {
        synchronized (this)
        {
            List<HumanResourceAttachment> ars = null;

            Cursor cursor = db.query(ProgressionDbHelper.HUMAN_RESOURCE_ATTACHMENT, null, null, null, null, null,
                    null);
            while (cursor.moveToNext())
            {
                if (ars == null)
                {
                    ars = new ArrayList<HumanResourceAttachment>();
                }
                ars.add(transformCursorToHumanResourceAttachment(cursor));
            }

            cursor.close();

            return ars;
        }
    }

    public List<String> getHumanResourceAttachmentShortFilenames()
    {
        synchronized (this)
        {
            List<String> ars = null;
            String[] columns = new String[] { "filename" };

            Cursor cursor = db.query(ProgressionDbHelper.HUMAN_RESOURCE_ATTACHMENT, columns, null, null, null, null,
                    null);
            while (cursor.moveToNext())
            {
                if (ars == null)
                {
                    ars = new ArrayList<String>();
                }
                ars.add(cursor.getString(0).replace(getFilePathTemp() + "/", ""));
            }

            cursor.close();

            return ars;
        }
    }

    public HumanResourceSignature getHumanResourceSignature()
    {
        HumanResourceSignature s = null;

        if (profile != null && profile.getHumanResource() != null && profile.getHumanResource().getSignatureRef() != null)
        {
            s = (HumanResourceSignature) get(profile.getHumanResource().getSignatureRef());
        }

        return s;
    }

    public List<String> getFileToKeep()
    {
        List<String> filenames = getHumanResourceAttachmentShortFilenames();

        HumanResourceSignature s = getHumanResourceSignature();

        if (s != null)
        {
            if (filenames == null)
            {
                filenames = new ArrayList<String>();
            }
            filenames.add(s.getFilename().replace(getFilePathTemp() + "/", ""));
        }

        return filenames;
    }

    public long getCurrentDisponiblityId()
    {
        synchronized (this)
        {
            long id = 0;

            Cursor c = db.query(ProgressionDbHelper.HUMAN_RESOURCE, new String[] { "disponibility_id" }, null, null,
                    null, null, null);

            if (c.moveToNext())
            {
                if (!c.isNull(c.getColumnIndex("disponibility_id")))
                {
                    id = c.getLong(c.getColumnIndex("disponibility_id"));
                }
            }
            c.close();

            return id;
        }
    }

    public void saveCurrentDisponibilityId(long id)
    {
        synchronized (this)
        {
            ContentValues cv = new ContentValues();
            cv.put("disponibility_id", id);

            db.update(ProgressionDbHelper.HUMAN_RESOURCE, cv, null, null);
        }
    }

    /**
     * Stores the profile with its company, role, mobile configuration and human resource, then keeps it as the
     * current profile.
     * 
     * @param profile to save
     */
    private void saveProfile(Profile profile)
    {
        ContentValues cv = new ContentValues();
        cv.put("language", profile.getLanguage());
        cv.put("cie_id", profile.getCie().getId());
        cv.put("role_id", profile.getRole().getId());
        if (profile.getHumanResource() != null)
        {
            cv.put("hr_id", profile.getHumanResource().getId());
        }
        if (profile.getUserRef() != null)
        {
            cv.put("user_id", profile.getUserRef().getId());
            cv.put("user", profile.getUserRef().getLabel());
        }

        db.insert(ProgressionDbHelper.PROFILE, null, cv);

        cv = new ContentValues();
        cv.put("name", profile.getCie().getName());
        cv.put("description", profile.getCie().getDescription());
        cv.put("domain", profile.getCie().getDomain());
        cv.put("push_url", profile.getCie().getPushUrl());
        cv.put("billing_address", profile.getCie().getBillingAddress());
        cv.put("use_specific_fields", profile.getCie().isUseSpecificField());
        cv.put("_id", profile.getCie().getId());
        String defaultLang = profile.getCie().getDefaultLang();
        if (GenericValidator.isBlankOrNull(defaultLang))
        {
            defaultLang = "fr";
        }
        cv.put("default_lang", defaultLang);

        CieConfig config = RecordsUtils.getConfigKey(profile, CieConfigKey._KEY.tx_mobile_print_offline);
        if (config != null && "true".equals(config.getValue()) && profile.getCie().getLogo() != null
                && profile.getCie().getLogo().length > 0)
        {
            String filename = String.format("%s/cie_logo.png", Utils.getTempDirectory(ctx).getAbsolutePath());

            try
            {
                FileOutputStream fos = new FileOutputStream(new File(filename));
                fos.write(profile.getCie().getLogo());
                fos.close();

                cv.put("logo_filename", filename);
            }
            catch (Exception e)
            {
                cv.putNull("logo_filename");
            }
        }

        db.insert(ProgressionDbHelper.CIE, null, cv);

        if (profile.getCie().getConfig() != null)
        {
            for (CieConfig cieCfg : profile.getCie().getConfig().getCieConfig())
            {
                cv = new ContentValues();
                cv.put("cie_id", profile.getCie().getId());
                cv.put("key", cieCfg.getName());
                cv.put("value", cieCfg.getValue());
                cv.put("default_value", cieCfg.getCieConfigKey().getDefaultValue());
                cv.put("widget", cieCfg.getCieConfigKey().getWidget());
                db.insert(ProgressionDbHelper.CIE_CONFIG, null, cv);
            }
        }

        for (String m : profile.getCie().getModules().getValue())
        {
            cv = new ContentValues();
            cv.put("cie_id", profile.getCie().getId());
            cv.put("name", m);
            db.insert(ProgressionDbHelper.MODULE, null, cv);
        }

        cv = new ContentValues();
        cv.put("label", profile.getRole().getLabel());
        cv.put("_id", profile.getRole().getId());

        db.insert(ProgressionDbHelper.ROLE, null, cv);

        for (String p : profile.getRole().getPermissions().getValue())
        {
            cv = new ContentValues();
            cv.put("role_id", profile.getRole().getId());
            cv.put("name", p);
            db.insert(ProgressionDbHelper.PERMISSION, null, cv);
        }

        if (profile.getRole().getEntityPermissions() != null)
        {
            for (EntityPermission ep : profile.getRole().getEntityPermissions())
            {
                cv = new ContentValues();
                cv.put("role_id", profile.getRole().getId());
                cv.put("name", ep.getEntityName());
                cv.put("createPerm", ep.isCreate());
                cv.put("updatePerm", ep.isUpdate());
                cv.put("deletePerm", ep.isDelete());
                cv.put("readPerm", ep.isRead());
                db.insert(ProgressionDbHelper.ENTITY_PERMISSION, null, cv);
            }
        }

        if (profile.getMobileConf() != null)
        {
            cv = new ContentValues();
            cv.put("version", profile.getMobileConf().getVersion());
            cv.put("conf_edit_password", profile.getMobileConf().getConfEditPassword());
            long mcid = db.insert(ProgressionDbHelper.MOBILE_CONF, null, cv);

            for (Property mcs : profile.getMobileConf().getMobileSettings().getProperty())
            {
                cv = new ContentValues();
                cv.put("mobile_conf_id", mcid);
                cv.put("name", mcs.getName());
                cv.put("value", (String) mcs.getValue());
                db.insert(ProgressionDbHelper.MOBILE_CONF_SETTINGS, null, cv);
            }
        }

        saveHumanResource(profile.getHumanResource());

        ProgressionDao.profile = profile;
    }

    private void saveHumanResource(HumanResource hr)
    {
        // Human Resource
        if (hr == null)
            return;

        synchronized (this)
        {
            ContentValues cv = new ContentValues(3);
            cv.put("label", hr.getLabel());
            cv.put("_id", hr.getId());
            if (hr.getDisponibilityRef() != null)
            {
                cv.put("disponibility_id", hr.getDisponibilityRef().getId());
            }
            if (hr.getTypeRef() != null)
            {
                cv.put("type_id", hr.getTypeRef().getId());
            }
            else
            {
                cv.putNull("type_id");
            }
            if (hr.getSignatureRef() != null)
            {
                cv.put("signature_uid", hr.getSignatureRef().getUID());
                cv.put("signature_id", hr.getSignatureRef().getId());
            }
            else
            {
                cv.putNull("signature_uid");
                cv.putNull("signature_id");
            }
            db.insert(ProgressionDbHelper.HUMAN_RESOURCE, null, cv);

            if (hr.getProperties() != null)
            {
                for (Property p : hr.getProperties().getProperty())
                {
                    cv = new ContentValues(3);
                    cv.put("hr_id", hr.getId());
                    cv.put("name", p.getName());
                    cv.put("value", String.valueOf(p.getValue()));
                    db.insert(ProgressionDbHelper.HUMAN_RESOURCE_PROP, null, cv);
                }
            }
        }
    }

    private void deleteTaskType(TaskType task)
    {
        synchronized (this)
        {
            try
            {
                db.execSQL("delete from " + ProgressionDbHelper.TASK_TYPE_PROP_DEF + " where property_group_id in "
                        + "(select _id from " + ProgressionDbHelper.TASK_TYPE_PROP_GROUP + " where task_type_id = ?)",
                        new Object[] { String.valueOf(task.getId()) });

                db.delete(ProgressionDbHelper.PROP_CONF, "task_type_id = ?",
                        new String[] { String.valueOf(task.getId()) });
                db.delete(ProgressionDbHelper.PROP_CONF_MANDATORY, "task_type_id = ?",
                        new String[] { String.valueOf(task.getId()) });
                db.delete(ProgressionDbHelper.TASK_TYPE_PROP_GROUP, "task_type_id = ?",
                        new String[] { String.valueOf(task.getId()) });
                db.delete(ProgressionDbHelper.TASK_PRIORITY, "task_type_id = ?",
                        new String[] { String.valueOf(task.getId()) });
                db.delete(ProgressionDbHelper.TASK_TYPE, "_id = ?", new String[] { String.valueOf(task.getId()) });
            }
            catch (Exception e)
            {
                log.error("Error delete : " + (task != null ? task.getLabel() : ""));
            }
        }
    }
}
