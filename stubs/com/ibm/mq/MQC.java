// Stand-in for IBM MQ's com.ibm.mq.MQC: only the constants MessageImpl names, with IBM's values.
// Used by the tests and the example only; the library itself is built against the real client.
package com.ibm.mq;

public interface MQC
{
    String TRANSPORT_PROPERTY="transport";
    String TRANSPORT_MQSERIES="MQSeries";
    int MQOO_INPUT_AS_Q_DEF=1;
    int MQOO_OUTPUT=16;
    int MQOO_INQUIRE=32;
    int MQOO_FAIL_IF_QUIESCING=8192;
    int MQGMO_WAIT=1;
    int MQGMO_ACCEPT_TRUNCATED_MSG=64;
    int MQENC_NATIVE=273;
    byte[] MQMI_NONE=new byte[24];
    byte[] MQCI_NONE=new byte[24];
}
