package com.zoho.za.communityclient.product;

/**
 * Names the host product to the community server. The class is chosen by the "product_adapter" community
 * property; DefaultProductImpl is used when that is unset.
 */
public interface ProductAdapter {

	String getProductName();
}
