// Stand-in for IBM MQ's com.ibm.mq.MQException, as thrown by the in-memory stand-in queues.
// Used by the tests and the example only.
package com.ibm.mq;

public class MQException extends Exception
{
    public int completionCode;
    public int reasonCode;

    public MQException(int completionCode_,int reasonCode_,Object source)
    {
        super("MQ completion code "+completionCode_+", reason "+reasonCode_);
        completionCode=completionCode_;
        reasonCode=reasonCode_;
    }
}
