// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.PromptDialogParams): a JavaScript prompt; the dialog handler sets the text entered.
package com.teamdev.jxbrowser.chromium;

public class PromptDialogParams extends DialogParams {
    private String mPromptText;

    PromptDialogParams(String url, String message, String defaultText) {
        super(url, message);
        mPromptText = defaultText;
    }

    public String getPromptText() {
        return mPromptText;
    }

    public void setPromptText(String text) {
        mPromptText = text;
    }
}
