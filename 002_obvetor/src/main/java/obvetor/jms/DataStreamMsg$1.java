/*
 * Declares an empty package-private class with no fields or methods.
 */
package obvetor.jms;

class DataStreamMsg$1 {}
