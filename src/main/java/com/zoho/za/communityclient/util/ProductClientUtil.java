/*
 * Lazily builds and caches one ProductAdapter. Its class is named by the product_adapter community
 * property, or defaults to DefaultProductImpl when that property is null, and it is created
 * through its no-argument constructor. getProductName delegates to that cached adapter.
 */
package com.zoho.za.communityclient.util;

import com.zoho.za.communityclient.CommunityHandler;
import com.zoho.za.communityclient.product.ProductAdapter;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ProductClientUtil { 
	
	private static final Logger LOGGER = Logger.getLogger(ProductClientUtil.class.getName());
	
	private static final String DEFAULT_PRODUCT_ADAPTER = "com.zoho.za.communityclient.product.DefaultProductImpl";
	
	private static ProductAdapter adapter = null;
	
	public static ProductAdapter getProductAdapter(){
		try {
			if(adapter == null){
				String className = CommunityHandler.getCommunityPropertyByKey("product_adapter");
				className = (className == null) ? DEFAULT_PRODUCT_ADAPTER : className;
				// If loading or construction fails, the error is logged and adapter stays null, so
				// the next call tries again.
				adapter = (ProductAdapter) Class.forName(className).getDeclaredConstructor().newInstance();
			}
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception while getting product adapter ", e);
		}
		return adapter;
	}
	
	public static String getProductName(){
		return getProductAdapter().getProductName();
	}
	
}
