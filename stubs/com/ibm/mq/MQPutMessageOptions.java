// Stand-in for IBM MQ's com.ibm.mq.MQPutMessageOptions; the in-memory stand-in reads no put option.
// Used by the tests and the example only.
package com.ibm.mq;

public class MQPutMessageOptions
{
}
