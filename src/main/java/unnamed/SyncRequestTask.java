/*
 * Runs a request/acknowledge exchange for either a Session or a CountedLabel record. start()
 * builds a body, sends the first type-19 packet and sets `state` to the acknowledgement it
 * expects. handleEvent consumes only type-19 command-14 replies. It either maps a status to
 * errorCode and fails, or advances `state`, often sending a follow-up record or record list. State
 * 2 means done (isDone) and -1 means failed (hasFailed, which also fails after 10 s without a
 * reply). finish() then saves and reopens, or shows an error screen.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public final class SyncRequestTask extends Component {
  private int mode;
  private Session session;
  private CountedLabel record;
  private int errorCode;
  private CountedLabel targetRecord;
  private int state;
  private long lastActivityTime;
  
  /**
   * A resource that is not a Session is cast to CountedLabel, so any other type throws
   * ClassCastException.
   */
  public SyncRequestTask(Resource resource, int mode) {
    super(false, true);
    this.lastActivityTime = System.currentTimeMillis();
    this.mode = mode;
    if (resource instanceof Session) {
      this.session = (Session) resource;
      this.record = null;
    } else {
      this.session = null;
      this.record = (CountedLabel) resource;
    }
  }
  
  /**
   * Builds a mode-4 task that moves `session` from `record` to `targetRecord`.
   */
  public SyncRequestTask(Session session, CountedLabel record, CountedLabel targetRecord) {
    super(false, true);
    this.lastActivityTime = System.currentTimeMillis();
    this.session = session;
    this.record = record;
    this.targetRecord = targetRecord;
    this.mode = 4;
  }
  
  protected final void start() {
    byte[] body;
    // Mode 3 runs without the busy indicator. handleEvent and the error path skip hiding it for
    // mode 3 to match.
    if (mode != 3) {
      Display.showBusy();
    }
    switch (mode) {
    case 1:
    case 5:
      if (session != null) {
        // Session key 65 holds the owning record's code. If no such record exists, the task fails
        // at once and nothing is sent.
        int id = session.getInt(65);
        record = RecordOps.findRecord(id);
        if (record == null) {
          state = -1;
          return;
        }
        // Key 64 gets a fresh id before the body is built, so the body carries the new id.
        session.setInt(64, RecordOps.nextId());
        Dialogs.showSession(session);
        body = buildSessionBody(session, id);
        // Mode 5 waits in state 5, which needs one record resend before it is done. Mode 1 waits
        // in state 6, which may need one more acknowledgement.
        if (mode == 5) {
          state = 5;
        } else {
          state = 6;
        }
      } else {
        if (record == null) {
          state = -1;
          return;
        }
        body = buildRecordBody(record);
        state = 11;
      }
      Display.send(new Packet(19, 8, ByteWriter.newRequestId(), new byte[0], body));
      return;
    
    case 2:
      if (session != null) {
        // Passing 0 makes buildSessionBody use the record code stored under session key 65.
        body = buildSessionBody(session, 0);
        state = 7;
      } else {
        if (record == null) {
          state = -1;
          return;
        }
        body = buildRecordBody(record);
        state = 9;
      }
      Display.send(new Packet(19, 10, ByteWriter.newRequestId(), new byte[0], body));
      return;
    
    case 3:
      if (session != null) {
        body = buildSessionBody(session, 0);
      } else {
        if (record == null) {
          state = -1;
          return;
        }
        body = buildRecordBody(record);
      }
      Display.send(new Packet(19, 9, ByteWriter.newRequestId(), new byte[0], body));
      // Mode 3 sends a single packet, so its first acknowledgement moves straight to done.
      state = 1;
      return;
    
    case 4:
      // move the session from one record to another
      Display.send(new Packet(19, 10, 0xa | RecordOps.nextId() << 16 & 0x7FFF0000, new byte[0], buildSessionBody(session, record.code)));
      session.setInt(65, targetRecord.code);
      session.setInt(64, RecordOps.nextId());
      Display.send(new Packet(19, 8, 8 | RecordOps.nextId() << 16 & 0x7FFF0000, new byte[0], buildSessionBody(session, targetRecord.code)));
      state = 3;
      break;
    }
  }
  
  private static void sendRecordList() {
    Display.send(new Packet(19, 9, ByteWriter.newRequestId(), new byte[0], buildRecordListBody()));
  }
  
  private static void sendRecord(CountedLabel record) {
    Display.send(new Packet(19, 9, ByteWriter.newRequestId(), new byte[0], buildRecordBody(record)));
  }
  
  protected final synchronized boolean handleEvent(Event event) {
    boolean result = false;
    Packet packet;
    // Any other event returns false, leaving it for other handlers. `packet` is assigned inside
    // the condition.
    if (!(event instanceof Packet) || (packet = (Packet) event).getType() != 19 || packet.getCommand() != 14) {
      return false;
    }
    // The status is the first int of the payload. Statuses not listed leave errorCode as it was.
    int status = ByteWriter.readInt(packet.getPayload(), 0);
    switch (status) {
    case 2:
      this.errorCode = 154;
      break;
    case 3:
      this.errorCode = 155;
      break;
    case 10:
      this.errorCode = 156;
      break;
    case 12:
      this.errorCode = 157;
      break;
    case 13:
      this.errorCode = 158;
      break;
    }
    // A nonzero errorCode stays set, so every later reply also ends in the failed state.
    if (this.errorCode != 0) {
      this.state = -1;
      result = true;
    } else {
      // advance the request sequence on each acknowledgement
      switch (state) {
      case 1:
        if (this.mode != 3) {
          Display.hideBusy();
        }
        this.state = 2;
        break;
      // Mode 4 chain: state 3 resends the target record and waits in 4, then the next
      // acknowledgement finishes.
      case 3:
        sendRecord(this.targetRecord);
        this.state = 4;
        break;
      case 4:
        Display.hideBusy();
        this.state = 2;
        break;
      case 5:
        sendRecord(this.record);
        Display.hideBusy();
        this.state = 2;
        break;
      // Flag 8 is cleared on the session after its record is resent. If flag 2 is set, one more
      // acknowledgement is awaited in state 14.
      case 6:
        sendRecord(this.record);
        this.session.setFlag(8, false);
        if (!this.session.hasFlag(2)) {
          this.state = 2;
          Display.hideBusy();
        } else {
          this.state = 14;
        }
        break;
      case 7:
        // The owner is looked up before the session is released. If no owner is found, the task
        // finishes without a resend.
        CountedLabel owner = RecordOps.findRecord(this.session.getInt(65));
        RecordOps.releaseSession(this.session);
        if (owner != null) {
          sendRecord(owner);
          this.state = 8;
        } else {
          Display.hideBusy();
          this.state = 2;
        }
        break;
      case 8:
        Display.hideBusy();
        this.state = 2;
        break;
      // States 9 and 11 resend the full record list, then delete or confirm the record when the
      // next acknowledgement arrives.
      case 9:
        sendRecordList();
        this.state = 10;
        break;
      case 10:
        RecordOps.deleteRecord(this.record);
        this.state = 2;
        Display.hideBusy();
        break;
      case 11:
        sendRecordList();
        this.state = 12;
        break;
      case 12:
        RecordOps.confirmRecord(this.record);
        Display.hideBusy();
        this.state = 2;
        break;
      case 14:
        Display.hideBusy();
        this.state = 2;
        break;
      default:
        break;
      }
      result = true;
      // Each accepted reply restarts the 10-second idle timeout checked in hasFailed.
      lastActivityTime = System.currentTimeMillis();
    }
    // On an error the busy indicator is hidden, except in mode 3, which never showed it.
    if (result && this.errorCode != 0) {
      if (mode != 3) {
        Display.hideBusy();
      }
      lastActivityTime = System.currentTimeMillis();
    }
    return result;
  }
  
  /**
   * True only after the final acknowledgement has set state 2.
   */
  public final boolean isDone() {
    return state == 2;
  }
  
  /**
   * For modes 1, 2 and 4 the list is saved; mode 3 deliberately skips that, via the fall-through
   * into case 3.
   */
  public final void finish(int result) {
    // Result 1 is the success path and result 3 the failure path. Other values do nothing.
    switch (result) {
    case 1:
      switch (mode) {
      case 1:
      case 2:
      case 4:
        RecordOps.saveList(true, true);
      case 3:
        break;
      }
      Dialogs.dismissAlert(null);
      // Mode 2 does not reopen the session, since its state 7 releases it.
      if (mode != 2 && session != null) {
        RecordOps.openSession(session, true, false);
      }
      break;
    case 3:
      if (errorCode != 0) {
        ScreenChange.show(new ScreenChange(errorCode, 0, true));
      } else {
        // Without a recorded error code, failure shows screen 154 with argument 3.
        ScreenChange.show(new ScreenChange(154, 3, true));
      }
      break;
    }
  }
  
  public final boolean hasFailed() {
    // Once state is -1 it stays -1. This check is also what moves a timed-out or errored task into
    // that state.
    if (state == -1) {
      return true;
    }
    // give up after ten seconds without a reply or on an error
    if (lastActivityTime + 10000L < System.currentTimeMillis() || errorCode != 0) {
      state = -1;
    }
    if (state == -1) {
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * Layout: session string 0, record id, session key 64, 0, then a byte-length prefix followed by
   * the payload. A recordId of 0 is replaced by the code under session key 65.
   */
  private byte[] buildSessionBody(Session session, int recordId) {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    if (recordId == 0) {
      recordId = session.getInt(65);
    }
    ByteWriter.writeVarint(buffer, session.getString(0), true);
    ByteWriter.writeVarint(buffer, recordId, true);
    ByteWriter.writeVarint(buffer, session.getInt(64), true);
    ByteWriter.writeVarint(buffer, 0, true);
    ByteArrayOutputStream payload = new ByteArrayOutputStream();
    // Flag 2 adds tag 102 with value 0. When a record id is present, tag 305 with session string 1
    // is added (except in mode 2), followed by the raw bytes under key 227 if there are any.
    if (session.hasFlag(2)) {
      ByteWriter.writeVarint(payload, 102, true);
      ByteWriter.writeVarint(payload, 0, true);
    }
    if (recordId != 0) {
      if (mode != 2) {
        ByteWriter.writeVarint(payload, 305, true);
        ByteWriter.writeVarint(payload, session.getString(1), true);
      }
      byte[] extraBytes = session.getBytes(227);
      if (extraBytes != null) {
        ByteWriter.writeBytes(payload, extraBytes);
      }
    }
    // The length prefix counts payload bytes, and the payload is then copied after it.
    ByteWriter.writeVarint(buffer, payload.size(), true);
    buffer.write(payload.toByteArray(), 0, payload.size());
    return buffer.toByteArray();
  }
  
  private static byte[] buildRecordBody(CountedLabel record) {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    ByteWriter.writeVarint(buffer, record.copyLabel(), true);
    ByteWriter.writeVarint(buffer, record.code, true);
    ByteWriter.writeVarint(buffer, 0, true);
    ByteWriter.writeVarint(buffer, 1, true);
    // For n sessions the block is 2n + 4, tag 200, 2n, then n session ids. For example, 3 sessions
    // write 10, 200, 6 and three ids. With no sessions, a single 0 is written instead.
    Session[] sessions = RecordOps.listSessions(record);
    if (sessions.length != 0) {
      ByteWriter.writeVarint(buffer, (sessions.length << 1) + 4, true);
      ByteWriter.writeVarint(buffer, 200, true);
      ByteWriter.writeVarint(buffer, sessions.length << 1, true);
      for (int i = 0; i < sessions.length; i++) {
        ByteWriter.writeVarint(buffer, sessions[i].getInt(64), true);
      }
    } else {
      ByteWriter.writeVarint(buffer, 0, true);
    }
    return buffer.toByteArray();
  }
  
  /**
   * Uses the same block layout as buildRecordBody, but lists every record's code instead of
   * session ids. The block is written even when there are no records, giving 4, 200, 0.
   */
  private static byte[] buildRecordListBody() {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    CountedLabel[] records = RecordOps.listRecords();
    ByteWriter.writeVarint(buffer, "", true);
    ByteWriter.writeVarint(buffer, 0, true);
    ByteWriter.writeVarint(buffer, 0, true);
    ByteWriter.writeVarint(buffer, 1, true);
    ByteWriter.writeVarint(buffer, (records.length << 1) + 4, true);
    ByteWriter.writeVarint(buffer, 200, true);
    ByteWriter.writeVarint(buffer, records.length << 1, true);
    for (int i = 0; i < records.length; i++) {
      ByteWriter.writeVarint(buffer, records[i].code, true);
    }
    return buffer.toByteArray();
  }
}
