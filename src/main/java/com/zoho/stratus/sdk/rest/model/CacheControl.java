/*
 * Models an HTTP Cache-Control header as a set of directive flags, field-name lists and second
 * counts. Values come from the fluent Builder, or from builder(String) and of, which split a
 * header string into directives and call the matching Builder setters; build() then copies the
 * builder's state into a CacheControl. toString renders the directives back into header text on
 * first use and keeps the result in headerValue. The integer directives use -1 for "absent", and
 * all four seconds setters clamp their input to MAX_AGE.
 */
package com.zoho.stratus.sdk.rest.model;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public final class CacheControl {

  /**
   * Renders as "no-cache" because only the noCache flag is set and its field list is empty, so no
   * quoted value follows.
   */
  public static final CacheControl NO_CACHE = new Builder().noCache().build();

  /**
   * Upper bound for the four seconds values: 364 days, which is 364 × 86,400 = 31,449,600 seconds.
   * Larger inputs are clamped to this by the Builder setters.
   */
  private static final int MAX_AGE =
      (int) Duration.ofDays(364).getSeconds();
  private final boolean publicFlag;
  private final boolean privateFlag;
  private final List<String> privateFields;
  private final boolean noCache;
  private final List<String> noCacheFields;
  private final boolean noStore;
  /**
   * -1 means the directive is absent, here and in the three int fields below; headerValue leaves
   * out any of them that hold -1, while 0 is still written, as max-age=0.
   */
  private final int maxAgeSeconds;
  private final int sMaxAgeSeconds;
  private final int maxStaleSeconds;
  private final int minFreshSeconds;
  private final boolean mustRevalidate;
  private final boolean proxyRevalidate;
  private final boolean immutable;
  private final boolean noTransform;
  private final boolean onlyIfCached;
  /**
   * Cache of the rendered header text; it is not final because toString assigns it on first use.
   */
  private String headerValue;

  /**
   * Starts from a default Builder, so every accessor reports the defaults (false, -1, empty
   * lists). The given text is then stored, and toString returns it unchanged instead of rendering
   * directives; of(String) is the path that parses the text into directives.
   */
  public CacheControl(String header) {
    this(builder());
    this.headerValue = header;
  }

  public CacheControl(Builder builder) {
    this.publicFlag = builder.publicFlag;
    this.privateFlag = builder.privateFlag;
    this.privateFields = builder.privateFields;
    this.noCache = builder.noCache;
    this.noCacheFields = builder.noCacheFields;
    this.noStore = builder.noStore;
    this.maxAgeSeconds = builder.maxAgeSeconds;
    this.sMaxAgeSeconds = builder.sMaxAgeSeconds;
    this.maxStaleSeconds = builder.maxStaleSeconds;
    this.minFreshSeconds = builder.minFreshSeconds;
    this.mustRevalidate = builder.mustRevalidate;
    this.proxyRevalidate = builder.proxyRevalidate;
    this.immutable = builder.immutable;
    this.noTransform = builder.noTransform;
    this.onlyIfCached = builder.onlyIfCached;
  }

  public boolean isPublic() {
    return publicFlag;
  }

  public boolean isPrivate() {
    return privateFlag;
  }

  public List<String> getPrivateFields() {
    return privateFields;
  }

  public boolean isNoCache() {
    return noCache;
  }

  public List<String> getNoCacheFields() {
    return noCacheFields;
  }

  public boolean isNoStore() {
    return noStore;
  }

  public int getMaxAge() {
    return maxAgeSeconds;
  }

  public int getSMaxAge() {
    return sMaxAgeSeconds;
  }

  public int getMaxStaleSeconds() {
    return maxStaleSeconds;
  }

  public int getMinFreshSeconds() {
    return minFreshSeconds;
  }

  public boolean isMustRevalidate() {
    return mustRevalidate;
  }

  public boolean isProxyRevalidate() {
    return proxyRevalidate;
  }

  public boolean isImmutable() {
    return immutable;
  }

  public boolean isNoTransform() {
    return noTransform;
  }

  public boolean isOnlyIfCached() {
    return onlyIfCached;
  }

  /**
   * Returns the cache directives of {@code this}, in the same form as they appear in the {@code
   * Cache-Control} HTTP response header.
   */
  @Override
  public String toString() {
    // The field is read once into a local so the null check and the return see the same value;
    // when it is null, the directives are rendered and stored for later calls.
    String result = headerValue;
    return result != null ? result : (this.headerValue = headerValue());
  }

  /**
   * Emits directives in a fixed order, whatever order they were set or parsed in, joined by ", ".
   * Example: noCache with noCacheFields ["Set-Cookie", "X-Foo"] plus maxAge(60) renders as
   * no-cache="Set-Cookie, X-Foo", max-age=60.
   */
  private String headerValue() {
    StringBuilder result = new StringBuilder();
    if (isPublic()) {
      appendWithSeparator(result, "public");
    }
    if (isPrivate()) {
      // With an empty field list, buildListValue returns "" and only the bare directive name is
      // written.
      appendQuotedWithSeparator(result, "private", buildListValue(getPrivateFields()));
    }
    if (isNoCache()) {
      appendQuotedWithSeparator(result, "no-cache", buildListValue(getNoCacheFields()));
    }
    if (isNoStore()) {
      appendWithSeparator(result, "no-store");
    }
    if (getMaxAge() != -1) {
      appendWithSeparator(result, "max-age", getMaxAge());
    }
    if (getSMaxAge() != -1) {
      appendWithSeparator(result, "s-maxage", getSMaxAge());
    }
    if (getMaxStaleSeconds() != -1) {
      appendWithSeparator(result, "max-stale", getMaxStaleSeconds());
    }
    if (getMinFreshSeconds() != -1) {
      appendWithSeparator(result, "min-fresh", getMinFreshSeconds());
    }
    if (isMustRevalidate()) {
      appendWithSeparator(result, "must-revalidate");
    }
    if (isProxyRevalidate()) {
      appendWithSeparator(result, "proxy-revalidate");
    }
    if (isImmutable()) {
      appendWithSeparator(result, "immutable");
    }
    if (isNoTransform()) {
      appendWithSeparator(result, "no-transform");
    }
    if (isOnlyIfCached()) {
      appendWithSeparator(result, "only-if-cached");
    }
    return result.toString();
  }

  /**
   * Writes the ", " separator only when the buffer already has content, so the first directive has
   * no leading comma.
   */
  private void appendWithSeparator(StringBuilder b, String field) {
    if (b.length() > 0) {
      b.append(", ");
    }
    b.append(field);
  }

  /**
   * Writes name="value" only for a non-empty value; a null or empty value leaves just the name.
   */
  private void appendQuotedWithSeparator(StringBuilder b, String field, String value) {
    appendWithSeparator(b, field);
    if (value != null && !value.isEmpty()) {
      b.append("=\"").append(value).append("\"");
    }
  }

  private void appendWithSeparator(StringBuilder b, String field, int value) {
    appendWithSeparator(b, field);
    b.append("=").append(value);
  }

  /**
   * Joins field names with the same separator helper, so ["a", "b"] becomes a, b.
   */
  private String buildListValue(List<String> values) {
    StringBuilder b = new StringBuilder();
    for (String value : values) {
      appendWithSeparator(b, value);
    }
    return b.toString();
  }

  /**
   * Parse a {@code Cache-Control} header.
   */
  public static CacheControl of(String headerValue) {
    // Unrecognised directives are skipped by builder(String), so they produce no error here.
    Builder builder = CacheControl.builder(headerValue);
    return builder.build();
  }

  public static CacheControl.Builder builder() {
    return new Builder();
  }

  /**
   * Reads one directive per pass: a name up to '=', ',' or ';', then, after '=', either a quoted
   * value up to the next '"' or an unquoted value up to the next ',' or ';'. Trace for
   * no-cache="a, b", max-age=60: the name no-cache stops at '=', the quoted value is a, b, and pos
   * lands on the following ','. The next pass reads an empty name there, which matches nothing.
   * The last pass reads max-age with value 60.
   */
  public static CacheControl.Builder builder(String headerValue) {
    Builder builder = builder();
    // pos is advanced only inside the body; every branch moves it forward by at least one, which
    // guarantees the loop ends.
    for (int pos = 0; pos < headerValue.length(); ) {
      int tokenStart = pos;
      pos = skipUntil(headerValue, pos, "=,;");
      String directive = headerValue.substring(tokenStart, pos).trim();
      String parameter = null;
      // At the end of input, or at ',' or ';', the directive has no parameter; the increment steps
      // past the separator, or past the end, which stops the loop.
      if (pos == headerValue.length() || headerValue.charAt(pos) == ',' || headerValue.charAt(pos) == ';') {
        pos++;
      } else {
        // Steps over the '=' and then over any spaces or tabs before the value.
        pos++;
        pos = skipWhitespace(headerValue, pos);
        if (pos < headerValue.length() && headerValue.charAt(pos) == '\"') {
          // Quoted string.
          pos++;
          int parameterStart = pos;
          // An unclosed quote makes the value run to the end of input; the pos++ that follows then
          // moves past the end and stops the loop.
          pos = skipUntil(headerValue, pos, "\"");
          parameter = headerValue.substring(parameterStart, pos);
          pos++;
        } else {
          // Unquoted string.
          int parameterStart = pos;
          pos = skipUntil(headerValue, pos, ",;");
          parameter = headerValue.substring(parameterStart, pos).trim();
        }
      }

      // Names are matched case-sensitively, except max-stale, min-fresh, only-if-cached and
      // immutable, which use equalsIgnoreCase.
      if ("public".equals(directive)) {
        builder.publicCache();
      } else if ("private".equals(directive)) {
        builder.privateCache();
        if (parameter != null) {
          // Adds the comma-separated names directly to the builder's list, so "a, b" adds "a" and
          // "b".
          readFieldNames(builder.privateFields, parameter);
        }
      } else if ("no-cache".equals(directive)) {
        builder.noCache();
        if (parameter != null) {
          readFieldNames(builder.noCacheFields, parameter);
        }
      } else if ("no-store".equals(directive)) {
        builder.noStore();
      } else if ("no-transform".equals(directive)) {
        builder.noTransform();
      } else if ("must-revalidate".equals(directive)) {
        builder.mustRevalidate();
      } else if ("proxy-revalidate".equals(directive)) {
        builder.proxyRevalidate();
      } else if ("max-stale".equalsIgnoreCase(directive)) {
        // A bare max-stale has a null parameter, so parseSeconds falls back to Integer.MAX_VALUE,
        // which maxStale then clamps to 31,449,600.
        builder.maxStale(parseSeconds(parameter, Integer.MAX_VALUE));
      } else if ("min-fresh".equalsIgnoreCase(directive)) {
        // A missing or non-numeric value gives -1 and leaves the directive unset. Negative numbers
        // come back as 0, so the setter's negative check is never hit from parsed input.
        int seconds = parseSeconds(parameter, -1);
        if (seconds != -1) {
          builder.minFresh(seconds);
        }
      } else if ("only-if-cached".equalsIgnoreCase(directive)) {
        builder.onlyIfCached();
      } else if ("max-age".equals(directive)) {
        // Example: max-age=99999999 parses to 99999999, and maxAge clamps it to 31,449,600.
        int seconds = parseSeconds(parameter, -1);
        if (seconds != -1) {
          builder.maxAge(seconds);
        }
      } else if ("s-maxage".equals(directive)) {
        int seconds = parseSeconds(parameter, -1);
        if (seconds != -1) {
          builder.sMaxAge(seconds);
        }
      } else if ("immutable".equalsIgnoreCase(directive)) {
        builder.immutable();
      }
    }
    return builder;
  }

  /**
   * Returns the next index in {@code input} at or after {@code pos} that contains a character from
   * {@code characters}. Returns the input length if none of the requested characters can be found.
   */
  private static int skipUntil(String input, int pos, String characters) {
    for (; pos < input.length(); pos++) {
      if (characters.indexOf(input.charAt(pos)) != -1) {
        break;
      }
    }
    return pos;
  }

  /**
   * Returns the index of the next character in {@code input} at or after {@code pos} that is not a
   * space or tab. Returns the input length if there is none.
   */
  private static int skipWhitespace(String input, int pos) {
    for (; pos < input.length(); pos++) {
      char c = input.charAt(pos);
      if (c != ' ' && c != '\t') {
        break;
      }
    }
    return pos;
  }

  /**
   * Saturates to the int range: values above Integer.MAX_VALUE become Integer.MAX_VALUE, and
   * negatives become 0. Null or non-numeric text makes Long.parseLong throw NumberFormatException
   * and returns defaultValue; for example "-5" gives 0 and "abc" gives defaultValue.
   */
  private static int parseSeconds(String value, int defaultValue) {
    try {
      long seconds = Long.parseLong(value);
      if (seconds > Integer.MAX_VALUE) {
        return Integer.MAX_VALUE;
      } else if (seconds < 0) {
        return 0;
      } else {
        return (int) seconds;
      }
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  /**
   * Adds each comma-separated piece, trimmed, so "a, ,b" adds "a", "" and "b". The loop handles
   * every piece before the last comma, and the remaining piece, or the whole token when there is
   * no comma, is added after the loop.
   */
  private static void readFieldNames(List<String> fieldNames, String token) {
    char delimiter = ',';
    int off = 0;
    int next = 0;
    while ((next = token.indexOf(delimiter, off)) != -1) {
      String s = token.substring(off, next).trim();
      fieldNames.add(s);
      off = next + 1;
    }
    if (off == 0) {
      fieldNames.add(token.trim());
    } else {
      fieldNames.add(token.substring(off).trim());
    }
  }

  /**
   * Builds a {@code Cache-Control} request header.
   */
  public static final class Builder {

    /**
     * Defaults are flags false, lists empty and mutable, and seconds -1 for unset; the parser
     * appends straight into the two lists.
     */
    boolean publicFlag = false;
    boolean privateFlag = false;
    List<String> privateFields = new ArrayList<>();
    boolean noCache = false;
    List<String> noCacheFields = new ArrayList<>();
    boolean noStore = false;
    int maxAgeSeconds = -1;
    int sMaxAgeSeconds = -1;
    int maxStaleSeconds = -1;
    int minFreshSeconds = -1;
    boolean mustRevalidate = false;
    boolean proxyRevalidate = false;
    boolean immutable = false;
    boolean noTransform = false;
    boolean onlyIfCached = false;

    /**
     * The constructor is private, so instances come only from CacheControl.builder() or
     * builder(String).
     */
    private Builder() {
    }

    public Builder publicCache() {
      publicFlag = true;
      return this;
    }

    public Builder privateCache() {
      privateFlag = true;
      return this;
    }

    /**
     * Replaces the list instead of appending to it.
     */
    public Builder privateFields(List<String> fields) {
      privateFields = fields;
      return this;
    }

    public Builder noCache() {
      noCache = true;
      return this;
    }

    public Builder noCacheFields(List<String> fields) {
      noCacheFields = fields;
      return this;
    }

    public Builder noStore() {
      noStore = true;
      return this;
    }

    /**
     * Throws IllegalArgumentException for negatives and clamps values above MAX_AGE, so 40,000,000
     * is stored as 31,449,600. The other three seconds setters apply the same rule.
     */
    public Builder maxAge(int maxAge) {
      if (maxAge < 0) {
        throw new IllegalArgumentException("max-age cannot be less than zero");
      }
      maxAgeSeconds = maxAge > MAX_AGE ? MAX_AGE : maxAge;
      return this;
    }

    public Builder sMaxAge(int sMaxAge) {
      if (sMaxAge < 0) {
        throw new IllegalArgumentException("s-maxage cannot be less than zero");
      }
      sMaxAgeSeconds = sMaxAge > MAX_AGE ? MAX_AGE : sMaxAge;
      return this;
    }

    public Builder maxStale(int maxStaleInSeconds) {
      if (maxStaleInSeconds < 0) {
        throw new IllegalArgumentException("max-stale cannot be less than zero");
      }
      maxStaleSeconds = maxStaleInSeconds > MAX_AGE ? MAX_AGE : maxStaleInSeconds;
      return this;
    }

    public Builder minFresh(int minFreshInSeconds) {
      if (minFreshInSeconds < 0) {
        throw new IllegalArgumentException("min-fresh cannot be less than zero");
      }
      minFreshSeconds = minFreshInSeconds > MAX_AGE ? MAX_AGE : minFreshInSeconds;
      return this;
    }

    public Builder mustRevalidate() {
      mustRevalidate = true;
      return this;
    }

    public Builder proxyRevalidate() {
      proxyRevalidate = true;
      return this;
    }

    public Builder immutable() {
      immutable = true;
      return this;
    }

    public Builder noTransform() {
      noTransform = true;
      return this;
    }

    public Builder onlyIfCached() {
      onlyIfCached = true;
      return this;
    }

    /**
     * Each call returns a new CacheControl built from the builder's current state.
     */
    public CacheControl build() {
      return new CacheControl(this);
    }
  }
}
