package com.zoho.log360.casb.crps.hash;

public class MD5HashProvider extends HashProvider {

	private static final MD5HashProvider INSTANCE = new MD5HashProvider();
	private static final String ALG = "MD5";

	public MD5HashProvider() {
		super(ALG);
	}

	public static MD5HashProvider getInstance() {
		return INSTANCE;
	}


	@Override
	public String getAlgorithm() {
		return ALG;
	}
}
