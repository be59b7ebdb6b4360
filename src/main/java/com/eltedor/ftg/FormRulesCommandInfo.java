/*
 * Holds one parsed rule: the target control ID, its value, and its kind as one of the CONTROL_TYPE
 * constants. The fields default to empty strings and the input type.
 */
package com.eltedor.ftg;

public class FormRulesCommandInfo
{
	/**
	 * The default type, kept when a rule's keyword matches none of the others.
	 */
	public static final int	CONTROL_TYPE_INPUT					= 0;
	public static final int	CONTROL_TYPE_LOGO					= 1;
	public static final int	CONTROL_TYPE_SIGNATURE				= 2;
	public static final int	CONTROL_TYPE_FUNCTION				= 3;
	public static final int	CONTROL_TYPE_INSERT_IMAGE			= 4;
	public static final int	CONTROL_TYPE_FORM_ORIENTATION		= 5;
	public static final int CONTROL_TYPE_EDITABLE_TEMPLATE		= 6;
	public static final int CONTROL_TYPE_BEFORE_SAVE_DATA		= 7;
	public static final int CONTROL_TYPE_AUTO_COUNTER_ID		= 8;
	public static final int CONTROL_TYPE_AUTO_COUNTER_DEFAULT	= 9;
	public static final int CONTROL_TYPE_EMAIL_RECIPIENT		= 10;
	
	public			String		controlID	= "";
	public			String		value		= "";
	public			int			controlType	= CONTROL_TYPE_INPUT;
	
	FormRulesCommandInfo()
	{
	}
}
