/*
 * Public-field holder for screenshot, page source, current URL and error strings.
 */
package com.draralio.testengine.executor.session;

public class PageContextResponse {
    public String screenshot;
    public String pageSource;
    public String currentUrl;
    public String error;
}
