package obvetor.blazixui;

class ServerLog$1 {
}
