/*
 * Builds, without sending it, a workflow MessageInfo for one recipient user with the given title,
 * using the MC message channel's number as its notify type.
 */
package kd.macc.sca.algox.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.message.api.MessageChannels;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageHelper {

	public static MessageInfo getMessageInfo(Long userId, String title) {
		MessageInfo msgInfo = new MessageInfo();

		List<Long> userList = new ArrayList<Long>();
		userList.add(userId);
		msgInfo.setUserIds(userList);// 接收人列表

		msgInfo.setNotifyType(MessageChannels.MC.getNumber());//消息渠道

		msgInfo.setTitle(title);//消息标题
		return msgInfo;
	}
}
