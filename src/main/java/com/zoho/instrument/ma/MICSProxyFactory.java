/*
 * Builds dynamic proxies for the feature, field and view manager interfaces, each wrapped in a
 * small class that forwards every interface method to its proxy. Every proxied call lands in
 * MICSInvocHandler, which first applies a limit of 250 calls per second shared by all three kinds
 * of proxy. It then hands the method, its arguments, scope, group ID and service ID to
 * MICSHTTPInvoker and returns that result. Instances come from the static getInstance methods; the
 * no-argument constructors let subclasses such as MICSViewManager extend these classes.
 */
package com.zoho.instrument.ma;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

class MICSProxyFactory
{	
	static class FeatureManagerProxy implements IFeatureManager
	{
		
		private IFeatureManager fm;

		FeatureManagerProxy()
		{
			
		}
		/**
		 * The orgID argument becomes the handler's group ID; the proxy implements only
		 * IFeatureManager and is defined in that interface's class loader.
		 */
		private FeatureManagerProxy(Scope scope,long orgID, long serviceID)
		{
			InvocationHandler handler = new MICSInvocHandler(scope,orgID,serviceID);
			Class[] array = new Class[]{IFeatureManager.class};
			fm =(IFeatureManager)Proxy.newProxyInstance(IFeatureManager.class.getClassLoader(), array, handler);
		}
		/**
		 * Builds a new proxy and handler on each call, so instances share no state apart from the
		 * handler's static rate-limit buffer.
		 */
		static IFeatureManager getInstance(Scope scope,long orgID, long serviceID)  throws Exception
		{
			return new FeatureManagerProxy(scope,orgID,serviceID);			
		}
		public Feature getFeature(String featureName) 
		{
			return fm.getFeature(featureName);
		}
		public void addFeature(Feature feature) 
		{
			fm.addFeature(feature);
		}
		public void addFeatures(Set<Feature> features) 
		{
			fm.addFeatures(features);
		}
		public void updateFeature(Feature feature) 
		{
			fm.updateFeature(feature);
		}
		public void updateFeatures(Set<Feature> features) 
		{
			fm.updateFeatures(features);
		}
		public void deleteFeature(Feature feature) 
		{
			fm.deleteFeature(feature);
		}
		public void deleteFeatures(Set<Feature> features) 
		{
			fm.deleteFeatures(features);
		}
		public Set<Property> getProperties(Feature feature) 
		{
			return fm.getProperties(feature);
		}
		public void addProperty(Feature feature, Property property) 
		{
			fm.addProperty(feature, property);
		}
		public void addProperties(Feature feature, Set<Property> properties) 
		{
			fm.addProperties(feature, properties);
		}
		public void updateProperty(Feature feature, Property property) 
		{
			fm.updateProperty(feature, property);
		}
		public void updateProperties(Feature feature, Set<Property> properties) 
		{
			fm.updateProperties(feature, properties);
		}
		public void deleteProperty(Feature feature, Property property) 
		{
			fm.deleteProperty(feature, property);
		}
		public void deleteProperties(Feature feature, Set<Property> properties) 
		{
			fm.deleteProperties(feature, properties);
		}
	}
	static class FieldManagerProxy implements IFieldManager
	{
		private IFieldManager fm;
		private static final int BULK_CAPACITY = 1000;

		FieldManagerProxy()
		{
			
		}
		private FieldManagerProxy(Scope scope,long orgID, long serviceID)
		{
			InvocationHandler handler = new MICSInvocHandler(scope,orgID,serviceID);
			Class[] array = new Class[]{IFieldManager.class};
			fm =(IFieldManager)Proxy.newProxyInstance(IFieldManager.class.getClassLoader(), array, handler);
		}
		static IFieldManager getInstance(Scope scope,long orgID, long serviceID)  throws Exception
		{
			return new FieldManagerProxy(scope,orgID,serviceID);			
		}
		public Set<Field> getFields()
		{
			return fm.getFields();
		}
		public void addFields(Set<Field> fields)
		{
			fm.addFields(fields);
		}
		public void addField(Field field)
		{
			fm.addField(field);
		}
		public void updateFields(Set<Field> fields)
		{
			fm.updateFields(fields);
		}
		public void updateField(Field field)
		{
			fm.updateField(field);
		}
		public void deleteFields(Set<Field> fields)
		{
			fm.deleteFields(fields);
		}
		public void deleteField(Field field)
		{
			fm.deleteField(field);
		}
		
