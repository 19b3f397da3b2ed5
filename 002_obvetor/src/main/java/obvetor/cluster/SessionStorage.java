package obvetor.cluster;

import java.rmi.Remote;
import java.rmi.RemoteException;

//
//  The remote side of the session backup server (SessionBackupServer),
//  as the web servers of a cluster and its admin port call it
//
public interface SessionStorage extends Remote
{
    //
    //  Stores a session under its name; an older generation is ignored
    //
    public void put(String name, int generation, SessionBytes buf,
		    long timeout)
	throws RemoteException;

    //
    //  The session of that name, or null (also when it is not newer
    //  than oldGeneration, if that is given)
    //
    public SessionBytes get(String name, int oldGeneration)
	throws RemoteException;

    //
    //  Drops the session of that name
    //
    public void delete(String name) throws RemoteException;

    //
    //  Ends the backup server and its RMI registry
    //
    public void exitServer() throws RemoteException;
}
