/*
 * A user profile record that ties together a company object, a human resource, a user reference, a
 * role, a mobile configuration and a language string. All of these are plain fields set and read
 * through accessors, and the record reports its type as PROFILE. Clone support returns a
 * field-by-field copy.
 */
package cc.diffusion.progression.ws.mobile.auth;

import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.conf.MobileConf;
import cc.diffusion.progression.ws.mobile.resource.HumanResource;

public class Profile extends Record implements Cloneable {

    protected Cie cie;
    protected HumanResource humanResource;
    protected RecordRef userRef;
    protected Role role;
    protected MobileConf mobileConf;
    
    protected String language;

    public Role getRole() {
		return role;
	}

	public void setRole(Role role) {
		this.role = role;
	}

	public MobileConf getMobileConf() {
		return mobileConf;
	}

	public void setMobileConf(MobileConf mobileConf) {
		this.mobileConf = mobileConf;
	}

	public Cie getCie() {
        return cie;
    }

    public void setCie(Cie value) {
        this.cie = value;
    }

    public HumanResource getHumanResource() {
        return humanResource;
    }

    public void setHumanResource(HumanResource value) {
        this.humanResource = value;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String value) {
        this.language = value;
    }
     
    public RecordRef getUserRef() {
        return userRef;
    }

    public void setUserRef(RecordRef userRef) {
        this.userRef = userRef;
    }

	@Override
	public RecordType getRecordType() {
		return RecordType.PROFILE;
	}
	
    /**
     * Object.clone makes a shallow copy, so the clone shares the same Cie, HumanResource, Role and
     * MobileConf instances as the original. Implementing Cloneable keeps super.clone() from
     * throwing.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
