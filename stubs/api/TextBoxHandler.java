/*
 * Stand-in for the outside try-and-buy SDK (not part of this program): the SDK's text box
 * handler. THJava only holds a field of this type, so it has no members.
 */
public class TextBoxHandler
{
}
