package obvetor.blazixui;

class QuitDialog$1 {
}
