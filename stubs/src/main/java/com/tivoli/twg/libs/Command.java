/*
 * Stand-in for com.tivoli.twg.libs.Command of the systems-management server's libraries, which can't be had.
 * A command: a code, a destination service node name, serialized input and output
 * parameters, a return code and a time-out. Parameters are kept as serialized bytes, as on the wire.
 */
package com.tivoli.twg.libs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Command {

	private static long nextId = 1;

	private long commandCode;
	private long returnCode;
	private long timeOut;
	private long cmdId;
	private String destination;
	private String source;
	private boolean postponed;
	private final List inputParms = new ArrayList();
	private final List outputParms = new ArrayList();
	private CommandCompleteListener completeListener;

	public Command() {
		this(0L);
	}

	public Command(long commandCode) {
		this.commandCode = commandCode;
		synchronized (Command.class) {
			cmdId = nextId++;
		}
	}

	public long CommandCode() {
		return commandCode;
	}

	public void SetCommandCode(long code) {
		commandCode = code;
	}

	public long CmdId() {
		return cmdId;
	}

	public long ReturnCode() {
		return returnCode;
	}

	public void SetReturnCode(long rc) {
		returnCode = rc;
	}

	public long TimeOut() {
		return timeOut;
	}

	public void SetTimeOut(long t) {
		timeOut = t;
	}

	public void SetDestinationAddress(String address) {
		destination = address;
	}

	public String DestinationAddress() {
		return destination;
	}

	public String SourceAddress() {
		return source;
	}

	void SetSourceAddress(String address) {
		source = address;
	}

	/** The receiver answers later; the sender's wait ends when the reply is sent. */
	public void PostponeReply() {
		postponed = true;
	}

	boolean isPostponed() {
		return postponed;
	}

	private boolean replied;

	synchronized void replied() {
		replied = true;
		notifyAll();
	}

	/** Waits for the postponed reply, at most the time-out (in seconds) when one is set. */
	synchronized void awaitReply() throws InterruptedException {
		long end = timeOut > 0 ? System.currentTimeMillis() + timeOut * 1000L : 0;
		while (!replied) {
			if (end == 0) {
				wait();
			} else {
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					break;
				wait(left);
			}
		}
	}

	private static byte[] serialize(Object o) throws NotSerializableException {
		if (o != null && !(o instanceof Serializable))
			throw new NotSerializableException(o.getClass().getName());
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(o);
			oos.close();
			return bos.toByteArray();
		} catch (NotSerializableException e) {
			throw e;
		} catch (IOException e) {
			throw new NotSerializableException(e.getMessage());
		}
	}

	private static Object deserialize(List parms, int index) throws ObjectStreamException, ClassNotFoundException {
		if (index < 0 || index >= parms.size())
			return null;
		try {
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream((byte[]) parms.get(index)));
			return ois.readObject();
		} catch (ObjectStreamException e) {
			throw e;
		} catch (IOException e) {
			throw new InvalidObjectException(e.getMessage());
		}
	}

	public void AddObjectAsInputParm(Object o) throws NotSerializableException {
		inputParms.add(serialize(o));
	}

	public void AddObjectAsOutputParm(Object o) throws NotSerializableException {
		outputParms.add(serialize(o));
	}

	public Object GetObjectFromInputParm(int index) throws ObjectStreamException, ClassNotFoundException {
		return deserialize(inputParms, index);
	}

	public Object GetObjectFromOutputParm(int index) throws ObjectStreamException, ClassNotFoundException {
		return deserialize(outputParms, index);
	}

	public int NumInputParms() {
		return inputParms.size();
	}

	public int NumOutputParms() {
		return outputParms.size();
	}

	public void ClearOutputParms() {
		outputParms.clear();
	}

	public void setCommandCompleteListener(CommandCompleteListener listener) {
		completeListener = listener;
	}

	/** Called when the reply has arrived; subclasses override it, the default tells the listener. */
	public void CommandComplete() {
		if (completeListener != null)
			completeListener.CommandComplete(this);
	}

	public String toString() {
		return "Command[code=" + commandCode + ", id=" + cmdId + ", dest=" + destination + ", rc=" + returnCode
				+ ", in=" + inputParms.size() + ", out=" + outputParms.size() + "]";
	}
}
