/*
 * Static helpers that convert between Date objects, epoch milliseconds and locale-formatted text,
 * and test the device's short date order. The formatting helpers return an empty string when
 * formatting throws, and stringToDate returns null when neither date format parses the text.
 */
package com.eltedor.ftg;

import java.text.DateFormat;
import java.util.Date;

public class TimeUtil
{
   // ---------------------------------------------------------------------------------------------
   TimeUtil()
   {
      initData();
   }
   
   // ---------------------------------------------------------------------------------------------
   private void initData()
   {
   }
   

   // ---------------------------------------------------------------------------------------------
   public static Date getCurrentTime()
   {
      return new Date();
   }

   
   // ---------------------------------------------------------------------------------------------
   public static long getCurrentTimeAsLong()
   {
      return System.currentTimeMillis();
   }
   
   
   // ---------------------------------------------------------------------------------------------
   public static String getCurrentTimeAsString()
   {
      // Epoch milliseconds as decimal text, the same form that getDateAsLongString produces.
      return Long.toString( System.currentTimeMillis() );
   }


   // ---------------------------------------------------------------------------------------------
   public static String getDateAsLongString(Date cDate)
   {
      // A null date gives an empty string instead of throwing.
      return (cDate != null) ? Long.toString(cDate.getTime()) : "";
   }
   
   
   // ---------------------------------------------------------------------------------------------
   public static Date longToDate(long lDate)
   {
      return new Date(lDate);
   }
   

   // ---------------------------------------------------------------------------------------------
   public static boolean isDateSet(Date cDate)
   {
      // Null and the epoch instant both count as unset, so a stored zero timestamp is treated as
      // missing.
      return cDate == null ? false : (cDate.getTime() != 0);
   }

   
   // ---------------------------------------------------------------------------------------------
   public static String getDateAsCalendarString(Date cDate)
   {
      String strCalendarString = "";
      try
      {
         // Medium date plus short time in the default locale; if formatting throws, the empty
         // string is returned.
         DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
         strCalendarString = df.format(cDate);
      }
      catch (Exception e)
      {
         // TODO: handle exception
      }
      
      return strCalendarString;
   }

   
   // ---------------------------------------------------------------------------------------------
   public static String getDateAsShortDateString(Date cDate)
   {
      String strCalendarString = "";
      try
      {
         // Date only, with no time. readData groups forms by this text, so there is one group per
         // calendar day.
         DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
         strCalendarString = df.format(cDate);
      }
      catch (Exception e)
      {
         // TODO: handle exception
      }
      
      return strCalendarString;
   }
   

   
   
   // ---------------------------------------------------------------------------------------------
   public static Date stringToDate(String strCalendarString)
   {
      Date	date = null;

      // REMOVE TOO MANY COMMAS
      String strDateTime = strCalendarString;
      try
      {
         // Removes only the second comma, e.g. "Dec 31, 2010, 3:45 PM" becomes "Dec 31, 2010 3:45
         // PM"; any text with fewer than two commas is left as it is.
         int indexComma1 = strCalendarString.indexOf(","); 
         if (indexComma1 != -1)
         {
            int indexComma2 = strCalendarString.indexOf(",", indexComma1+1); 
            if (indexComma2 != -1)
            {
               StringBuilder sb = new StringBuilder(strCalendarString);
               sb.deleteCharAt(indexComma2);
               strDateTime = sb.toString();
            }
         }
      }
      catch (Exception e)
      {
         // A null input fails at indexOf and returns null from here.
         return date;
      }


      // TRY MEDIUM DATE FORMAT
      try
      {
         // Same medium date and short time style that getDateAsCalendarString formats with, in the
         // default locale.
         DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
         date = df.parse (strDateTime);
      }
      catch (Exception e)
      {
         // TODO: handle exception
      }

      // IF THAT FAILED - TRY LONG DATE FORMAT
      if ( date == null )
      {
         try
         {
            // Falls back to a long date style; if this parse also fails, the result stays null.
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
            date = df.parse (strDateTime);
         }
         catch (Exception e)
         {
            // TODO: handle exception
         }
      }

      return date;
   }
   
   
   // ---------------------------------------------------------------------------------------------
   public static boolean usesMMDDYYformat()
   {
      // Defaults to true if anything below throws.
      boolean bReturn = true;
      try
      {
         // Builds 31 December 2010, since the year counts from 1900 and the month from zero. A day
         // of 31 cannot be a month, so a short date beginning with "12" means the month comes
         // first.
         Date date = new Date();
         date.setDate(31);
         date.setMonth(11);
         date.setYear(110);
         
         DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
         bReturn = df.format(date).startsWith("12");
      }
      catch (Exception e)
      {
         // TODO: handle exception
      }
      
      return bReturn;
   }
}
