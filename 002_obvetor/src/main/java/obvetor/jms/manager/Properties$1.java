package obvetor.jms.manager;

/**
 * Declares no fields or methods, so it carries no state or behaviour.
 */
class Properties$1
{
} // end class
