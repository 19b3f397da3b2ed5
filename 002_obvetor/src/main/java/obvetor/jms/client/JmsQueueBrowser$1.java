/*
 * Declares an empty package-private class with no fields or methods.
 */
package obvetor.jms.client;

class JmsQueueBrowser$1 {}
