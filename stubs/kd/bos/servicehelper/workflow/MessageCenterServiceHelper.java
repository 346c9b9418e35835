// Stand-in for the platform's message centre: keeps the messages it was sent.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    private static final List<MessageInfo> SENT = new ArrayList<>();

    public static void sendMessage(MessageInfo message) {
        SENT.add(message);
    }

    public static List<MessageInfo> getSentMessages() {
        return SENT;
    }
}
