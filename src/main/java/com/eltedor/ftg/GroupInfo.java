package com.eltedor.ftg;

//
// Class implementation for group header
// this is just a simple interface class, 
// we don't really need methods here
//
public class GroupInfo
{
	/**
	 * Plain holder of public fields, which default to empty strings and zero. setOptions does
	 * nothing.
	 */
	public String title        	= "";
	public int    count        	= 0;
	public String option1		= "";
	public String option2		= "";
	public String option3       = "";
	public String option4       = "";
	public String option5     	= "";
	
	//
	public void setOptions()
	{
	}
}
