// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.CertificatesDialogParams): compile-only shell for the project's DefaultDialogHandler.java
// (WebView has no client certificate hook).
package com.teamdev.jxbrowser.chromium;

import java.util.List;

public interface CertificatesDialogParams {
    HostPortPair getHostPortPair();

    List<Certificate> getCertificates();

    void setSelectedCertificate(Certificate certificate);

    interface HostPortPair {
        String getHostPort();
    }
}
