/**
 * Receives the events of the items of a local form (EditorForm). Event 0 is a press of the item
 * (or, for an input field, the commit of its editor); 1 confirms and 2 cancels the whole form.
 */
interface ItemListener
{
	void itemEvent(Element item, int event);
}
