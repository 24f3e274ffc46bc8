package com.zoho.log360.casb.crps.hash;

public record HashResult(String algorithm, String hash) {

	@Override
	public String toString() {
		return algorithm + ": " + hash;
	};
	
}
