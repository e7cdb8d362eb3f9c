package cc.diffusion.progression.android.utils;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

/**
 * Class that represents a software version
 * 
 * 
 */
public class Version implements Comparable<Version>, Serializable, Cloneable {

    private static final long serialVersionUID = 1945980997578924234L;
    /**
     * Major number
     */
    public int major;
    /**
     * Minor number
     */
    public int minor;
    /**
     * Revision number
     */
    public int revision;

    /**
     * Default Constructor
     * 
     * @param major
     *            the major reference
     * @param minor
     *            the minor reference
     * @param revision
     *            the revision reference
     */
    public Version(int major, int minor, int revision) {
        this.major = major;
        this.minor = minor;
        this.revision = revision;
    }

    /**
     * Creates a version by parsing a dotted string (major.minor.revision)
     * 
     * @param version
     *            the version reference
     */
    public Version(String version) {
        String[] parts = StringUtils.split(version, '.');
        if (parts.length > 0) {
            this.major = Integer.parseInt(parts[0]);
        }
        if (parts.length > 1) {
            this.minor = Integer.parseInt(parts[1]);
        }
        if (parts.length > 2) {
            this.revision = Integer.parseInt(parts[2]);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof Version) {
            Version ver = (Version) obj;
            if ((ver.major == this.major) && (ver.minor == this.minor) && (ver.revision == this.revision)) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        int result = major;
        result = 31 * result + minor;
        result = 31 * result + revision;
        return result;
    }

    /**
     * Compare this version with another
     * 
     * @param other
     *            the other Version reference to compare.
     */
    public int compareTo(String other) {
        return this.compareTo(new Version(other));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo(Version other) {

        // a null version is treated as greater than any version
        if (other == null) {
            return -1;
        }

        if ((other.major == this.major) && (other.minor == this.minor) && (other.revision == this.revision)) {
            return 0;
        }
        if ((other.major < this.major) || (other.major == this.major) && (other.minor < this.minor)
                || (other.major == this.major) && (other.minor == this.minor) && (other.revision < this.revision)) {
            return 1;
        }
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        StringBuilder bf = new StringBuilder();
        bf.append(major);
        bf.append(".");
        bf.append(minor);
        bf.append(".");
        bf.append(revision);
        return bf.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
