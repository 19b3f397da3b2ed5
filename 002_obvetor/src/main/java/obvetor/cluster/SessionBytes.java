package obvetor.cluster;

import java.io.Serializable;

//
//  One web session as the cluster backs it up: its application, its
//  times and generation, and its attributes in serialized form
//
public class SessionBytes implements Serializable
{
    public String application;
    public long creationTime;
    public int maxInactiveInterval;
    public int generation;
    public byte attributes[];

    public SessionBytes(String application, long creationTime,
			int maxInactiveInterval, int generation,
			byte attributes[])
    {
	this.application = application;
	this.creationTime = creationTime;
	this.maxInactiveInterval = maxInactiveInterval;
	this.generation = generation;
	this.attributes = attributes;
    }
}
