/*
 * Declares an empty package-private class with no fields or methods.
 */
package obvetor.blazixui;

class AboutDialog$1 {
}
