/** Axis-aligned bounding rectangle with area computation utilities */
final class Rect
{
    short left;
    int   top;
    short right;
    int   bottom;

    Rect() {}

    /** Copy constructor */
    Rect (Rect other)
    {
        left   = other.left;
        top    = other.top;
        right  = other.right;
        bottom = other.bottom;
    }

    /** Construct from position and size */
    Rect (int x, int y, int width, int height)
    {
        left   = (short)x;
        top    = y;
        right  = (short)(left + width - 1);
        bottom = top + height - 1;
    }

    /** Set bounds from position and size */
    final void setBounds (int x, int y, int width, int height)
    {
        left   = (short)x;
        top    = y;
        right  = (short)(left + width - 1);
        bottom = top + height - 1;
    }

    /** Set width, keeping left edge */
    final void setWidth (int width)
    {
        right = (short)(left + width - 1);
    }

    /** Set height, keeping top edge */
    final void setHeight (int height)
    {
        bottom = top + height - 1;
    }

    /** Get width in pixels */
    final int getWidth()
    {
        return right - left + 1;
    }

    /** Get height in pixels */
    final int getHeight()
    {
        return bottom - top + 1;
    }

    /** Compute intersection area with an Element */
    final int intersectArea (Element item)
    {
        int x1 = Math.max (left, item.left);
        int y1 = Math.max (top, item.top);
        int w  = (right <= item.right) ? (right - x1 + 1) : (item.right - x1 + 1);
        int h  = (bottom <= item.bottom) ? (bottom - y1 + 1) : (item.bottom - y1 + 1);
        return (w > 0 && h > 0) ? (w * h) : 0;
    }

    /** Compute intersection area with another Rect */
    final int intersectArea (Rect other)
    {
        int x1 = Math.max (left, other.left);
        int y1 = Math.max (top, other.top);
        int w  = (right <= other.right) ? (right - x1 + 1) : (other.right - x1 + 1);
        int h  = (bottom <= other.bottom) ? (bottom - y1 + 1) : (other.bottom - y1 + 1);
        return (w > 0 && h > 0) ? (w * h) : 0;
    }
}
