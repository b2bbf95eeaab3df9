package app.dialog;

import com.evsanor.monetize.common.widget.JavaScriptBridgeWebView;

/**
 * Empty implementation of JavaScriptBridgeWebView.BridgeListener.
 */
public class BridgeListenerAdapter implements JavaScriptBridgeWebView.BridgeListener {

}
