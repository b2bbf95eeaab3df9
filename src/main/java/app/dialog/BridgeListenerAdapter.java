package app.dialog;

import com.evsanor.monetize.common.widget.JavaScriptBridgeWebView;

/**
 * Empty implementation of JavaScriptBridgeWebView.f.
 */
public class BridgeListenerAdapter implements JavaScriptBridgeWebView.f {

}
