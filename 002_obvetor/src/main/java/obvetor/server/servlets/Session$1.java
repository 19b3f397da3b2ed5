package obvetor.server.servlets;

/**
 * Declares no fields or methods. Only the implicit default constructor exists.
 */
class Session$1 {
}
