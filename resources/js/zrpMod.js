// The proxy's script for proxied pages and their workers (served at rpadmin.<proxy domain>/log360/casb/crps/
// windowMod.js and workerMod.js; the proxy puts its domain in place of zrpReverseProxyDomain). It sends the
// absolute URLs that scripts fetch or open through the proxy: https://<host>.<proxy domain>/...
var ZRP_MOD = (function (scope) {
  var PROXY_DOMAIN = 'zrpReverseProxyDomain';

  function proxify(url) {
    var target = new URL(String(url), scope.location.href);
    if ((target.protocol === 'http:' || target.protocol === 'https:') && !target.hostname.endsWith('.' + PROXY_DOMAIN)) {
      target.protocol = 'https:';
      target.hostname = target.hostname + '.' + PROXY_DOMAIN;
      target.port = '';
    }
    return target.href;
  }

  var nativeFetch = scope.fetch;
  if (nativeFetch) {
    scope.fetch = function (input, init) {
      return nativeFetch.call(this, input instanceof Request ? new Request(proxify(input.url), input) : proxify(input), init);
    };
  }
  if (scope.XMLHttpRequest) {
    var nativeOpen = scope.XMLHttpRequest.prototype.open;
    scope.XMLHttpRequest.prototype.open = function (method, url) {
      arguments[1] = proxify(url);
      return nativeOpen.apply(this, arguments);
    };
  }
  if (scope.open) {
    var nativeWindowOpen = scope.open;
    scope.open = function (url) {
      arguments[0] = url ? proxify(url) : url;
      return nativeWindowOpen.apply(this, arguments);
    };
  }
  return { proxify: proxify };
})(globalThis);
