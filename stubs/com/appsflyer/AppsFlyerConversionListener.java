// Stand-in for the AppsFlyer SDK (not served by the registries here; attribution is an
// ad-measurement service, not rebuilt): the conversion data listener that init takes. The app
// takes no conversion data and passes none, so the stand-in declares none of its calls.
package com.appsflyer;

public interface AppsFlyerConversionListener {
}
