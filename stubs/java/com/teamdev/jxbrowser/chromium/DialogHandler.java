// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.DialogHandler): the page's dialogs, answered by the project's swing/DefaultDialogHandler.java.
// The WebView stand-in asks it for JavaScript alert, confirm and prompt; WebView has no hook for the others.
package com.teamdev.jxbrowser.chromium;

public interface DialogHandler {
    void onAlert(DialogParams params);

    CloseStatus onConfirmation(DialogParams params);

    CloseStatus onPrompt(PromptDialogParams params);

    CloseStatus onFileChooser(FileChooserParams params);

    CloseStatus onBeforeUnload(UnloadDialogParams params);

    CloseStatus onSelectCertificate(CertificatesDialogParams params);

    CloseStatus onReloadPostData(ReloadPostDataParams params);

    CloseStatus onColorChooser(ColorChooserParams params);
}
