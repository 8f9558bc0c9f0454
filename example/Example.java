/*
 * Plays the message manager's side around a MessageImpl, printing what each call put on a queue or
 * returned. Calls and queue reads alternate, so each take finds what the call just before it put.
 * The reply on L7 is put before getMsg asks for it. The web-info exchange uses a second thread,
 * because here the reply is put only after the command that getWebInfo sends has been read.
 */
import com.ibm.mq.MQC;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueueManager;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import velvidex.message.MessageImpl;

/**
 * Runs each job of MessageImpl on the in-memory MQ stand-in in stubs/, doing the message manager's
 * part by reading and putting messages on its queues.
 */
public class Example
{
    /**
     * Queue manager name built from MQ, the host, a dot and the port, as the test builds it, so
     * these are the queues MessageImpl reaches after setCommSer("localhost",1414).
     */
    private static final String QMGR="MQlocalhost.1414";

    /**
     * With waitMillis 0 there is no wait: on an empty queue, get throws reason 2033 at once.
     */
    private static byte[] take(String queue,int waitMillis) throws Exception
    {
        MQGetMessageOptions gmo=new MQGetMessageOptions();
        gmo.options=MQC.MQGMO_WAIT;
        gmo.waitInterval=waitMillis;
        MQMessage msg=new MQMessage();
        new MQQueueManager(QMGR).accessQueue(queue,MQC.MQOO_INPUT_AS_Q_DEF).get(msg,gmo);
        byte[] b=new byte[msg.getMessageLength()];
        msg.readFully(b,0,b.length);
        return b;
    }

    private static void put(String queue,String text) throws Exception
    {
        byte[] b=text.getBytes(StandardCharsets.UTF_8);
        MQMessage msg=new MQMessage();
        msg.write(b,0,b.length);
        new MQQueueManager(QMGR).accessQueue(queue,MQC.MQOO_OUTPUT).put(msg,new MQPutMessageOptions());
    }

    public static void main(String[] args) throws Exception
    {
        MessageImpl message=new MessageImpl();
        message.setCommSer("localhost",1414);

        message.regMsgType(7,"orders");
        System.out.println("regMsgType(7, \"orders\") put on LManager:");
        System.out.println(new String(take("LManager",0),StandardCharsets.UTF_8));

        byte[] body="order 42".getBytes(StandardCharsets.UTF_8);
        boolean sent=message.sendMsg(body,7,"shop");
        // Frame read as big-endian keyword length, keywords, type and body; for "shop" and "order
        // 42" that is 4+4+4+8 = 20 bytes.
        ByteBuffer frame=ByteBuffer.wrap(take("LApplication",0));
        byte[] keywords=new byte[frame.getInt()];
        frame.get(keywords);
        int type=frame.getInt();
        System.out.println("sendMsg returned "+sent+"; LApplication got a "+frame.capacity()+"-byte frame: keywords \""
            +new String(keywords,StandardCharsets.UTF_8)+"\", type "+type+", then \""
            +new String(frame.array(),frame.position(),frame.remaining(),StandardCharsets.UTF_8)+"\"");

        // Reply goes on L7, the queue for type 7, before getMsg(7) is called, since getMsg throws
        // when nothing is waiting.
        put("L7","order 42 accepted");
        System.out.println("getMsg(7) returned \""+new String(message.getMsg(7),StandardCharsets.UTF_8)+"\"");

        Thread manager=new Thread(() ->
        {
            try
            {
                String command=new String(take("LManager",2000),StandardCharsets.UTF_8);
                System.out.println("the manager got on LManager:");
                System.out.println(command);
                put("L0","<webinfo><msgtype id=\"7\">orders</msgtype></webinfo>");
            }
            catch(Exception e)
            {
                // Reached, for one, when no command arrives on LManager within 2000 ms.
                e.printStackTrace();
            }
        });
        manager.start();
        byte[] info=message.getWebInfo();
        // Joined so the thread has finished its printing and its put before the result line is
        // printed.
        manager.join();
        System.out.println("getWebInfo returned "+(info==null ? "null" : "\""+new String(info,StandardCharsets.UTF_8)+"\""));
    }
}
