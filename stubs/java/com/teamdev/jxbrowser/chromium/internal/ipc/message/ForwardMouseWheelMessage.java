// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.internal.ipc.message.ForwardMouseWheelMessage): an IPC message of the project's com/teamdev files; nothing sends it here.
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class ForwardMouseWheelMessage extends Message {
    public int x;
    public int y;
    public int globalX;
    public int globalY;
    public int windowX;
    public int windowY;
    public int scrollType;
    public int unitsToScroll;
    public int modifiers;
    public int scrollbarPixelsPerLine;
    public boolean horizontalScroll;

    @Override
    public MessageType getType() {
        return MessageType.ForwardMouseWheel;
    }
}
