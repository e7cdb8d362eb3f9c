/*
 * Stand-in for javadz.beanutils.PropertyUtils, the Android repackaging of Apache Commons BeanUtils
 * (javadz.beanutils / javadz.beans) that no registry serves. Only what the app calls, handed on to
 * org.apache.commons.beanutils.
 */
package javadz.beanutils;

import java.lang.reflect.InvocationTargetException;

import javadz.beans.PropertyDescriptor;

public class PropertyUtils {

	public static Object getProperty(Object bean, String name)
			throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		return org.apache.commons.beanutils.PropertyUtils.getProperty(bean, name);
	}

	public static PropertyDescriptor[] getPropertyDescriptors(Object bean) {
		java.beans.PropertyDescriptor[] descs = org.apache.commons.beanutils.PropertyUtils.getPropertyDescriptors(bean);
		PropertyDescriptor[] result = new PropertyDescriptor[descs.length];
		for (int i = 0; i < descs.length; i++) {
			result[i] = new PropertyDescriptor(descs[i]);
		}
		return result;
	}
}
