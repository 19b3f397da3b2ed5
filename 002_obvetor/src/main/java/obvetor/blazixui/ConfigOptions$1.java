package obvetor.blazixui;

class ConfigOptions$1 {
}
