package obvetor.blazixui;

class FileTransmit$1 {
}
