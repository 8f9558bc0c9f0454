// Stand-in for IBM MQ's com.ibm.mq.MQGetMessageOptions: the options MQQueue.get reads.
// Used by the tests and the example only.
package com.ibm.mq;

public class MQGetMessageOptions
{
    public int options;
    public int waitInterval;
}
