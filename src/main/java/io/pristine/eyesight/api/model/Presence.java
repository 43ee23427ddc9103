/*
 * Orders user presence states, merges two states into one, and reports which states count as
 * available. compare and compareStatus both rank constants by reverse declaration order.
 */
package io.pristine.eyesight.api.model;

import java.util.Comparator;

public enum Presence implements Comparator
{
	ONLINE("online"),
	AWAY("away"),
	BUSY("busy"),
	OFFLINE("offline");

	private final String value;

	Presence(String value)
	{
		this.value = value.toLowerCase();
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		return compareStatus((Presence) lhs, (Presence) rhs);
	}

	@Override
	public String toString()
	{
		return value;
	}

	/**
	 * Priority is BUSY, then ONLINE, then AWAY, then OFFLINE, whichever side holds it: AWAY
	 * combined with ONLINE gives ONLINE, and BUSY wins over everything.
	 */
	public Presence combine(Presence presence)
	{
		if (this == BUSY || presence == BUSY)
		{
			return BUSY;
		}
		if (this == ONLINE || presence == ONLINE)
		{
			return ONLINE;
		}
		if (this == AWAY || presence == AWAY)
		{
			return AWAY;
		}
		else
		{
			return OFFLINE;
		}
	}

	public boolean isAvailable()
	{
		return this == ONLINE || this == AWAY;
	}

	/**
	 * The higher ordinal sorts first, so a list sorted with this comes out OFFLINE, BUSY, AWAY,
	 * ONLINE.
	 */
	public int compareStatus(Presence lhs, Presence rhs)
	{
		if (lhs.ordinal() > rhs.ordinal()){
			return -1;
		} else if (lhs.ordinal() < rhs.ordinal()) {
			return 1;
		} else {
			return 0;
		}
	}
}
