// Stand-in for IBM MQ's com.ibm.mq.MQQueueManager: queues are kept in memory per queue manager name
// and shared by the whole JVM, so what one MQQueueManager puts, another of the same name gets.
// Used by the tests and the example only.
package com.ibm.mq;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class MQQueueManager
{
    private static final Map<String,Map<String,LinkedList<byte[]>>> managers=new HashMap<>();
    private final Map<String,LinkedList<byte[]>> queues;
    /** Connections made and not yet disconnected, so a test can see that a call releases its own. */
    public static int connected;

    public MQQueueManager(String name) throws MQException
    {
        synchronized(managers)
        {
            queues=managers.computeIfAbsent(name,k->new HashMap<>());
            connected++;
        }
    }

    public MQQueue accessQueue(String name,int openOptions) throws MQException
    {
        synchronized(queues)
        {
            // Any queue name opens, created empty; IBM MQ fails with reason 2085 for an undefined
            // queue.
            return new MQQueue(queues.computeIfAbsent(name,k->new LinkedList<>()));
        }
    }

    public void disconnect() throws MQException
    {
        synchronized(managers)
        {
            connected--;
        }
    }
}
