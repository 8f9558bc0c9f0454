/*
 * Checks MessageImpl by reading and filling the queues it uses. Commands it puts on LManager are
 * parsed as XML, and frames on LApplication are compared byte for byte. Replies are put on L0 and
 * L<type> before the call that reads them. Each test gets a fresh port, so its queue manager name
 * and queues start empty. Without a host, with a negative port or with a negative id, calls are
 * expected to return false or null and leave the queues empty.
 */
package velvidex.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.mq.MQC;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;

import java.nio.ByteBuffer;

import org.dom4j.Element;
import org.dom4j.DocumentHelper;
import org.junit.Test;

/**
 * Runs MessageImpl on the in-memory MQ stand-in in stubs/; each test has a queue manager of its own.
 */
public class MessageImplTest
{
    /**
     * JUnit makes a new instance for each test, so each takes the next port; queues are held per
     * name for the whole JVM, so this keeps one test's messages out of another's.
     */
    private static int nextPort=1414;
    private final int port=nextPort++;
    private final String qmgr="MQlocalhost."+port;
    private final MessageImpl message=new MessageImpl();

    /**
     * Opened for both input and output, so one helper serves get, put and depth checks.
     */
    private MQQueue queue(String name) throws MQException
    {
        return new MQQueueManager(qmgr).accessQueue(name,MQC.MQOO_INPUT_AS_Q_DEF|MQC.MQOO_OUTPUT);
    }

    /**
     * No wait option: an empty queue throws reason 2033 at once instead of blocking.
     */
    private byte[] take(String name) throws Exception
    {
        MQMessage msg=new MQMessage();
        queue(name).get(msg,new MQGetMessageOptions());
        byte[] b=new byte[msg.getMessageLength()];
        msg.readFully(b,0,b.length);
        return b;
    }

    private void put(String name,String text) throws Exception
    {
        MQMessage msg=new MQMessage();
        byte[] b=text.getBytes("UTF-8");
        msg.write(b,0,b.length);
        queue(name).put(msg,new MQPutMessageOptions());
    }

    private Element command() throws Exception
    {
        return DocumentHelper.parseText(new String(take("LManager"),"UTF-8")).getRootElement();
    }

    @Test
    public void regMsgTypePutsCommandOnManagerQueue() throws Exception
    {
        message.setCommSer("localhost",port);
        message.regMsgType(7,"orders");
        Element cmd=command();
        assertEquals("regmsgtype",cmd.elementText("cmntype"));
        assertEquals("7",cmd.elementText("msgid"));
        assertEquals("orders",cmd.elementText("description"));
    }

    @Test
    public void regMsgTypeWithHostStoresItForLaterCalls() throws Exception
    {
        message.regMsgType("localhost",port,8,"bills");
        assertEquals("8",command().elementText("msgid"));
        // Succeeds without setCommSer, so the four-argument regMsgType kept the host and port.
        assertTrue(message.sendMsg(new byte[1],8,""));
        assertEquals(1,queue("LApplication").getCurrentDepth());
    }

    @Test
    public void sendMsgPutsFrameOnApplicationQueue() throws Exception
    {
        message.setCommSer("localhost",port);
        byte[] body="0123456789".getBytes("UTF-8");
        assertTrue(message.sendMsg(body,7,"abc"));
        // A 3-byte keyword and a 10-byte body give 4 + 3 + 4 + 10 = 21 bytes, with the length and
        // the type written as big-endian ints.
        byte[] frame=ByteBuffer.allocate(21).putInt(3).put("abc".getBytes("UTF-8")).putInt(7).put(body).array();
        assertArrayEquals(frame,take("LApplication"));
    }

    @Test
    public void getMsgReturnsOldestMessageOfItsType() throws Exception
    {
        message.setCommSer("localhost",port);
        put("L7","first");
        put("L7","second");
        // Sits on L8, so getMsg(7) must never return it.
        put("L8","other");
        assertEquals("first",new String(message.getMsg(7),"UTF-8"));
        assertEquals("second",new String(message.getMsg(7),"UTF-8"));
    }

    @Test
    public void getWebInfoSendsCommandToManagerAndReturnsReply() throws Exception
    {
        message.setCommSer("localhost",port);
        // Reply put first, so getWebInfo finds it; the command it sent is still readable on
        // LManager afterwards.
        put("L0","<webinfo/>");
        assertEquals("<webinfo/>",new String(message.getWebInfo(),"UTF-8"));
        assertEquals("getwebinfo",command().elementText("cmntype"));
    }

    @Test
    public void callsWithoutHostSendNothing() throws Exception
    {
        assertFalse(message.sendMsg(new byte[1],7,"k"));
        assertNull(message.getMsg(7));
        assertNull(message.getWebInfo());
        message.setCommSer("",port);
        message.regMsgType(7,"orders");
        assertFalse(message.sendMsg(new byte[1],7,"k"));
        // The queue manager name an empty host would give; neither of its queues may hold
        // anything.
        MQQueueManager mgr=new MQQueueManager("MQ."+port);
        assertEquals(0,mgr.accessQueue("LManager",MQC.MQOO_INQUIRE).getCurrentDepth());
        assertEquals(0,mgr.accessQueue("LApplication",MQC.MQOO_INQUIRE).getCurrentDepth());
    }

    @Test
    public void negativePortOrIdsSendNothing() throws Exception
    {
        message.regMsgType("localhost",-1,7,"orders");
        // After a negative port, sendMsg returns false.
        assertFalse(message.sendMsg(new byte[1],7,"k"));
        message.setCommSer("localhost",port);
        message.regMsgType(-1,"orders");
        message.regMsgType("localhost",port,-1,"orders");
        assertFalse(message.sendMsg(new byte[1],-1,"k"));
        assertNull(message.getMsg(-1));
        // None of the rejected calls above may have put a command or a frame.
        assertEquals(0,queue("LManager").getCurrentDepth());
        assertEquals(0,queue("LApplication").getCurrentDepth());
    }

    @Test
    public void sendMsgRefusesMessageOverLimit() throws Exception
    {
        message.setCommSer("localhost",port);
        // With a 2-byte keyword, a 4193998-byte body is the largest accepted and one more byte is
        // refused, leaving a single frame queued.
        assertTrue(message.sendMsg(new byte[4193998],7,"ab"));
        assertFalse(message.sendMsg(new byte[4193999],7,"ab"));
        assertEquals(1,queue("LApplication").getCurrentDepth());
    }

    @Test
    public void getMsgWithNothingWaitingThrowsNoMessageAvailable() throws Exception
    {
        message.setCommSer("localhost",port);
        // Recorded so the test can see that getMsg disconnects even when its get throws.
        int connected=MQQueueManager.connected;
        try
        {
            message.getMsg(7);
            fail("no message was waiting");
        }
        catch(MQException e)
        {
            // 2033 is the no-message-available reason.
            assertEquals(2033,e.reasonCode);
        }
        assertEquals(connected,MQQueueManager.connected);
    }

    @Test
    public void getWebInfoWithoutReplyReturnsNull() throws Exception
    {
        message.setCommSer("localhost",port);
        // Nothing was put on L0, so there is no reply to return.
        assertNull(message.getWebInfo());
    }
}
