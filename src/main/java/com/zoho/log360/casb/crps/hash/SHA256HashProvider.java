package com.zoho.log360.casb.crps.hash;

public class SHA256HashProvider extends HashProvider {

	private static final SHA256HashProvider INSTANCE = new SHA256HashProvider();
	private static final String ALG = "SHA-256";

	public SHA256HashProvider() {
		super(ALG);
	}

	public static SHA256HashProvider getInstance() {
		return INSTANCE;
	}


	@Override
	public String getAlgorithm() {
		return ALG;
	}
}
