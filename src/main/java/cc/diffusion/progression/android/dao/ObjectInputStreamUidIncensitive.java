package cc.diffusion.progression.android.dao;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import org.apache.log4j.Logger;

/**
 *
 * Object Input Stream that does not check the UID's of objects.
 * If the class in the object stream has changed, the object stream will not be compatible at all.
 * This implementation just return the current changed objects.
 */
public class ObjectInputStreamUidIncensitive  extends ObjectInputStream {

    private static Logger logger = Logger.getLogger(ObjectInputStreamUidIncensitive.class);

    public ObjectInputStreamUidIncensitive(InputStream in) throws IOException {
        super(in);
    }

    protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
        ObjectStreamClass resultClassDescriptor = super.readClassDescriptor();

        Class localClass; // the class in the local JVM that this descriptor represents.
        try {
            localClass = Class.forName(resultClassDescriptor.getName());
        } catch (ClassNotFoundException e) {
            logger.error("No local class for " + resultClassDescriptor.getName(), e);
            return resultClassDescriptor;
        }
        return ObjectStreamClass.lookup(localClass);

    }
}
