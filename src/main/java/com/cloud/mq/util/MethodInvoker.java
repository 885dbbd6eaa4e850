package com.cloud.mq.util;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

/**
 * One service method bound to the object it runs on. The args of a request, as fastjson parsed
 * them, are converted to the method's parameter types before the call.
 */
public class MethodInvoker {
	private Method method;
	private Object target;
	private Type[] args;

	public MethodInvoker(Method method, Object target) {
		this.method = method;
		this.target = target;
		this.args = method.getGenericParameterTypes();
	}

	/**
	 * The method's parameter types.
	 */
	public Type[] getArgs() {
		return args;
	}

	/**
	 * True when the values fit the parameters: as many of them, each convertible to its type.
	 */
	public boolean checkArgValues(Object[] values) {
		try {
			convert(values);
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * Calls the method with the converted values. An exception of the method itself is thrown on
	 * with its own message.
	 */
	public Object invoke(Object[] values) {
		try {
			return method.invoke(target, convert(values));
		} catch (InvocationTargetException e) {
			Throwable cause = e.getTargetException();
			if ( cause instanceof RuntimeException ) 
				throw (RuntimeException)cause;
			throw new RuntimeException(cause.getMessage(), cause);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
	
	private Object[] convert(Object[] values) {
		int count = values == null ? 0 : values.length;
		if ( count != args.length ) 
			throw new IllegalArgumentException(method.getName()+" takes "+args.length+" args, not "+count);
		
		Object[] converted = new Object[count];
		for(int i = 0; i < count; i++) {
			converted[i] = TypeUtils.cast(values[i], args[i], ParserConfig.getGlobalInstance());
			if ( converted[i] == null && args[i] instanceof Class && ((Class<?>)args[i]).isPrimitive() ) 
				throw new IllegalArgumentException("The arg "+i+" of "+method.getName()+" cannot be null");
		}
		return converted;
	}
}
