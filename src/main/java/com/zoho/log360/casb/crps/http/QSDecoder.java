package com.zoho.log360.casb.crps.http;

import io.netty.handler.codec.http.QueryStringDecoder;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public class QSDecoder {

	private final QueryStringDecoder queryStringDecoder;

	public QSDecoder(final String uri) {
		this.queryStringDecoder = new QueryStringDecoder(uri);
	}

	public QSDecoder(final String uri, final boolean hasPath) {
		this.queryStringDecoder = new QueryStringDecoder(uri, hasPath);
	}

	public Optional<String> param(final String paramName) {
		return Optional.ofNullable(queryStringDecoder.parameters().get(paramName))
				.map(List::stream)
				.flatMap(Stream::findAny)
				.filter(s -> !s.isBlank());
	}
}
