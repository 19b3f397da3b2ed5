package obvetor.blazixui;

class Passwords$1 {
}
