package com.teamdev.jxbrowser.chromium.swing.internal;

import com.teamdev.jxbrowser.chromium.internal.ipc.message.ForwardMouseWheelMessage;

import java.awt.Point;
import java.awt.event.MouseWheelEvent;

class DisplayWatcherClosure {
    final LightWeightWidget widget;

    DisplayWatcherClosure(LightWeightWidget widget) {
        this.widget = widget;
    }

    /** Forward the MouseWheel event supplied
     * @param e the non-null MouseWheelEvent event to be forwarded
     */
    public void forward(final MouseWheelEvent e)
    {
        // Defaults to 25 pixels per scroll line.
        forward(e, 25 /* px per line */ );
    }

    /** Forward the MouseEvent supplied, with the specified scroll bar
     * pixels per line.
     * @param e the non-null MouseWheelEvent event to be forwarded
     * @param scrollbarPixelsPerLine the scroll bar pixels per line to send
     */
    public void forward(final MouseWheelEvent e, final int scrollbarPixelsPerLine)
    {
        send(createMessage(e, scrollbarPixelsPerLine));
    }

    protected ForwardMouseWheelMessage createMessage(final MouseWheelEvent e, final int scrollbarPixelsPerLine)
    {
        // Its x and y go out as windowX/windowY and are never scaled below.
        final Point p = LightWeightWidget.access$37800(widget, e.getComponent());
        int windowX = p.x;
        int windowY = p.y;
        int x = e.getX();
        int y = e.getY();
        int globalX = e.getX();
        int globalY = e.getY();
        // The sign is flipped relative to Swing, which reports positive units when scrolling down.
        // For example, 3 becomes -3.
        int unitsToScroll = -e.getUnitsToScroll();
        int scrollType = e.getScrollType();
        int modifiers = e.getModifiersEx();
        // Holding Shift turns the wheel into horizontal scrolling.
        boolean horizontal = e.isShiftDown();

        // Without DPI awareness, event coordinates are divided by the device scale factor and
        // truncated. For example, x = 301 at factor 1.5 becomes 200.
        if (!SwingUtil.isDpiAware()) {
            double deviceScaleFactor = widget.display.getDeviceScaleFactor();
            x = (int) (x / deviceScaleFactor);
            y = (int) (y / deviceScaleFactor);
            globalX = (int) (globalX / deviceScaleFactor);
            globalY = (int) (globalY / deviceScaleFactor);
        }

        ForwardMouseWheelMessage message;
        message = new ForwardMouseWheelMessage();

        message.x = x;
        message.y = y;
        message.globalX = globalX;
        message.globalY = globalY;
        message.windowX = windowX;
        message.windowY = windowY;
        message.scrollType = scrollType;
        message.unitsToScroll = unitsToScroll;
        message.modifiers = modifiers;
        message.horizontalScroll = horizontal;
        message.scrollbarPixelsPerLine = scrollbarPixelsPerLine;
        return message;
    }

    protected void send(final ForwardMouseWheelMessage message)
    {
        // Events that arrive after the channel has closed are dropped without error.
        if (!widget.getChannel().isClosed()) {
            widget.getChannel().send(message);
        }
    }
}
