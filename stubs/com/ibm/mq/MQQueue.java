// Stand-in for IBM MQ's com.ibm.mq.MQQueue: an in-memory queue of message bodies, oldest first,
// shared by every MQQueue opened on it. Used by the tests and the example only.
package com.ibm.mq;

import java.util.Arrays;
import java.util.LinkedList;

public class MQQueue
{
    private final LinkedList<byte[]> messages;

    MQQueue(LinkedList<byte[]> messages_)
    {
        messages=messages_;
    }

    public void put(MQMessage msg,MQPutMessageOptions pmo) throws MQException
    {
        synchronized(messages)
        {
            messages.add(Arrays.copyOf(msg.data,msg.data.length));
            messages.notifyAll();
        }
    }

    /**
     * Hands over and removes the oldest message, waiting up to waitInterval ms when MQGMO_WAIT is
     * set; with none, throws completion code 2, reason 2033 (no message available).
     */
    public void get(MQMessage msg,MQGetMessageOptions gmo) throws MQException
    {
        // A waitInterval of -1 (MQWI_UNLIMITED) waits forever in IBM MQ; here it does not wait.
        long deadline=System.currentTimeMillis()+((gmo.options&MQC.MQGMO_WAIT)!=0 ? gmo.waitInterval : 0);
        synchronized(messages)
        {
            long left;
            while(messages.isEmpty() && (left=deadline-System.currentTimeMillis())>0)
            {
                try
                {
                    messages.wait(left);
                }
                catch(InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            if(messages.isEmpty())
                throw new MQException(2,2033,this);
            msg.data=messages.removeFirst();
            msg.cursor=0;
        }
    }

    public int getCurrentDepth() throws MQException
    {
        synchronized(messages)
        {
            return messages.size();
        }
    }

    public void close() throws MQException
    {
    }
}
