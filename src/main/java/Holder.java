/**
 * A remembered place of the canvas: the element that held the focus (or the pointer) and the
 * point inside it. While a local form is shown, the page's holders are parked in the Form, which
 * is then their owner; closing the form gives them back to the canvas and clears the owner.
 */
final class Holder
{
	/** The form that keeps this holder while it is shown, or null. */
	Object owner;

	/** The element held, or null. */
	Element item;

	/** Point inside the element (page coordinates relative to its left/top). */
	int x;
	int y;

	Holder(Element item, int x, int y)
	{
		this.item = item;
		this.x = x;
		this.y = y;
		this.owner = null;
	}
}
