package obvetor.server.common;

/**
 * Declares no fields or methods. Only the implicit default constructor exists.
 */
class IonSupport$1 {
}
