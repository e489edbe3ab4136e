/*
 * Stand-in for the TIBCO library class com.tibco.neo.localized.MessageBundle,
 * which no registry serves: written from its callers in this project.
 */
package com.tibco.neo.localized;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Base of the <code>*MessageBundle</code> classes: fills their
 * <code>public static BundleMessage</code> fields from the resource bundle
 * named by their <code>BUNDLE_NAME</code> field.
 */
public abstract class MessageBundle {

	/**
	 * Sets every public static BundleMessage field of the class to the message
	 * whose key is the field's name. A missing key fails the class initialisation.
	 * 
	 * @param bundleClass the message bundle class
	 */
	protected static void initializeMessages(Class<?> bundleClass) {
		try {
			String name = (String) bundleClass.getField("BUNDLE_NAME").get(null); //$NON-NLS-1$
			ResourceBundle bundle = ResourceBundle.getBundle(name, Locale.getDefault(), bundleClass.getClassLoader());
			for (Field field : bundleClass.getFields()) {
				if (Modifier.isStatic(field.getModifiers()) && field.getType() == BundleMessage.class) {
					field.set(null, new BundleMessage(bundle.getString(field.getName())));
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
