package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A box with a text and an optional icon. It fires its command when confirmed while focused;
 * list rows and message-box lines are TextButtons too.
 */
public class TextButton extends Panel {
    /** False: no selection bar is drawn when focused (a list may mark its row another way). */
    public boolean selectable = true;
    /** Draws the frame (border colour). */
    public boolean framed = true;
    boolean enabled = true;
    /** Icon mode: 0 no icon, 1 icon centred, 2 icon at the left before the text. */
    int iconMode = 2, iconX, iconY = -1, valign = 2, padX = 2, padY = 1;

    public TextButton(String text, int x, int y, int w, int h) {
        texts[2] = text;
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = w;
        bounds[3] = h;
        border = 0x6070A0;
        focusable = true;
    }

    public void setTextColor(int rgb) {
        color = rgb;
    }

    /** A disabled button is drawn grey and fires nothing. */
    public void setEnabled(boolean on) {
        enabled = on;
    }

    public void setSelectable(boolean on) {
        selectable = on;
    }

    public void setBorderColor(int rgb) {
        border = rgb;
    }

    /** 0 left, 1 centre, 2 right. */
    public void setAlign(int a) {
        align = a;
    }

    /** 0 top, 1 bottom, 2 centre. */
    public void setValign(int a) {
        valign = a;
    }

    public void setIconX(int x) {
        iconX = x;
    }

    public void setIconY(int y) {
        iconY = y;
    }

    public void setIconMode(int mode) {
        iconMode = mode;
    }

    public void setCommand(String command) {
        texts[1] = command;
    }

    public void setPaddingX(int p) {
        padX = p;
    }

    public void setPaddingY(int p) {
        padY = p;
    }

    String command() {
        return enabled ? texts[1] : null;
    }

    void paint(Graphics g, int bx, int by, int x, int y) {
        int w = bounds[2], h = bounds[3];
        if (bg != -1) {
            g.setColor(bg);
            g.fillRect(bx, by, w, h);
        }
        if (focus && selectable) {
            g.setColor((tick & 8) == 0 ? 0x3050A0 : 0x4060B0);
            g.fillRect(bx, by, w, h);
        }
        if (framed && border != -1) {
            g.setColor(focus ? 0xFFFF00 : border);
            g.drawRect(bx, by, w - 1, h - 1);
        }
        Image icon = focus && null != images[1] ? images[1] : images[0];
        int tx = bx + padX;
        if (null != icon && iconMode == 1) {
            g.drawImage(icon, bx + w / 2, by + h / 2, Graphics.HCENTER | Graphics.VCENTER);
        } else if (null != icon && iconMode == 2) {
            g.drawImage(icon, bx + iconX, iconY < 0 ? by + (h - icon.getHeight()) / 2 : by + iconY, Graphics.TOP | Graphics.LEFT);
            tx += iconX + icon.getWidth();
        }
        String s = null != texts[3] ? texts[3] : texts[2];
        if (null != s) {
            int fh = ListPanel.font.getHeight();
            int ty = valign == 0 ? by + padY : valign == 1 ? by + h - fh - padY : by + (h - fh) / 2;
            drawLine(g, s, tx, ty, bx + w - padX - tx, align, enabled ? color : 0x808080);
        }
    }
}
