// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.BeforeSendHeadersParams): a page load about to go out
// to the network (its callers read nothing from it).
package com.teamdev.jxbrowser.chromium;

public class BeforeSendHeadersParams {
    /**
     * Unlike JxBrowser's params, which carry request headers that can be changed, this stub
     * carries none, so a delegate cannot set a header here.
     */
    BeforeSendHeadersParams() {
    }
}
