/** Text item that renders a line of text */
final class TextItem extends Item
{
    byte[]        data;
    private int   mode;
    byte          editState = 0;  // 0=none, 1=highlight search result, 2=highlight whole text

    /** Creates a text item at the given position with the given text and style mode */
    TextItem (int x, int y, byte[] textData, Callback callback, int mode)
    {
        reset();
        editState = 0;

        // Swap the two low style bits in this state
        if (THJava.fileConnectionBusy && FileBrowserTask.formatVersion > 0 && FileBrowserTask.formatVersion <= 20)
        {
            // Bit 0 → bit 1, bit 1 → bit 0
            if ((mode & 1) == 1)
                this.mode = 2;   // bit 0 → bit 1
            else if ((mode & 2) == 2)
                this.mode = 1;   // bit 1 → bit 0
        }
        else
        {
            this.mode = mode;
        }

        if (textData != null)
        {
            data = textData;
            left   = (short)x;
            bottom = y;

            Font2 font;
            (font = AppState.font).setStyle (this.mode);
            top = bottom - font.getAscent() + 1;

            int width = font.textWidth (data);
            setWidth (width);
            setHeight (font.getHeight());
            font.setStyle (0);
        }

        this.callback = callback;
    }

    /** Render text item with optional search highlight */
    final void paint()
    {
        // Skip rendering while the overlay is shown
        if (AppState2.overlayActive && AppState2.overlay != null)
            return;

        Font2 font;
        (font = AppState.font).setStyle (mode);

        int drawX = left - callback.getScrollX();
        int drawY = top - callback.getScrollY();

        AppState.saveClip();

        try
        {
            // Clip to the item, extended by the font's padding above and below
            AppState.graphics.clipRect (drawX, drawY - font.padTop,
                         getWidth(), getHeight() + font.padBottom);

            // Draw text using clipped rendering
            font.drawText (AppState.graphics, data, drawX, drawY + font.getBaselineOffset());

            // Green underline for type 4 items
            if (type == 4)
            {
                int savedColor = AppState.graphics.getColor();
                AppState.graphics.setColor (0x00FF00);
                AppState.graphics.drawLine (drawX, drawY + font.getHeight() - 2,
                                drawX + getWidth(),
                                drawY + font.getHeight() - 2);
                AppState.graphics.setColor (savedColor);
            }

            // Search highlighting mode 1: highlight the current match
            // Search highlighting mode 2: highlight the entire text item
            if (editState == 1 || editState == 2)
            {
                int matchPosition = 0;
                int matchLength = 0;

                if (editState == 1)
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

                String fullText = Font2.decodeText (data);
                if (editState == 2)
                    matchLength = fullText.length();

                if (fullText.length() == 0)
                    return;  // Empty text, no highlighting

                // Measure text before the match (pre-match width)
                String preMatchText = fullText.substring (0, matchPosition);
                int preMatchWidth = 0;

                if (preMatchText.length() > 0)
                    preMatchWidth = font.stringWidth (preMatchText);

                String matchText = fullText.substring (matchPosition, matchPosition + matchLength);
                if (matchText.length() > 0)
                {
                    int matchWidth = font.stringWidth (matchText);

                    int savedColor = AppState.graphics.getColor();
                    AppState.graphics.setColor (0xFFFFFF);  // White

                    if (editState == 1)
                    {
                        // Mode 1: white frame + orange fill
                        AppState2.fillRect (drawX + preMatchWidth - 1, drawY - 1,
                                    matchWidth + 1, font.getHeight() + 1, AppState.graphics);
                        AppState.graphics.setColor (0xFF9900);  // Orange
                    }
                    else
                    {
                        // Mode 2: light blue background
                        AppState.graphics.setColor (0xB5D5FF);  // Light blue
                    }
                    AppState2.fillRect (drawX + preMatchWidth, drawY,
                                matchWidth, font.getHeight(), AppState.graphics);

                    if (editState == 1)
                    {
                        // Mode 1: blue text
                        AppState.graphics.setColor (0x0000FF);  // Blue
                    }
                    else
                    {
                        // Mode 2: black text
                        AppState.graphics.setColor (0x000000);  // Black
                    }
                    font.drawString (AppState.graphics, matchText,
                               drawX + preMatchWidth, drawY + font.getBaselineOffset());

                    AppState.graphics.setColor (savedColor);
                }
            }

            if (THJava.instance.getCanvas().focusMode != 0)
            {
                if (AppState2.focusEnabled)
                {
                    THJava.instance.getCanvas().drawFocus (this, 0, null);
                }
            }
        }
        catch (Exception e)
        {
            // Ignore rendering errors
        }

        AppState.restoreClip();
        font.setStyle (0);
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

            if (ServerRequest.busy)
                return true;

            int bx = left - callback.getScrollX();
            int by = top - callback.getScrollY();

            // Draw selection rectangle
            ImageItem.drawSelection (AppState.graphics,
                               bx - 2, by, getWidth() + 2, getHeight() + 1);

            ServerRequest.busy = true;
            THJava.updateProgress (getAction());
            return true;
        }

        return false;
    }
}
