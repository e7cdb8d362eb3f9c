/*
 * Records one block of time that a human resource spent on an activity, optionally tied to a task,
 * a task state and an item, with a comment. Two pairs of dates are kept, sourceStart/sourceEnd and
 * start/end, plus a duration stored as a long. Each of these is set on its own, and nothing here
 * derives the duration from the dates or keeps the pairs consistent. The full constructor fills
 * the references and both start dates and leaves the rest to the setters.
 */
package cc.diffusion.progression.ws.mobile.timesheet;

import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;

import java.util.Date;

public class TimeEntry extends Record {
	private RecordRef activityRef;
	private RecordRef humanResourceRef;

	private RecordRef taskRef;
	private RecordRef taskStateRef;

	private long duration;

	private Date sourceStart;
	private Date sourceEnd;

	private Date start;
	private Date end;

	private RecordRef itemRef;
	private String comment;

	public TimeEntry() {
		super();
	}

	/**
	 * The last argument is stored as the inherited creatorRef, not as itemRef. sourceEnd, end,
	 * itemRef and comment stay null and duration stays zero until they are set.
	 */
	public TimeEntry(String uid, RecordRef taskRef, RecordRef taskStateRef, RecordRef activityRef, RecordRef humanResourceRef, Date sourceStart, Date start, RecordRef recordRef) {
		super();
		this.uid = uid;
		this.taskRef = taskRef;
		this.activityRef = activityRef;
		this.humanResourceRef = humanResourceRef;

		this.sourceStart = sourceStart;
		this.start = start;

		this.creatorRef = recordRef;
		this.taskStateRef = taskStateRef;
	}

	public RecordRef getActivityRef() {
		return activityRef;
	}

	public void setActivityRef(RecordRef activityRef) {
		this.activityRef = activityRef;
	}

	public RecordRef getHumanResourceRef() {
		return humanResourceRef;
	}

	public void setHumanResourceRef(RecordRef humanResourceRef) {
		this.humanResourceRef = humanResourceRef;
	}


	public RecordRef getTaskRef() {
		return taskRef;
	}



	public void setTaskRef(RecordRef taskRef) {
		this.taskRef = taskRef;
	}



	public RecordRef getTaskStateRef() {
		return taskStateRef;
	}


	public void setTaskStateRef(RecordRef taskStateRef) {
		this.taskStateRef = taskStateRef;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public Date getEnd() {
		return end;
	}

	public void setEnd(Date end) {
		this.end = end;
	}

	public Date getSourceEnd() {
		return sourceEnd;
	}

	public void setSourceEnd(Date sourceEnd) {
		this.sourceEnd = sourceEnd;
	}

	public Date getSourceStart() {
		return sourceStart;
	}

	public void setSourceStart(Date sourceStart) {
		this.sourceStart = sourceStart;
	}

	public Date getStart() {
		return start;
	}

	public void setStart(Date start) {
		this.start = start;
	}

	public RecordRef getItemRef() {
		return itemRef;
	}

	public void setItemRef(RecordRef itemRef) {
		this.itemRef = itemRef;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	@Override
	public int hashCode() {
		return uid.hashCode();
	}

	@Override
	public String toString() {
		return "TimeEntry{" +
				super.toString() +
				", activityRef=" + activityRef +
				", humanResourceRef=" + humanResourceRef +
				", taskRef=" + taskRef +
				", taskStateRef=" + taskStateRef +
				", duration=" + duration +
				", sourceStart=" + sourceStart +
				", sourceEnd=" + sourceEnd +
				", start=" + start +
				", end=" + end +
				", itemRef=" + itemRef +
				'}';
	}

	@Override
	public RecordType getRecordType() {
		return RecordType.TIME_ENTRY;
	}
}
