package obvetor.blazixui;

/**
 * Declares no members, fields or methods; the class body is empty.
 */
class TextViewer$1
{
}