		/**
		 * Each setData overload forwards unchanged; the handler receives the reflected Method of
		 * this exact overload, so the chosen type reaches MICSHTTPInvoker along with the value.
		 */
		public void setData(String fieldName, long groupID, long value)
		{
			fm.setData(fieldName,groupID,value);
		}
		public void setData(String fieldName, long groupID, double value)
		{
			fm.setData(fieldName,groupID,value);
			
		}
		public void setData(String fieldName, long groupID, String value)
		{
			fm.setData(fieldName,groupID,value);
			
		}
		public void setData(String fieldName, long groupID, boolean value)
		{
			fm.setData(fieldName,groupID,value);
		}
		public void setData(String fieldName, long groupID, Date value)
		{
			fm.setData(fieldName,groupID,value);
		}
		public void setData(String fieldName, long groupID, List value)
		{
			fm.setData(fieldName,groupID,value);
		}
		public void setData(String fieldName, long groupID, FieldValue value)
		{
			fm.setData(fieldName,groupID,value);
		}
		/**
		 * Sends all values for one field in one proxied call, so it counts once against the
		 * 250-per-second limit rather than once per entry.
		 */
		public void setData(String fieldName, Map<Long, FieldValue> values)
		{
			fm.setData(fieldName,values);
		}
		public void deleteFieldValue(String fieldName, List<FieldValue> fieldValues)
		{
			fm.deleteFieldValue(fieldName,fieldValues);
		}
		public void deleteFieldValue(String fieldName, FieldValue fieldValue)
		{
			fm.deleteFieldValue(fieldName,fieldValue);
		}
	}
	
	static class ViewManagerProxy implements IViewManager
	{
		private IViewManager vm;
		
		ViewManagerProxy()
		{
			
		}
		private ViewManagerProxy(Scope scope,long orgID, long serviceID)
		{
			InvocationHandler handler = new MICSInvocHandler(scope,orgID,serviceID);
			Class[] array = new Class[]{IViewManager.class};
			vm =(IViewManager)Proxy.newProxyInstance(IViewManager.class.getClassLoader(), array, handler);
		}
		static IViewManager getInstance(Scope scope,long orgID, long serviceID)  throws Exception
		{
			return new ViewManagerProxy(scope,orgID,serviceID);			
		}		
		public void createView(View view) 
		{
			vm.createView(view);
		}

		public void updateView(View view) 
		{
			vm.updateView(view);
			
		}

		public void deleteView(View view) 
		{
			vm.deleteView(view);
		}

		public View getView(String viewID, ViewConfigMeta.DashBoard dashBoard)
		{
			return vm.getView(viewID,dashBoard);
		}

		public void saveAs(String createAsID, View view)
		{
			vm.saveAs(createAsID,view);
		}
		
	}
		
	/**
	 * Holds the scope, group ID and service ID fixed at construction; the timestamp ring in
	 * pointer and array is static and guarded by the class lock, so it counts calls from every
	 * handler together.
	 */
	private static class MICSInvocHandler implements InvocationHandler
	{
		private Scope scope;
		private long serviceID;
		private long groupID;
		
		private static Logger logger = Logger.getLogger(MICSInvocHandler.class.getName());
		
		private static int pointer = 0;
		private static long[] array = new long[250];
		public MICSInvocHandler(Scope scope,long groupID, long serviceID)
		{
			this.scope=scope;
			this.groupID=groupID;
			this.serviceID=serviceID;
		}
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
		{
			// Runs before any request is built, so a call over the limit fails without reaching
			// MICSHTTPInvoker; the RuntimeException from hit passes through the proxy unwrapped.
			hit();//throwing exception for 250 calls within one sec
			
			MICSHTTPInvoker invoker  = new MICSHTTPInvoker(method,serviceID,groupID,scope,args);
			return invoker.invoke();
		}

		static void hit() throws Exception //TODO make it as re-usable class
		{
			// Keeps the last 250 call times in a ring: each call advances pointer, writes its time
			// there, and reads the next slot, which holds the time written 249 calls earlier, or 0
			// if that slot is still empty.
			long time = System.currentTimeMillis();
			long prevTime=0;
			synchronized(MICSInvocHandler.class)
			{
				pointer++;
				pointer %= array.length;
				array[pointer]=time;
				prevTime= array[(pointer + 1)%array.length];
			}
			long diff = time - prevTime;
			// A gap under one second means this call and the 249 before it fell inside one second.
			// Example: if the call 249 back was at 10,000 ms and this one is at 10,900 ms, diff is
			// 900 and the call is rejected; at 11,000 ms diff is 1000 and it passes.
			if(diff<1000)
			{
				String msg = "MICSRequest Limit reached (>250/s). Time:"+time+" prevTime:"+prevTime+" diff:"+diff+" pointer:"+pointer;
				logger.info(msg);
				synchronized(MICSInvocHandler.class)
				{
					// Replacing the buffer with zeros restarts the window, so the next 249 calls
					// read 0 as prevTime and pass; pointer keeps its position.
					array=new long[250];
				}
				throw new RuntimeException(msg);
			}
		}
	}
}
