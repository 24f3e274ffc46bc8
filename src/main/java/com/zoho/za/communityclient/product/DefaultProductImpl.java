/*
 * Default ProductAdapter; it reports whatever product name CommonUtil supplies.
 */
package com.zoho.za.communityclient.product;

import com.manageengine.ads.fw.util.CommonUtil;

public class DefaultProductImpl implements ProductAdapter {

	@Override
	public String getProductName() {
		return CommonUtil.getProductName();
	}
}
