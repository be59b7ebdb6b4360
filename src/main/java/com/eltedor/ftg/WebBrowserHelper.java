package com.eltedor.ftg;

import android.webkit.WebView;

import java.util.Locale;

public class WebBrowserHelper {
  /**
   *  Sets web page zoom level
   */
  public static void setZoom(WebView webView, int nPercent) {
    try {
      // SET ZOOM LEVEL OF THE PAGE BODY (CSS needs a dot as decimal separator)
      String strValue = String.format(Locale.US, "%f", nPercent/100.0);
      String strJsCommand = "javascript:(function() { document.body.style.zoom = '";
      strJsCommand += strValue;
      strJsCommand += "'; })()";
      
      if (strJsCommand != null && strJsCommand.length() > 0) {
        webView.loadUrl(strJsCommand);
      }
    } catch (Exception e) {
      // TODO: handle exception
    }
  }
  
}
