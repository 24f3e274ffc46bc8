/*
 * Turns a proxied manager call into bytes and back using Java object serialization. A static block
 * maps each annotated method of the three manager interfaces to its MethodAnnotation id. compress
 * stores that id under "id" and each argument, converted by create, under its index as a string.
 * deCompress reverses both, looking the Method up by id and rebuilding domain objects from their
 * tagged maps. Reading goes through an ObjectInputStream that resolves only classes accepted by
 * isAllowedClass, and any serialization failure is logged and yields null.
 */
package com.zoho.instrument.ma;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PayloadFormatter
{
	private static BidirectionalMap<String, Method> methodMap = new BidirectionalMap<String, Method> ();
	private static Logger logger = Logger.getLogger(PayloadFormatter.class.getName());


	static
	{
		try
		{
			loadMethods(IFieldManager.class);
			loadMethods(IFeatureManager.class);
			loadMethods(IViewManager.class);
		}
		catch(Throwable t)
		{
			logger.log(Level.INFO, "MICS fieldmanagement static load failed",t);
		}
	}
	/**
	 * Every public method of the class must carry MethodAnnotation: otherwise getAnnotation
	 * returns null, the exception ends loading, and the static block only logs it, leaving this
	 * and any later interface partly unmapped.
	 */
	private static void loadMethods(Class clazz) throws Exception // No need to synchronize, as it will be called from static block only
	{
		java.lang.reflect.Method[] array = clazz.getMethods();
		for(java.lang.reflect.Method meth : array)
		{
			MethodAnnotation ma = meth.getAnnotation(MethodAnnotation.class);
			String id = ma.id();
			methodMap.put(id,meth);
		}
	}
	static byte[] compress(java.lang.reflect.Method method,Object...arguments) throws Exception
	{
		Map<String,Object> mainMap = new HashMap<String,Object>();
		// Example: a call with two arguments yields the keys "id", "0" and "1"; a null arguments
		// array adds only "id".
		mainMap.put("id", methodMap.getKey(method));
		int len = arguments==null?0:arguments.length;
		for(int i=0;i<len;i++)
		{
			Object object = arguments[i];
			Object fieldArg = create(object);
			mainMap.put(i+"", fieldArg);
		}
		return objectToByteArray(mainMap);
	}
	/**
	 * Recurses so nested collections and maps are converted at every level: collections become
	 * ArrayLists, maps become HashMaps with converted keys and values, and the six domain types
	 * become their asMap form; anything else, including null, is kept as given.
	 */
	public static Object create(Object object) throws Exception
	{
		if(object == null)
		{
			return null;
		}
		Object obj=null;
		if(object instanceof Collection)
		{
			obj=createForCollection((Collection) object);
		}
		else if(object instanceof Map)
		{  
			obj=createForMap((Map) object);
		}
		else
		{
			obj = createForObject(object);
		}
		return obj;
	}

	private static Map<Object,Object> createForMap(Map map) throws Exception
	{	
		Map<Object,Object> returnMap = new HashMap<Object,Object>();
		for (Iterator iterator = map.keySet().iterator(); iterator.hasNext();)
		{
			Object key = iterator.next();
			Object keyObj = create(key);
			Object valObj = create(map.get(key));
			returnMap.put(keyObj,valObj);
		}
		return returnMap;
	}

	private static List<Object> createForCollection(Collection col) throws Exception
	{
		List<Object> array = new ArrayList<Object>();
		for (Iterator iterator = col.iterator(); iterator.hasNext();)
		{
			Object obj = iterator.next();
			Object jo = create(obj);
			array.add(jo);
		}
		return array;
	}
	private static Object createForObject(Object obj) throws Exception
	{
		Object value = obj;
		if (obj instanceof Field)
		{ 
			value = ((Field)obj).asMap();
		}
		else if (obj instanceof View)
		{ 
			value = ((View)obj).asMap();
		}
		else if (obj instanceof Feature)
		{
			value = ((Feature)obj).asMap();
		}
		else if (obj instanceof Property)
		{
			value=((Property)obj).asMap();
		}
		else if (obj instanceof PropertyValue)
		{
			value = ((PropertyValue)obj).asMap();
		}
		else if (obj instanceof FieldValue)
		{
			value = ((FieldValue)obj).asMap();
		}
		return value;
		
	}
	/**
	 * Deserializes a payload built by compress into the called method's id and its arguments.
	 */
	public static ClassVO deCompress(byte[] data) throws Exception
	{
		Object mainObj = byteArrayToObject(data);
		Map<String,Object> mainMap= (Map<String,Object>)mainObj;
		// The parameter count comes from the Method, not the payload, so an index missing from the
		// map becomes a null argument.
		String methodID = mainMap.get("id").toString();
		Method method = methodMap.getValue(methodID);
		Class[] classArray = method.getParameterTypes();
		Object[] args = new Object[classArray.length];
		for(int i=0;i<args.length;i++)
		{
			Object jObj = mainMap.get(i+"");
			args[i]=deCompress(jObj);
			
		}
		return new ClassVO(method,methodID,args);
	}
	/**
	 * Maps and collections are rebuilt, and any other value, such as a String, Integer or Double,
	 * comes back as it is. Collections come back as a HashSet, so order and duplicates are lost.
	 */
	private static Object deCompress( Object jObj) throws Exception
	{
		Object value=null;
		if(jObj instanceof  Map)
		{
			value = deCompressMap((Map)jObj);
		}
		else if(jObj instanceof Collection)
		{
			Set<Object> returnValue = new HashSet<Object>();
			for (Iterator iterator = ((Collection) jObj).iterator(); iterator.hasNext();) 
			{
				Object oneValue = deCompress(iterator.next());
				returnValue.add(oneValue);
			}
			value = returnValue;
		}
		else if(jObj instanceof Long)
		{
			value = Long.parseLong(jObj+"");
		}
		else if(jObj instanceof Boolean)
		{
			value = Boolean.parseBoolean(jObj+"");
		}
		else
		{
			value = jObj;
		}
		return value;		
	}
	/**
	 * The class stored under "-1" by each asMap decides which type rebuilds itself; only these
	 * four are handled, and a map with another tag or none gives null.
	 */
	private static Object deCompressMap(Map obj) throws Exception
	{
		Class clazz = (Class)obj.get("-1");
		Object valObject = null;
		if(clazz==Feature.class)
		{
			valObject = new Feature().loadValues(obj);
		}
		else if(clazz==View.class)
		{
			valObject = new View().loadValues(obj);	
		}
		else if(clazz==Field.class)
		{
			valObject = new Field().loadValues(obj);	
		}
		else if(clazz==FieldValue.class)
		{
			valObject = new FieldValue().loadValues(obj);
		}
		return valObject;
	}
	static Object deCompress(Class clazz,byte[] bytes) throws Exception		
	{
		
		// "void" is the name of void.class, so a method with no return value reads no bytes and
		// returns null.
		if(clazz.getName().equals("void"))
		{
			return null;
		}
		Object jObj = byteArrayToObject(bytes);
		return deCompress(jObj);
	}
	
	/**
	 * Returns null instead of throwing when any value in the graph can't be serialized; the stream
	 * is closed either way.
	 */
	public static byte[] objectToByteArray(Object obj)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = null;
		try
		{
			oos = new ObjectOutputStream(bos);
			oos.writeObject(obj);
			oos.flush();
			return bos.toByteArray();
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Excp while serializing mics field. Obj="+obj,e);
			return null;
		}
		finally
		{
			try
			{
				if(oos!=null)oos.close();
				
			}catch(Exception c)
			{
				logger.log(Level.INFO, "Excp while serializing mics field, cant close stream",c);
			}
		}
	}
	public static Object byteArrayToObject(byte[] data)
	{
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		ObjectInputStream ois = null;
		try
		{
			ois = new ObjectInputStream(bis)
			{
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
				{
					String name = desc.getName();
					// Each class named in the stream, including those of nested objects and Class
					// values such as the "-1" tags, is checked before it is loaded; a rejection
					// surfaces as InvalidClassException, which the catch below turns into a logged
					// null.
					if(!isAllowedClass(name))
					{
						throw new InvalidClassException(name, "Unexpected class in mics payload");
					}
					return super.resolveClass(desc);
				}
			};
			return ois.readObject();			
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Excp while de-serializing mics field. byte[]="+data,e);
			return null;
		}
		finally
		{
			try
			{
				if(ois!=null)ois.close();
				
			}catch(Exception c)
			{
				logger.log(Level.INFO, "Excp while de-serializing mics field, cant close stream",c);
			}
		}
	}
	private static boolean isAllowedClass(String name)
	{
		// Array names are unwrapped first: "[[Ljava.util.HashMap;" loses both brackets and the L
		// and ; wrapper to become java.util.HashMap, while a primitive array such as "[I" leaves a
		// single letter and is accepted.
		String className = name;
		boolean isArray = false;
		while(className.startsWith("["))
		{
			className = className.substring(1);
			isArray = true;
		}
		if(isArray)
		{
			if(className.length()==1)
			{
				return true;
			}
			if(className.startsWith("L") && className.endsWith(";"))
			{
				className = className.substring(1, className.length()-1);
			}
		}
		if(className.startsWith("java.lang."))
		{
			// Only classes directly in java.lang pass: java.lang.Long has no further dot after the
			// prefix, while java.lang.reflect.Method does and is refused.
			return className.indexOf('.', "java.lang.".length()) < 0;
		}
		String ownName = PayloadFormatter.class.getName();
		// Keeps the package name with its trailing dot, so com.zoho.instrument.ma.Feature matches
		// but a package that merely starts with the same letters does not.
		String ownPackage = ownName.substring(0, ownName.lastIndexOf('.')+1);
		return className.startsWith("java.util.") || className.startsWith("java.math.") || className.startsWith(ownPackage);
	}
	public static class ClassVO
	{
		public Object[] args;
		public String methodid;
		public ClassVO(Method method,String methodid,Object[] args)
		{
			this.args=args;
			this.methodid=methodid;
		}
		public String getMethodID()
		{
			return methodid;
		}
		/**
		 * Indexes follow the method's parameter order; an index outside it throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public Object getArg(int i) throws Exception
		{
			return args[i];
		}
		@Override
		public String toString()
		{
			return "ClassVO [args=" + Arrays.toString(args) + ", methodid="
					+ methodid + "]";
		}
		
	}
}
