/*
 * Draws a gray placeholder string over the password field whenever a placeholder is set and the
 * field holds no characters. setPlaceholder stores the text and repaints at once, and
 * paintComponent draws the normal field before adding the hint on top.
 */
package com.evrevia.desktop.components;

import com.evrevia.desktop.utils.UiUtils;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPasswordField;

/** The password field of the secure dialogs: its placeholder shows while it is empty. */
public class AppPasswordTextField extends JPasswordField {
    private String mPlaceholder;

    public void setPlaceholder(String placeholder) {
        mPlaceholder = placeholder;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // The check is on the document's length, so the first typed character hides the
        // placeholder and a null placeholder draws nothing extra.
        if (mPlaceholder == null || getDocument().getLength() > 0) {
            return;
        }
        // The work is done on a copy of the Graphics, so the hint, color and font set here do not
        // carry over to other painting; dispose releases the copy.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setColor(UiUtils.UIColor.GRAY);
        g2.setFont(getFont());
        // The x position starts at the left inset so the hint lines up with typed text. The
        // baseline (height + ascent - descent) / 2 centres the glyphs vertically: with height 30,
        // ascent 12 and descent 4 it is 19.
        g2.drawString(mPlaceholder, getInsets().left,
                (getHeight() + g2.getFontMetrics().getAscent() - g2.getFontMetrics().getDescent()) / 2);
        g2.dispose();
    }
}
