/*
 * Sends an acknowledgement of one or more records to the web service as a serializable command.
 * The acknowledgement time is captured when the command is built, not when it runs, so a command
 * executed later still reports the original time. execute packs the type, credentials, that time
 * and the record references into an AcknowledgeRequest and calls the port's acknowledge operation,
 * returning null.
 */
package cc.diffusion.progression.android.command.mobile;

import android.content.Intent;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.ProgressionPortType;
import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.message.AcknowledgeRequest;
import cc.diffusion.progression.ws.mobile.task.AcknowledgeType;

import java.util.Date;

import org.apache.log4j.Logger;

public class AcknowledgeCommand extends BaseCommand {

  private static final long       serialVersionUID = -4494120258770012105L;
  private static final Logger     log              = Logger
                                                       .getLogger(AcknowledgeCommand.class);

  private AcknowledgeType         acknowledgeType;
  /**
   * Epoch milliseconds taken at construction; kept as a primitive long and turned into a Date only
   * in execute.
   */
  private long                    datetime;
  private ArrayOfRecordRef        recordsRef;

  public AcknowledgeCommand(Record record, AcknowledgeType acknowledgeType) {
    this.acknowledgeType = acknowledgeType;
    this.datetime = System.currentTimeMillis();
    this.recordsRef = new ArrayOfRecordRef();
    // Wraps the single record in a new one-element reference list, so both constructors leave
    // recordsRef ready for execute.
    this.recordsRef.getRecordRef().add(RecordsUtils.createRecordRef(record));
  }

  public AcknowledgeCommand(ArrayOfRecordRef recordsRef, AcknowledgeType acknowledgeType) {
    this.acknowledgeType = acknowledgeType;
    this.datetime = System.currentTimeMillis();
    // The list is stored as given, so later changes the caller makes to it reach the request.
    this.recordsRef = recordsRef;
  }

  /**
   * @see cc.diffusion.progression.android.command.mobile.ICommand#execute(cc.diffusion.progression.android.dao.ProgressionDao,
   *      cc.diffusion.progression.ws.mobile.ProgressionPortType,
   *      cc.diffusion.progression.ws.mobile.auth.Credentials)
   */
  @Override
  public Intent[] execute(ProgressionDao dao, ProgressionPortType port, Credentials credentials)
      throws Exception {
    AcknowledgeRequest request = new AcknowledgeRequest();
    request.setAcknowledgeType(acknowledgeType);
    request.setCredentials(credentials);
    // Rebuilds a Date from the stored millis; a command built at 1000 ms sends Date(1000) whenever
    // it runs.
    request.setDatetime(new Date(datetime));
    request.setRecordsRef(this.recordsRef);
    port.acknowledge(request);
    // Null rather than an empty array: callers must treat null as no intents.
    return null;
  }

  /**
   * @return the datetime
   */
  public long getDatetime() {
    return datetime;
  }

}
