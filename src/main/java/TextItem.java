import javax.microedition.lcdui.Font;

/** Text item that renders a line of text */
final class TextItem extends Element
{
    byte[]        data;
    private int   style;
    byte          highlight = 0;  // 0=none, 1=highlight search result, 2=highlight whole text

    /** Creates a text item at the given position with the given text and style */
    TextItem (int x, int y, byte[] textData, Container parent, int style)
    {
        reset();

        // Swap the two low style bits in this state
        if (THJava.fileConnectionBusy && FileBrowserTask.formatVersion > 0 && FileBrowserTask.formatVersion <= 20)
        {
            // Bit 0 → bit 1, bit 1 → bit 0; the higher bits stay
            this.style = style & ~3;
            if ((style & 1) == 1)
                this.style |= 2;   // bit 0 → bit 1
            if ((style & 2) == 2)
                this.style |= 1;   // bit 1 → bit 0
        }
        else
        {
            this.style = style;
        }

        if (textData != null)
        {
            data = textData;
            left   = (short)x;
            bottom = y;

            PageFont font = Browser.textFont;
            font.setStyle (this.style);
            top = bottom - font.getAscent() + 1;

            setWidth (font.textWidth (data));
            setHeight (font.getHeight());
            font.setStyle (Font.STYLE_PLAIN);
        }

        this.parent = parent;
    }

    /** Render text item with optional search highlight */
    final void paint()
    {
        // Skip rendering while the overlay is shown
        if (BrowserCanvas.overlayShown && BrowserCanvas.overlay != null)
            return;

        PageFont font = Browser.textFont;
        font.setStyle (style);

        int drawX = left - parent.getX();
        int drawY = top - parent.getY();

        Browser.saveClip();

        try
        {
            // Clip to the item, extended by the font's padding above and below
            Browser.offscreenGraphics.clipRect (drawX, drawY - font.padTop,
                         getWidth(), getHeight() + font.padBottom);

            // Draw text using clipped rendering
            font.drawText (Browser.offscreenGraphics, data, drawX, drawY + font.getBaseline());

            // Green underline for type 4 items
            if (type == 4)
            {
                int savedColor = Browser.offscreenGraphics.getColor();
                Browser.offscreenGraphics.setColor (0x00FF00);
                Browser.offscreenGraphics.drawLine (drawX, drawY + font.getHeight() - 2,
                                drawX + getWidth(),
                                drawY + font.getHeight() - 2);
                Browser.offscreenGraphics.setColor (savedColor);
            }

            // Search highlighting mode 1: highlight the current match
            // Search highlighting mode 2: highlight the entire text item
            if (highlight == 1 || highlight == 2)
            {
                int matchPosition = 0;
                int matchLength = 0;

                if (highlight == 1)
                {
                    // Mode 1: highlight specific occurrence
                    matchPosition = THJava.findMatchIndex;
                    matchLength   = THJava.instance.searchQuery.length();
                }
                else
                {
                    // Mode 2: highlight entire text
                    matchPosition = 0;
                }

                String fullText = TextUtil.decode (data);
                if (highlight == 2)
                    matchLength = fullText.length();

                if (fullText.length() == 0)
                    matchPosition = matchLength = 0;  // Empty text, no highlighting

                // Measure text before the match (pre-match width)
                String preMatchText = fullText.substring (0, matchPosition);
                int preMatchWidth = 0;

                if (preMatchText.length() > 0)
                    preMatchWidth = font.stringWidth (preMatchText);

                String matchText = fullText.substring (matchPosition, matchPosition + matchLength);
                if (matchText.length() > 0)
                {
                    int matchWidth = font.stringWidth (matchText);

                    int savedColor = Browser.offscreenGraphics.getColor();
                    Browser.offscreenGraphics.setColor (0xFFFFFF);  // White

                    if (highlight == 1)
                    {
                        // Mode 1: white frame + orange fill
                        BrowserCanvas.fillRect (drawX + preMatchWidth - 1, drawY - 1,
                                    matchWidth + 1, font.getHeight() + 1, Browser.offscreenGraphics);
                        Browser.offscreenGraphics.setColor (0xFF9900);  // Orange
                    }
                    else
                    {
                        // Mode 2: light blue background
                        Browser.offscreenGraphics.setColor (0xB5D5FF);  // Light blue
                    }
                    BrowserCanvas.fillRect (drawX + preMatchWidth, drawY,
                                matchWidth, font.getHeight(), Browser.offscreenGraphics);

                    if (highlight == 1)
                    {
                        // Mode 1: blue text
                        Browser.offscreenGraphics.setColor (0x0000FF);  // Blue
                    }
                    else
                    {
                        // Mode 2: black text
                        Browser.offscreenGraphics.setColor (0x000000);  // Black
                    }
                    font.draw (Browser.offscreenGraphics, matchText,
                               drawX + preMatchWidth, drawY + font.getBaseline());

                    Browser.offscreenGraphics.setColor (savedColor);
                }
            }

            if (THJava.instance.getCanvas().focusMode != 0)
            {
                if (BrowserCanvas.focusEnabled)
                {
                    THJava.instance.getCanvas().drawFocus (this, 0, null);
                }
            }
        }
        catch (Exception e)
        {
            // Ignore rendering errors
        }

        Browser.restoreClip();
        font.setStyle (Font.STYLE_PLAIN);
    }

    /** Check if point hits this item; handle link/command actions */
    final boolean handleClick (int x, int y)
    {
        if (contains (x, y))
        {
            // Type 4: pass the bytes after the first zero byte to the choice dialog
            if (type == 4)
            {
                int idx = 0;
                while (data[idx] != 0)
                    idx++;

                int chLen = data.length - idx - 1;
                byte[] choices = new byte[chLen];
                System.arraycopy (data, idx + 1, choices, 0, chLen);
                THJava.showChoiceDialog (choices);
                return true;
            }

            // Command text (type=3): execute command
            if (type == 3)
            {
                THJava.instance.handleCommand (31);
                return true;
            }

            if (Request.busy)
                return true;

            int bx = left - parent.getX();
            int by = top - parent.getY();

            // Draw selection rectangle
            ImageItem.drawSelection (Browser.offscreenGraphics,
                               bx - 2, by, getWidth() + 2, getHeight() + 1);

            Request.busy = true;
            THJava.sendText (getAction());
            return true;
        }

        return false;
    }
}
