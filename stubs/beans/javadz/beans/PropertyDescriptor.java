/*
 * Stand-in for javadz.beans.PropertyDescriptor, the Android repackaging of java.beans that comes
 * with the javadz bean utilities, which no registry serves. It wraps the JDK's descriptor that
 * org.apache.commons.beanutils hands back.
 */
package javadz.beans;

import java.lang.reflect.Method;

public class PropertyDescriptor {

	private final java.beans.PropertyDescriptor descriptor;

	public PropertyDescriptor(java.beans.PropertyDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	public String getName() {
		return descriptor.getName();
	}

	public Method getReadMethod() {
		return descriptor.getReadMethod();
	}
}
