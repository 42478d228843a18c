/*
 * Looks up a public method by its name and the runtime classes of the arguments, then invokes it
 * on the target or, for tryInvokeStatic, with no target.
 */
package com.Evsalix.LiveBible.util;

import java.lang.reflect.Method;

/**
 * Calls methods that may not exist on older platforms; every failure gives null.
 */
public class ReflectionUtils {

	public static Object tryInvoke(Object target, String methodName, Object... args) {
		if (target == null) {
			return null;
		}
		return invoke(target.getClass(), target, methodName, args);
	}

	public static Object tryInvokeStatic(Class<?> cls, String methodName, Object... args) {
		return invoke(cls, null, methodName, args);
	}

	private static Object invoke(Class<?> cls, Object target, String methodName, Object[] args) {
		try {
			Class<?>[] types = new Class<?>[args.length];
			for (int i = 0; i < args.length; i++) {
				types[i] = args[i].getClass();
			}
			Method method = cls.getMethod(methodName, types);
			return method.invoke(target, args);
		} catch (Throwable e) {
			return null;
		}
	}
}
