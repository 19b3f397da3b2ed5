package obvetor.cluster;

import java.io.Serializable;

//
//  A stored session: its data, when it times out (ms) and its generation;
//  an entry of SessionBackupServer, or the file of a file-backed cluster
//
public class SessionData implements Serializable
{
    public SessionBytes data;
    public long timeout;
    public int generation;
}
