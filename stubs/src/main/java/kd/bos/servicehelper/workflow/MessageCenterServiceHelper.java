/* Stand-in for the absent platform: the message centre; keeps each message in table t_msg_message. */
package kd.bos.servicehelper.workflow;

import java.sql.Timestamp;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    private static final DBRoute ROUTE = DBRoute.of("sys");
    private static volatile boolean created;

    /**
     * Only stores a row; no user is notified, unlike the platform's message centre.
     */
    public static Long sendMessage(MessageInfo message) {
        if (!created) {
            DB.execute(ROUTE, "create table if not exists t_msg_message (fid bigint primary key, ftitle varchar(1000), "
                    + "fcontent clob, fnotifytype varchar(50), fuserids varchar(4000), fsenderid varchar(50), fsendtime timestamp)");
            created = true;
        }
        long id = ID.genLongId();
        RequestContext rc = RequestContext.get();
        DB.execute(ROUTE, "insert into t_msg_message (fid, ftitle, fcontent, fnotifytype, fuserids, fsenderid, fsendtime) values (?, ?, ?, ?, ?, ?, ?)",
                new Object[] {id, message.getTitle(), message.getContent(), message.getNotifyType(),
                        message.getUserIds() == null ? null : message.getUserIds().toString(),
                        rc == null ? null : rc.getUserId(), new Timestamp(System.currentTimeMillis())});
        return id;
    }
}
