/*
 * A plain holder with public fields set by the constructor; IMArrayAdapter makes one per stored
 * message and reads the fields back when drawing a row.
 */
package com.calmelio.beehd.gui;

/**
 * One entry of a conversation as IMArrayAdapter shows it.
 */
public class OneComment
{
	/** true for a message from the other party (shown on the left), false for one sent */
	public boolean left;
	/** true for an error notice, such as a message that could not be sent */
	public boolean isError;
	public String comment;

	public OneComment(boolean left, boolean isError, String comment)
	{
		this.left = left;
		this.isError = isError;
		this.comment = comment;
	}
}
